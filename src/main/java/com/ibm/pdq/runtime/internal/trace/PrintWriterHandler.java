/*
 * A java.util.logging Handler that formats each record, writes it to the given PrintWriter and
 * flushes at once, and closes that writer on close.
 */
package com.ibm.pdq.runtime.internal.trace;

import java.io.PrintWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log handler that writes formatted records to a PrintWriter.
 */
public class PrintWriterHandler extends Handler {

    private final PrintWriter printWriter_;

    public PrintWriterHandler(PrintWriter printWriter, Level level) {
        printWriter_ = printWriter;
        setLevel(level);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Handler.isLoggable checks the handler's level and filter, and it is false for a null
        // record.
        if (isLoggable(record)) {
            // The constructor sets no formatter, so one must be set before the first record
            // arrives, as Log does with GeneratorLogFormatter.
            printWriter_.print(getFormatter().format(record));
            // The explicit flush is needed because print does not trigger PrintWriter auto-flush.
            printWriter_.flush();
        }
    }

    @Override
    public void flush() {
        printWriter_.flush();
    }

    @Override
    public void close() {
        // The same writer sits in DataLogger's list, and closing a PrintWriter a second time does
        // nothing.
        printWriter_.close();
    }
}
