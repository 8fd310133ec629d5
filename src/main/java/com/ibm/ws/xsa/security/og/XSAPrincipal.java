/*
 * A serializable principal for an authenticated grid user, compared by name alone.
 */
package com.ibm.ws.xsa.security.og;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal a grid log-in puts in the subject: the authenticated user name. Equal by name.
 */
public class XSAPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public XSAPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares names only, so two principals with one user name are equal.
        return (o instanceof XSAPrincipal) && name.equals(((XSAPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        // Uses the same name as equals, so equal principals share a hash code.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "XSAPrincipal[" + name + "]";
    }
}
