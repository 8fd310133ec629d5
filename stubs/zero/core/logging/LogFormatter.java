// Stand-in for the web runtime's log formatter base (the zero.* host, which can't be had).
package zero.core.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    /** The levels of what the app prints to System.out and System.err; formatters find them by name. */
    public static final Level STDOUT = new Level("STDOUT", Level.INFO.intValue()) {
        private static final long serialVersionUID = 1L;
    };
    public static final Level STDERR = new Level("STDERR", Level.INFO.intValue()) {
        private static final long serialVersionUID = 1L;
    };

    @Override
    public String format(LogRecord record) {
        return record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record) + System.lineSeparator();
    }
}
