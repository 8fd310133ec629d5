/*
 * SQLException whose message gets the line suffix from PureQueryWarning.formatMessage with no
 * version, as in "text [12]".
 */
package com.ibm.pdq.runtime.exception;

import java.sql.SQLException;

/**
 * SQLException raised by the pureQuery runtime itself; the message carries the location code.
 */
public class DataSQLException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * Shorthand with no SQLState and error code 0.
     */
    protected DataSQLException(String message, Throwable cause, int line) {
        this(message, null, 0, cause, line);
    }

    protected DataSQLException(String message, String sqlState, int errorCode, Throwable cause, int line) {
        super(PureQueryWarning.formatMessage(line, null, message), sqlState, errorCode, cause);
    }
}
