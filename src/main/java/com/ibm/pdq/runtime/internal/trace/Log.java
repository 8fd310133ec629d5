/*
 * Creates the global DataLogger on the first request and caches it, setting the level from
 * DataProperties and adding a file handler when a trace file is named. Both level methods trim the
 * name and upper-case it before matching.
 */
package com.ibm.pdq.runtime.internal.trace;

import com.ibm.pdq.runtime.internal.DataProperties;

import java.util.Locale;
import java.util.logging.Level;

/**
 * The runtime's global logger and the trace level names. The global logger takes its level from
 * the property pdq.traceLevel and writes to the file named by pdq.traceFile; without a level it
 * is OFF.
 */
public class Log {

    /**
     * Set once, under the class lock, by getGlobalLogger; properties that change later are not
     * read again.
     */
    private static DataLogger globalLogger_ = null;

    public static synchronized DataLogger getGlobalLogger() {
        if (null == globalLogger_) {
            DataLogger logger = DataLogger.getDataLogger("com.ibm.pdq.runtime");
            // For example " fine " gives FINE, while "verbose" or an unset property gives OFF.
            Level level = getLevelFromPropertyValue(DataProperties.getProperty("pdq.traceLevel"));
            logger.setLevel(level);
            String traceFile = DataProperties.getProperty("pdq.traceFile");
            // At OFF no file is opened even when pdq.traceFile is set, and the logger keeps its
            // parent handlers.
            if (null != traceFile && !Level.OFF.equals(level)) {
                try {
                    // The handler gets the same level as the logger, and append mode keeps the
                    // file's existing content.
                    PrintWriterHandler handler = new PrintWriterHandler(DataLogger.getPrintWriter(traceFile, true), level);
                    handler.setFormatter(new GeneratorLogFormatter());
                    logger.addHandler(handler);
                    // Records then go only to the trace file and not on to the parent logger's
                    // handlers.
                    logger.setUseParentHandlers(false);
                }
                catch (Exception e) {
                    // When the file cannot be opened, the stack trace goes to standard error and
                    // the logger keeps its level and its parent handlers.
                    e.printStackTrace();
                }
            }
            // The logger is stored even after a failure, so a failing trace file is tried only
            // once.
            globalLogger_ = logger;
        }
        return globalLogger_;
    }

    /**
     * The level named by value (OFF, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST or ALL, in
     * any case), or OFF when value names none.
     */
    public static Level getLevelFromPropertyValue(String value) {
        Level level = getLevelFromPropertyValueNullIfNotFound(value);
        return null == level ? Level.OFF : level;
    }

    /**
     * The level named by value, or null when value is null or names no level.
     */
    public static Level getLevelFromPropertyValueNullIfNotFound(String value) {
        if (null == value) {
            return null;
        }
        switch (value.trim().toUpperCase(Locale.ENGLISH)) {
            case "OFF": return Level.OFF;
            case "SEVERE": return Level.SEVERE;
            case "WARNING": return Level.WARNING;
            case "INFO": return Level.INFO;
            case "CONFIG": return Level.CONFIG;
            case "FINE": return Level.FINE;
            case "FINER": return Level.FINER;
            case "FINEST": return Level.FINEST;
            case "ALL": return Level.ALL;
            default: return null;
        }
    }
}
