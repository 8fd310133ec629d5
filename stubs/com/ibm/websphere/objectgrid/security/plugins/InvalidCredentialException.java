// Stand-in for the grid's security exception InvalidCredentialException.
package com.ibm.websphere.objectgrid.security.plugins;

public class InvalidCredentialException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialException(String message) {
        super(message);
    }

    public InvalidCredentialException(Throwable cause) {
        super(cause);
    }
}
