// Stand-in for the grid's ObjectGridPermission: access to a grid (query 1, dynamicmap 4).
package com.ibm.websphere.objectgrid.security;

import java.util.Map;

public class ObjectGridPermission extends GridPermission {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Integer> BITS = Map.of("query", 1, "dynamicmap", 4);

    public ObjectGridPermission(String name, String actions) {
        super(name, actions, BITS);
    }
}
