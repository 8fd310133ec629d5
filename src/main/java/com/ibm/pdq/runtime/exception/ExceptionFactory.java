package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * This class provides methods for creating pureQuery exceptions. There are four
 * primary methods:
 * <ul>
 * <li><code>createDataRuntimeExceptionForRuntimeOnly</code> - creates
 * DataRuntimeException to be used in only runtime components</li>
 * <li><code>createDataRuntimeExceptionForToolsOnly</code> - creates
 * DataRuntimeException to be used in only tools</li>
 * <li><code>createUpdateManyExceptionForRuntimeOnly</code> - creates
 * UpdateManyException to be used in only runtime components</li>
 * <li><code>createGenerationExceptionForToolsOnly</code> - creates
 * GenerationException to be used in only tools</li>
 * </ul>
 * The methods that include Runtime are only used in the Runtime component. Some
 * of these methods will also log the exception to the data level or global
 * level logging. Methods that include Tools are only used in the Tools
 * component. Those of them that log write to the tools logger. See the
 * descriptions of each method for details.
 */
public class ExceptionFactory {
    /**
     * Fallback for runtime logging when no Data object or Data logger is available; the license
     * and optimizer paths always log here.
     */
    private static final Logger defaultRuntimeLogger = Log.getGlobalLogger();
    private static final Logger toolsLogger = ToolsLogger.getLogger();
    /**
     * Matched exactly against frame class names in correctStackTrace, so only frames of this
     * top-level class are stripped; nested classes carry a different name and are kept.
     */
    private static final String thisClassName = ExceptionFactory.class.getName();

    /**
     * Use only in the Runtime component.
     * 
     * Creates a DataRuntimeException within the runtime component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class and then the exception is
     * logged to the logger provided by the pureQuery Data object or, if there
     * is none, to the global pureQuery runtime logger.
     * 
     * @param data
     *            the pureQuery Data object from which a logger can be retrieved;
     *            may be <code>null</code>
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     */
    public static DataRuntimeException createDataRuntimeExceptionForRuntimeOnly(Data data, String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        // Every factory method except the SQL ones passes this same version string; keep them in
        // step when it changes.
        DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation, "2.7.116");
        // Must run before logging: logException reports the top frame as the source, and without
        // this step the source would be this factory method instead of the caller.
        correctStackTrace(dataRuntimeException);
        logException(getRuntimeLogger(data), dataRuntimeException);
        return dataRuntimeException;
    }

    /**
     * Use in Runtime or Tools components.
     * 
     * Creates a LicenseException in the runtime component with the provided
     * message and exception. The stack trace is fixed to remove references to
     * the exception utility class and then the exception is logged to the
     * global pureQuery runtime logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     */
    public static LicenseException createLicenseExceptionForRuntimeOrTools(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        LicenseException licenseException = new LicenseException(exceptionMessage, exceptionCause, exceptionLocation, "2.7.116");
        correctStackTrace(licenseException);
        // A null Data always resolves to the global runtime logger, even when called from tools.
        logException(getRuntimeLogger(null), licenseException);
        return licenseException;
    }
    
    /**
     * Use only in the tools component.
     * 
     * Creates a DataRuntimeException within the tools component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class and then the exception is
     * logged to the global tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     */
    public static DataRuntimeException createDataRuntimeExceptionForToolsOnly(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation, "2.7.116");
        correctStackTrace(dataRuntimeException);
        // logException skips logging if this logger is null, so the exception is still returned.
        logException(toolsLogger, dataRuntimeException);
        return dataRuntimeException;
    }

    /**
     * Creates a DataRuntimeException with the provided message and cause. The
     * stack trace is left unchanged and the exception is not logged.
     * 
     * @param message
     *            the message for the exception
     * @param cause
     *            the cause of the exception
     * @param line
     *            the representation of the location of the exception
     * 
     * @return the new exception
     */
    public static DataRuntimeException createDataRuntimeExceptionForToolsNoLog(String message, Throwable cause, int line) {
        // Stack trace is left as captured, so its top frame is this factory method, not the
        // caller.
        DataRuntimeException dataRuntimeException = new DataRuntimeException(message, cause, line, "2.7.116");
        return dataRuntimeException;
    }
    
    /**
     * Use only in the Runtime component.
     * 
     * Creates a DataRuntimeException within the runtime component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class. The exception is not logged
     * here, it should be logged separately.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * 
     */
    public static DataRuntimeException createDataRuntimeExceptionForRuntimeOnlyNoLogging(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation, "2.7.116");
        correctStackTrace(dataRuntimeException);
        return dataRuntimeException;
    }

    /**
     * Use only in the tools component.
     * 
     * Creates a DataRuntimeException within the tools component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class. The exception is not logged
     * here, it should be logged separately.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     */
    public static DataRuntimeException createDataRuntimeExceptionForToolsOnlyNoLogging(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        DataRuntimeException dataRuntimeException = new DataRuntimeException(exceptionMessage, exceptionCause, exceptionLocation, "2.7.116");
        correctStackTrace(dataRuntimeException);
        return dataRuntimeException;
    }

    /**
     * Use only in the Runtime component.
     * 
     * Creates an UpdateManyException within the runtime component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class and then the exception is
     * logged to the logger provided by the pureQuery Data object or, if there
     * is none, to the global pureQuery runtime logger.
     * 
     * UpdateManyException contains the update counts obtained from sending a
     * batch to the database. These counts represent either the result of
     * executing each statement in the batch (non-heterogeneous) or the result
     * of executing each batch for each set of statement parameters
     * (heterogeneous).
     * 
     * @param data
     *            the pureQuery Data object from which a logger can be retrieved;
     *            may be <code>null</code>
     * @param message
     *            the message for the exception
     * @param cause
     *            the cause of the exception
     * @param line
     *            the representation of the location of the exception
     * @param updateCounts
     *            the update counts for non-heterogeneous batches
     * @param heteroUpdateCounts
     *            the update counts for heterogeneous batches
     */
    public static UpdateManyException createUpdateManyExceptionForRuntimeOnly(Data data, String message, Throwable cause, int line, int[] updateCounts, int[][] heteroUpdateCounts) {
        UpdateManyException updateManyException = new UpdateManyException(message, cause, line, "2.7.116", updateCounts, heteroUpdateCounts);
        correctStackTrace(updateManyException);
        logException(getRuntimeLogger(data), updateManyException);
        return updateManyException;
    }

    /**
     * Use only in the tools component.
     * 
     * Creates an GenerationException within the tools component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class and then the exception is
     * logged to the global tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param line
     *            the representation of the location of the exception
     * @param node
     *            the node in the AST representing the SQL or other item related
     *            to the exception
     * @param topLevelMethodInfo
     *            the method in which the node is found
     */
    public static GenerationException createGenerationExceptionForToolsOnly(String exceptionMessage, Throwable exceptionCause, int line, ASTNode node, MethodInfo topLevelMethodInfo) {
        GenerationException generationException = new GenerationException(exceptionMessage, exceptionCause, line, "2.7.116", node, topLevelMethodInfo);
        correctStackTrace(generationException);
        logException(toolsLogger, generationException);
        return generationException;
    }
    
    /**
     * Use only in the Runtime component.
     * 
     * Creates an DataSQLException within the runtime component with the
     * provided message and exception. The stack trace is fixed to remove
     * references to the exception utility class. 
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionCause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     */
    public static DataSQLException createDataSQLExceptionForRuntimeOnly(String exceptionMessage, Throwable exceptionCause, int exceptionLocation) {
        // Unlike the other runtime methods, this one gets no version string and is not logged.
        DataSQLException dataSQLException = new DataSQLException(exceptionMessage, exceptionCause, exceptionLocation);
        correctStackTrace(dataSQLException);
        return dataSQLException;
    }

    /**
     * Corrects the provided throwable's stack trace to remove any calls to or
     * within this class.
     * 
     * @param t
     *            the throwable with a stack trace to be fixed
     */
    private static void correctStackTrace(Throwable t) {
        // skip the leading frames that belong to this class
        StackTraceElement[] oldStackTrace = t.getStackTrace();
        int location;
        // The loop has an empty body and stops at the first frame from another class, so only the
        // leading run of this class's frames is skipped. The trace is captured when the exception
        // is constructed in a factory method, so the top frame is that method. Example:
        // [ExceptionFactory.createX, Caller.run, Main.main] gives location 1 and a new length of
        // 2. If every frame belongs to this class, location equals the length and the trace
        // becomes empty.
        for (location = 0; location < oldStackTrace.length && thisClassName.equals(oldStackTrace[location].getClassName()); location++);

        // keep only the frames from that location on
        StackTraceElement[] newStackTrace = new StackTraceElement[oldStackTrace.length - location];
        // Copies the remaining frames in order, so the caller's frame becomes element 0.
        System.arraycopy(oldStackTrace, location, newStackTrace, 0, newStackTrace.length);
        t.setStackTrace(newStackTrace);
    }

    /**
     * Retrieves a logger that can be used for runtime error logging. This is
     * either data-level or global level based on the availability of the
     * data-level logger.
     * 
     * @param data
     *            may be <code>null</code> and if it is not, it will be searched
     *            for a data-level logger
     */
    private static Logger getRuntimeLogger(Data data) {
        Logger logger = null;
        if (null != data) {
            // The Data object may have no logger of its own; a null here falls through to the
            // global logger.
            logger = data.getLogger();
        }

        if (null == logger) {
            logger = defaultRuntimeLogger;
        }
        return logger;
    }

    /**
     * Logs the provided throwable to the provided logger at a level of FINE.
     * The logging call is such that the location of the exception is output as
     * well.
     * 
     * @param logger
     *            the logger to log to or null if the logging should be skipped
     * @param t
     *            the throwable to log
     */
    public static void logException(Logger logger, Throwable t) {
        // Exceptions are logged only at FINE, so they appear only when fine tracing is enabled.
        // The isLoggable check also avoids reading the stack trace when nothing would be written.
        final Level exceptionLogLevel = Level.FINE;
        if (null != logger && logger.isLoggable(exceptionLogLevel)) {
            // Empty names are used when the trace has no frames, for example after
            // correctStackTrace removed every frame.
            String sourceClassName = "";
            String sourceMethodName = "";
            // the top frame of the stack trace is reported as the source
            StackTraceElement[] stackTrace = t.getStackTrace();
            // Guards against a null or zero-length trace before indexing element 0.
            StackTraceElement firstStackTraceElement = (null != stackTrace && stackTrace.length > 0) ? stackTrace[0] : null;

            if (null != stackTrace && null != firstStackTraceElement) {
                sourceClassName = firstStackTraceElement.getClassName();
                sourceMethodName = firstStackTraceElement.getMethodName();
            }

            // logp is given the source explicitly; otherwise the logger would infer the caller,
            // which would be this class.
            logger.logp(exceptionLogLevel, sourceClassName, sourceMethodName, "THROW", t);
        }
    }

    /**
     * Returns a SQLException for the optimizer and always logs it to the global runtime logger,
     * never to a Data logger. A cause that is already a SQLException keeps its own error code, SQL
     * state and stack trace.
     */
    public static SQLException createDataSQLExceptionForOptimizer(Object origin, String message, String inputSqlState, Throwable cause, int exceptionLocation) {
        // a cause that is already a SQLException is returned as it is
        SQLException internalException = null; 
        if (cause != null && cause instanceof SQLException) {
            internalException = (SQLException)cause;
        } else {
            // Every wrapped exception gets this same fixed error code; the SQL state comes from
            // the caller unchanged, including null.
            int errorCode = -99999;
            String sqlState = inputSqlState;
            internalException = new DataSQLException(message, sqlState, errorCode,cause, exceptionLocation);
            // Only the newly created exception has its trace trimmed; a passed-through
            // SQLException is untouched.
            correctStackTrace(internalException);
        }
        // Both branches reach this line, so the returned exception is logged whether it was
        // wrapped or passed through.
        logException(defaultRuntimeLogger, internalException);
        return internalException;
    }
}
