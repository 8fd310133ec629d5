/*
 * A Logger subclass registered with the global LogManager. Its helpers check the level and then
 * call logp, passing the caller object's short name as the source class. getPrintWriter opens
 * trace files and records each writer in a static list, which PrintWriterCloser drains.
 */
package com.ibm.pdq.runtime.internal.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The runtime's java.util.logging.Logger, with the entry, exit and monitoring helpers its callers
 * use. Every helper checks the level first, so a logger at OFF costs one check.
 */
public class DataLogger extends Logger {

    /**
     * Every print writer opened by getPrintWriter, so PrintWriterCloser can close them all.
     */
    private static final List<PrintWriter> printWriters_ = new ArrayList<PrintWriter>();

    protected DataLogger(String name) {
        // No resource bundle is attached, so message strings are logged exactly as written.
        super(name, null);
    }

    /**
     * The registered DataLogger of this name, created and registered on first use.
     */
    public static synchronized DataLogger getDataLogger(String name) {
        // The class lock keeps two callers asking for the same new name from both creating and
        // registering a logger.
        LogManager logManager = LogManager.getLogManager();
        Logger logger = logManager.getLogger(name);
        // When the name is already held by a Logger that is not a DataLogger, addLogger returns
        // false, the new DataLogger stays unregistered, and every later call creates another one.
        if (logger instanceof DataLogger) {
            return (DataLogger) logger;
        }
        DataLogger dataLogger = new DataLogger(name);
        logManager.addLogger(dataLogger);
        return dataLogger;
    }

    /**
     * The simple class name of o and its identity hash, e.g. "MulticastServer@1b6d3586".
     */
    public static String getShortName(Object o) {
        // A null source is named "null" rather than causing an exception.
        if (null == o) {
            return "null";
        }
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }

    public void enter(Object source, String methodName, Object... args) {
        // Checking first avoids building the short name when FINER is off.
        if (isLoggable(Level.FINER)) {
            // args become the record's parameters; "ENTRY" has no {0} placeholder, so a formatter
            // that calls formatMessage prints only the word, and the values reach only handlers
            // that read getParameters.
            logp(Level.FINER, getShortName(source), methodName, "ENTRY", args);
        }
    }

    public void exit(Object source, String methodName, Object returnValue) {
        if (isLoggable(Level.FINER)) {
            // returnValue is parameter {0}, so a returned 42 is printed as "RETURN 42" by a
            // formatter that calls formatMessage.
            logp(Level.FINER, getShortName(source), methodName, "RETURN {0}", returnValue);
        }
    }

    public void logMonitorMessage(Object source, String methodName, String message) {
        if (isLoggable(Level.FINEST)) {
            logp(Level.FINEST, getShortName(source), methodName, message);
        }
    }

    public void logMonitorCore(Object source, String methodName, String message) {
        // Same level (FINEST) and same output as logMonitorMessage.
        logMonitorMessage(source, methodName, message);
    }

    public void logConfigHighVis(Object source, String methodName, String message) {
        if (isLoggable(Level.CONFIG)) {
            logp(Level.CONFIG, getShortName(source), methodName, message);
        }
    }

    public void logTrappedMonitoringException(Object source, String methodName, Throwable t, String message) {
        if (isLoggable(Level.FINE)) {
            // The throwable is attached as the record's thrown value, which GeneratorLogFormatter
            // prints as a stack trace.
            logp(Level.FINE, getShortName(source), methodName, message, t);
        }
    }

    /**
     * Logs t at FINE to logger; a null logger logs nothing.
     */
    public static void logThrowable(Logger logger, Throwable t) {
        if (null != logger && logger.isLoggable(Level.FINE)) {
            // Unlike the instance helpers, this uses log rather than logp, so the record's source
            // class and method are inferred by java.util.logging.
            logger.log(Level.FINE, "THROW", t);
        }
    }

    /**
     * Opens fileName for writing in UTF-8, appending when append is true, with auto-flush on.
     */
    public static PrintWriter getPrintWriter(String fileName, boolean append) throws PrivilegedActionException {
        try {
            // PrintWriter auto-flush acts only on println, printf and format, not on print.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), "UTF-8"), true);
            // Every access to the list takes its lock, so opening a writer and running
            // PrintWriterCloser on different threads do not interleave.
            synchronized (printWriters_) {
                printWriters_.add(printWriter);
            }
            return printWriter;
        }
        catch (IOException e) {
            // Any IOException, such as a FileNotFoundException for a missing directory or an
            // unsupported encoding, reaches the caller wrapped in this one checked type.
            throw new PrivilegedActionException(e);
        }
    }

    /**
     * Closes every print writer that getPrintWriter opened.
     */
    public static class PrintWriterCloser implements Runnable {
        public void run() {
            synchronized (printWriters_) {
                for (PrintWriter printWriter : printWriters_) {
                    // A handler that still holds a closed writer gets no exception, because
                    // PrintWriter only sets its error flag, and its output is dropped.
                    printWriter.close();
                }
                // Clearing drops the closed writers, so a later run closes only writers opened
                // after this one.
                printWriters_.clear();
            }
        }
    }
}
