/*
 * Defines integer permission IDs and maps each to a display name. ID 4 has no constant, so, like
 * any other unlisted ID, getStringValue returns "UNKNOWN" for it.
 */
package com.ibm.websphere.users;

public class Permissions {
    public static final int NONE = 0;
    public static final int SUPER_USER = 1;

    public static final int APPLIANCE_ADMIN = 2;

    public static final int APPLIANCE_MONITOR = 3;

    public static final int GRID_CREATE = 5;

    public static String getStringValue(int id) {
        switch (id) {
            case NONE:
                return "NONE";
            case SUPER_USER:
                return "SUPER USER";
            case APPLIANCE_ADMIN:
                return "APPLIANCE ADMIN";
            case APPLIANCE_MONITOR:
                return "APPLIANCE MONITOR";
            case GRID_CREATE:
                return "GRID CREATE";
            default:
                return "UNKNOWN";
        }
    }
}
