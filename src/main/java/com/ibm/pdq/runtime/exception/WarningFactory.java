package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.generator.GeneratorImpl;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * This class provides methods for creating pureQuery warnings. Some methods
 * create a PureQueryWarning and add it to a WarningsCollector, optionally
 * logging it to the tools logger; others only format a warning message and log
 * it to the runtime or tools logger.
 */
public class WarningFactory {
    private static final Logger defaultRuntimeLogger = Log.getGlobalLogger();
    private static final Logger toolsLogger = ToolsLogger.getLogger();
    /**
     * Single level for every warning logged by this class; public so callers can test the same
     * level.
     */
    public static final Level warningsLogLevel = Level.WARNING;
    /**
     * Evaluated once when the class is initialized. Later changes to the global logger's level are
     * not reflected in this flag.
     */
    public static final boolean areWarningsLoggableDefaultRuntimeLogger = null != defaultRuntimeLogger
                    && defaultRuntimeLogger.isLoggable(warningsLogLevel);

    /**
     * Use only when running in the Generator.
     * 
     * Creates a PureQueryWarning in the tools component with the provided
     * message, adds it to the Generator's warning collector and logs it to the
     * global pureQuery tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param generatorImpl
     *            the Generator being run, used as the warning collector
     * @param node
     *            the node in the AST representing the SQL or other item related
     *            to the exception
     * @param topLevelMethodInfo
     *            the method in which the node is found
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     * 
     * @throws NullPointerException
     *             if the generatorImpl is <code>null</code> (since it's the
     *             Generator object which collects the warning)
     */
    public static void createPureQueryWarningForGeneratorOnly(String exceptionMessage, int exceptionLocation, GeneratorImpl generatorImpl, ASTNode node, MethodInfo topLevelMethodInfo,
                    Class<?> sourceClass, String sourceMethod) {
        // The Generator is passed as the warning collector, so a null generatorImpl ends in a
        // NullPointerException when the warning is added.
        createPureQueryWarning(exceptionMessage, exceptionLocation, generatorImpl, node, topLevelMethodInfo, sourceClass, sourceMethod, "2.7.116");
    }

    /**
     * Use only when running in the Runtime.
     * 
     * Formats a warning message from the provided message and location and
     * logs it to the global pureQuery runtime logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     */
    public static void createPureQueryWarningForRuntimeLogOnly(String exceptionMessage, int exceptionLocation, Class<?> sourceClass, String sourceMethod) {
        // A null sourceClass throws a NullPointerException on the next line. An anonymous or local
        // class has no canonical name, so it is logged as a null source class.
        String message = PureQueryWarning.formatMessage(exceptionLocation, "2.7.116", exceptionMessage);
        // Always logs to the global runtime logger; use the Data overload to log to a Data
        // object's logger.
        logWarning(defaultRuntimeLogger, message, sourceClass.getCanonicalName(), sourceMethod);
    }

    /**
     * Use only when running in the Tools.
     * 
     * Formats a warning message from the provided message and location and
     * logs it to the global pureQuery tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     */
    public static void createPureQueryWarningForToolsLogOnly(String exceptionMessage, int exceptionLocation, Class<?> sourceClass, String sourceMethod) {
        String message = PureQueryWarning.formatMessage(exceptionLocation, "2.7.116", exceptionMessage);
        logWarning(toolsLogger, message, sourceClass.getCanonicalName(), sourceMethod);
    }

    /**
     * Use only when running in the Runtime or Tools.
     * 
     * Creates a PureQueryWarning with the provided message, adds it to the
     * collector and logs it to the global pureQuery tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param pdqWarningsInternal
     *            the internal set of warnings to add the warning to
     * @param node
     *            the node in the AST representing the SQL or other item related
     *            to the exception
     * @param topLevelMethodInfo
     *            the method in which the node is found
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     * @param version
     *            the product version to put in the warning
     * 
     * @throws NullPointerException
     *             if the collector is <code>null</code>
     */
    private static PureQueryWarning createPureQueryWarning(String exceptionMessage, int exceptionLocation, WarningsCollector pdqWarningsInternal, ASTNode node, MethodInfo topLevelMethodInfo,
                    Class<?> sourceClass, String sourceMethod, String version) {
        // Same as the cause variant with a null cause.
        return createPureQueryWarningWithCause(exceptionMessage, null, exceptionLocation, pdqWarningsInternal, node, topLevelMethodInfo, sourceClass, sourceMethod, version);
    }

    /**
     * Use only when running in the Runtime or Tools.
     * 
     * Creates a PureQueryWarning with the provided message and cause, adds it
     * to the collector and logs it to the global pureQuery tools logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param cause
     *            the cause of the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param pdqWarningsInternal
     *            the internal set of warnings to add the warning to
     * @param node
     *            the node in the AST representing the SQL or other item related
     *            to the exception
     * @param topLevelMethodInfo
     *            the method in which the node is found
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     * @param version
     *            the product version to put in the warning
     * 
     * @throws NullPointerException
     *             if the collector is <code>null</code>
     */
    private static PureQueryWarning createPureQueryWarningWithCause(String exceptionMessage, Throwable cause, int exceptionLocation, WarningsCollector pdqWarningsInternal, ASTNode node,
                    MethodInfo topLevelMethodInfo, Class<?> sourceClass, String sourceMethod, String version) {
        PureQueryWarning pureQueryWarning = null;
        // The warning is created before it is added, so the collector receives the fully built
        // object.
        pureQueryWarning = new PureQueryWarning(exceptionMessage, cause, exceptionLocation, version, node, topLevelMethodInfo);
        // Added before logging, so the collector holds the warning even when the logger filters it
        // out.
        pdqWarningsInternal.addWarning(pureQueryWarning);
        // Always the tools logger, regardless of the component that called. The level filter is
        // applied inside logp, not here.
        logWarning(toolsLogger, pureQueryWarning.getMessage(), sourceClass.getCanonicalName(), sourceMethod);
        return pureQueryWarning;
    }

    /**
     * Logs the provided warning message at the {@link #warningsLogLevel} level
     * using the provided logger and source information.
     * 
     * @param logger
     *            the logger to use for the logging, or <code>null</code> to
     *            skip logging
     * @param warningMessage
     *            the message to be logged
     * @param sourceClass
     *            used as the source class in the logging
     * @param sourceMethod
     *            used as the source method in the logging
     */
    private static void logWarning(Logger logger, String warningMessage, String sourceClass, String sourceMethod) {
        // A null logger skips logging silently instead of failing.
        if (null != logger ) {
            logger.logp(warningsLogLevel, sourceClass, sourceMethod, warningMessage);
        }
    }

    /**
     * Retrieves a logger that can be used for runtime warning logging. This is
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
            logger = data.getLogger();
        }

        if (null == logger) {
            // The Data object may have no logger of its own; fall back to the global runtime
            // logger.
            logger = defaultRuntimeLogger;
        }

        return logger;
    }

    /**
     * Creates a PureQueryWarning for the binder and adds it to the provided
     * warning collector. The warning is logged to the global pureQuery tools
     * logger.
     * 
     * @param exceptionMessage
     *            the message for the exception
     * @param exceptionLocation
     *            the representation of the location of the exception
     * @param warningCollector
     *            the internal set of warnings to add the warning to
     * @param node
     *            the node in the AST representing the SQL or other item related
     *            to the exception
     * @param topLevelMethodInfo
     *            the method in which the node is found
     * @param sourceClass
     *            the class to use in the logging output
     * @param sourceMethod
     *            the method to use in the logging output
     */
    public static void createPureQueryWarningForBinderOnly(String exceptionMessage, int exceptionLocation, WarningsCollector warningCollector, ASTNode node, MethodInfo topLevelMethodInfo,
                    Class<?> sourceClass, String sourceMethod) {

        // Same as the Generator path, but accepts any collector; a null collector throws a
        // NullPointerException when the warning is added.
        createPureQueryWarning(exceptionMessage, exceptionLocation, warningCollector, node, topLevelMethodInfo, sourceClass, sourceMethod, "2.7.116");
    }

    /**
     * Creates a PureQueryWarning with the provided cause for the binder, adds
     * it to the provided warning collector and logs it to the global pureQuery
     * tools logger.
     */
    public static void createPureQueryWarningForBinderWithCause(String exceptionMessage, Throwable cause, int exceptionLocation, WarningsCollector warningCollector, ASTNode node,
                    MethodInfo topLevelMethodInfo, Class<?> sourceClass, String sourceMethod) {

        // Keeps the cause on the warning; logged to the tools logger like the other collector
        // paths.
        createPureQueryWarningWithCause(exceptionMessage, cause, exceptionLocation, warningCollector, node, topLevelMethodInfo, sourceClass, sourceMethod, "2.7.116");
    }

    /**
     * Creates a PureQueryWarning with the provided cause for the binder and
     * adds it to the provided warning collector without logging it.
     */
    public static void createPureQueryWarningForBinderWithCauseNoLog(String exceptionMessage, Throwable cause, int exceptionLocation, WarningsCollector warningCollector, ASTNode node,
                    MethodInfo topLevelMethodInfo, Class sourceClass, String sourceMethod) {
        createPureQueryWarningWithCauseNoLog(exceptionMessage, cause, exceptionLocation, warningCollector, node, topLevelMethodInfo, sourceClass, sourceMethod, "2.7.116");
    }

    /**
     * Use it where you have data and runtime component.
     * 
     * Formats a warning message from the provided message and location and
     * logs it to the logger of the Data object or, if there is none, to the
     * global pureQuery runtime logger.
     */
    public static void createPureQueryWarningForRuntimeLogOnly(Data data, String exceptionMessage, int exceptionLocation, Class<?> sourceClass, String sourceMethod) {
        // A null Data, or a Data without a logger, logs to the global runtime logger.
        String message = PureQueryWarning.formatMessage(exceptionLocation, "2.7.116", exceptionMessage);
        logWarning(getRuntimeLogger(data), message, sourceClass.getCanonicalName(), sourceMethod);
    }

    /**
     * Creates a PureQueryWarning with the provided cause and adds it to the
     * provided warning collector without logging it.
     */
    private static PureQueryWarning createPureQueryWarningWithCauseNoLog(String exceptionMessage, Throwable cause, int exceptionLocation, WarningsCollector pdqWarningsInternal, ASTNode node,
                    MethodInfo topLevelMethodInfo, Class<?> sourceClass, String sourceMethod, String version) {
        PureQueryWarning pureQueryWarning = null;
        pureQueryWarning = new PureQueryWarning(exceptionMessage, cause, exceptionLocation, version, node, topLevelMethodInfo);
        // Added to the collector without any logging; a null collector throws a
        // NullPointerException here.
        pdqWarningsInternal.addWarning(pureQueryWarning);
        return pureQueryWarning;
    }
}
