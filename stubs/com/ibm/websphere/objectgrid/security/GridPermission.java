// Stand-in base for the grid's permissions: a dotted name (grid first) and comma-separated
// actions turned into action bits.
package com.ibm.websphere.objectgrid.security;

import java.security.Permission;
import java.util.Map;

public abstract class GridPermission extends Permission {
    private static final long serialVersionUID = 1L;
    private final String actions;
    private final int actionBits;

    protected GridPermission(String name, String actions, Map<String, Integer> bits) {
        super(name);
        this.actions = actions == null ? "" : actions;
        int b = 0;
        for (String a : this.actions.split(",")) {
            String key = a.trim().toLowerCase();
            if (key.isEmpty()) {
                continue;
            }
            if (key.equals("all")) {
                for (int v : bits.values()) {
                    b |= v;
                }
            } else if (bits.containsKey(key)) {
                b |= bits.get(key);
            } else {
                throw new IllegalArgumentException("unknown action " + a + " for " + getClass().getSimpleName());
            }
        }
        actionBits = b;
    }

    /** The grid name, then the rest of the name after its last dot (if any). */
    public String[] getParsedNames() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? new String[] {name} : new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }

    public int getActionsInInt() {
        return actionBits;
    }

    @Override
    public String getActions() {
        return actions;
    }

    @Override
    public boolean implies(Permission p) {
        return p != null && p.getClass() == getClass() && p.getName().equals(getName())
                && (((GridPermission) p).actionBits & ~actionBits) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((GridPermission) o).getName().equals(getName())
                && ((GridPermission) o).actionBits == actionBits;
    }

    @Override
    public int hashCode() {
        return getName().hashCode() * 31 + actionBits;
    }
}
