// Stand-in for the data grid client's exception when no catalog server can be reached.
package com.ibm.websphere.objectgrid;

public class ConnectException extends ObjectGridException {
    private static final long serialVersionUID = 1L;

    public ConnectException(String message) {
        super(message);
    }

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
