// Stand-in for the web runtime's log formatter base (the zero.* host, which can't be had).
package zero.core.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        return record.getLevel() + " " + record.getLoggerName() + ": " + formatMessage(record) + System.lineSeparator();
    }
}
