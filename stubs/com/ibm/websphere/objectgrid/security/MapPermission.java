// Stand-in for the grid's MapPermission: access to "grid.map" (read 1, write 2, insert 4, remove 8, invalidate 16).
package com.ibm.websphere.objectgrid.security;

import java.util.Map;

public class MapPermission extends GridPermission {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Integer> BITS = Map.of("read", 1, "write", 2, "insert", 4, "remove", 8, "invalidate", 16);

    public MapPermission(String name, String actions) {
        super(name, actions, BITS);
    }
}
