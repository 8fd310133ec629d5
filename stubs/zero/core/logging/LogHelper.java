// Stand-in for the web runtime's logging helper (the zero.* host, which can't be had): forwards to Logger.logp.
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {

    public static void log(Logger logger, Level level, String className, String method, String msg) {
        logger.logp(level, className, method, msg);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Object[] params) {
        logger.logp(level, className, method, msg, params);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Object param) {
        logger.logp(level, className, method, msg, param);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Throwable t) {
        logger.logp(level, className, method, msg, t);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Object[] params, Throwable t) {
        if (logger.isLoggable(level)) {
            LogRecord r = new LogRecord(level, msg);
            r.setSourceClassName(className);
            r.setSourceMethodName(method);
            r.setParameters(params);
            r.setThrown(t);
            r.setLoggerName(logger.getName());
            logger.log(r);
        }
    }
}
