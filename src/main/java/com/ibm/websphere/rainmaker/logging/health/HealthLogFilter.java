/*
 * Passes a record only when its logger name equals HEALTH_STATUS, ignoring case, and its level is
 * INFO or higher, so a HEALTH_STATUS record at FINE or a record from any other logger is dropped.
 */
package com.ibm.websphere.rainmaker.logging.health;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class HealthLogFilter implements Filter
{

    public boolean isLoggable(LogRecord record) {
        boolean loggable = false;
        if ( ("HEALTH_STATUS".equalsIgnoreCase(record.getLoggerName())) ) {
            if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                loggable = true;
            } 
        } 
        return loggable;
    }

}
