// Stand-in for the grid's ServerMapPermission: server-side map access on "grid.map" (replicate 1, dynamicIndex 2).
package com.ibm.websphere.objectgrid.security;

import java.util.Map;

public class ServerMapPermission extends GridPermission {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Integer> BITS = Map.of("replicate", 1, "dynamicindex", 2);

    public ServerMapPermission(String name, String actions) {
        super(name, actions, BITS);
    }
}
