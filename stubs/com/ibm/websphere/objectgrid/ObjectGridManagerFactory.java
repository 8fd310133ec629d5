// Stand-in for the data grid client's factory of its one ObjectGridManager.
package com.ibm.websphere.objectgrid;

public class ObjectGridManagerFactory {
    private static final ObjectGridManager MANAGER = new ObjectGridManager();

    public static ObjectGridManager getObjectGridManager() {
        return MANAGER;
    }
}
