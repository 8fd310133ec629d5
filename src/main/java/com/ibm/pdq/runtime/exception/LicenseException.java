/*
 * Adds only its own type to DataRuntimeException; its message is formatted the same way.
 */
package com.ibm.pdq.runtime.exception;

/**
 * Thrown when a licence check refuses a component.
 */
public class LicenseException extends DataRuntimeException {
    private static final long serialVersionUID = 1L;

    protected LicenseException(String message, Throwable cause, int line, String runtimeVersion) {
        super(message, cause, line, runtimeVersion);
    }
}
