// Stand-in for the grid's security exception CannotGenerateCredentialException.
package com.ibm.websphere.objectgrid.security.plugins;

public class CannotGenerateCredentialException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotGenerateCredentialException(String message) {
        super(message);
    }

    public CannotGenerateCredentialException(Throwable cause) {
        super(cause);
    }
}
