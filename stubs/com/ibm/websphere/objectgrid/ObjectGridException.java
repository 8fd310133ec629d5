// Stand-in for the data grid client's base checked exception.
package com.ibm.websphere.objectgrid;

public class ObjectGridException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectGridException(String message) {
        super(message);
    }

    public ObjectGridException(String message, Throwable cause) {
        super(message, cause);
    }
}
