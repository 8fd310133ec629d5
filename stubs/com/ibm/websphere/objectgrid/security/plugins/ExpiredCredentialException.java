// Stand-in for the grid's security exception ExpiredCredentialException.
package com.ibm.websphere.objectgrid.security.plugins;

public class ExpiredCredentialException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExpiredCredentialException(String message) {
        super(message);
    }

    public ExpiredCredentialException(Throwable cause) {
        super(cause);
    }
}
