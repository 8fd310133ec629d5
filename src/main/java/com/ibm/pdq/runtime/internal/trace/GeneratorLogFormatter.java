/*
 * Formats each record for the trace-file handler that Log installs.
 */
package com.ibm.pdq.runtime.internal.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, source and message, then the stack trace of a thrown
 * exception.
 */
public class GeneratorLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // A new SimpleDateFormat is made for each record because that class is not thread-safe;
        // the pattern gives milliseconds in the JVM's default time zone.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName());
        // The class name is printed only when known, and a method name without a class name is
        // dropped.
        if (null != record.getSourceClassName()) {
            sb.append(' ').append(record.getSourceClassName());
            if (null != record.getSourceMethodName()) {
                sb.append('.').append(record.getSourceMethodName());
            }
        }
        // formatMessage fills {0}-style placeholders from the record's parameters.
        sb.append(": ").append(formatMessage(record)).append(System.lineSeparator());
        if (null != record.getThrown()) {
            StringWriter sw = new StringWriter();
            // printStackTrace ends each line with a line separator, so the next record starts on a
            // new line.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
