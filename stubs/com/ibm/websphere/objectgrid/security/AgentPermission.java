// Stand-in for the grid's AgentPermission: running agents on "grid.map" (query 1).
package com.ibm.websphere.objectgrid.security;

import java.util.Map;

public class AgentPermission extends GridPermission {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Integer> BITS = Map.of("query", 1);

    public AgentPermission(String name, String actions) {
        super(name, actions, BITS);
    }
}
