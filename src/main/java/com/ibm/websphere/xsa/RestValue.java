/*
 * Wraps one value so it can be stored in a persistent zone.
 */
package com.ibm.websphere.xsa;

import java.io.Serializable;

/**
 * A value stored through the REST resources into a persistent zone.
 */
public class RestValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor; any value, null included.
     */
    private final Object value;

    public RestValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
