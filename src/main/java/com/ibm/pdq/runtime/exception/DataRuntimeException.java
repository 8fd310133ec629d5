/*
 * Base unchecked exception. Its protected constructor formats the message through
 * PureQueryWarning.formatMessage, so only subclasses and this package create it.
 */
package com.ibm.pdq.runtime.exception;

/**
 * Unchecked exception of the runtime and tools. The message carries the location code
 * and the version that raised it.
 */
public class DataRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected DataRuntimeException(String message, Throwable cause, int line, String runtimeVersion) {
        super(PureQueryWarning.formatMessage(line, runtimeVersion, message), cause);
    }
}
