/*
 * Shared permission names for appliance and grid resources, and numeric access levels ordered from
 * NONE at 0 up to DELETE at 4, with ADMIN set apart at 10.
 */
package com.ibm.ws.xsa.security;

public class Permissions {
    public static String APPLIANCE_TYPE = "appliance";
    public static String DATA_GRID_TYPE = "grid";
    public static String ADMIN_APPLIANCE = "admin.appliance"; 
    public static String CREATE_GRID = "create.grid";
    public static String DELETE_GRID = "delete.grid";
    public static String ADMIN_SECURITY = "admin.security"; 
    public static String MONITOR_APPLIANCE = "monitor.appliance";
    public static int NONE = 0;
    public static int READ = 1;
    public static int UPDATE = 2;
    public static int CREATE = 3;
    public static int DELETE = 4;
    public static int ADMIN = 10;
}
