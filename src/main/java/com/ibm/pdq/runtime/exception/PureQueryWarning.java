/*
 * Checked exception used as a warning record. Its message comes from the shared static
 * formatMessage, which DataRuntimeException and DataSQLException also call. The AST node and
 * method info are transient.
 */
package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * A warning found by the tools. It is collected by a WarningsCollector and logged, never thrown.
 */
public class PureQueryWarning extends Exception {
    private static final long serialVersionUID = 1L;

    private transient ASTNode node_;
    private transient MethodInfo topLevelMethodInfo_;

    protected PureQueryWarning(String message, Throwable cause, int line, String runtimeVersion, ASTNode node, MethodInfo topLevelMethodInfo) {
        super(formatMessage(line, runtimeVersion, message), cause);
        node_ = node;
        topLevelMethodInfo_ = topLevelMethodInfo;
    }

    /**
     * The message followed by its location code and, when known, the version: "text [2.7.116 10737]".
     */
    public static String formatMessage(int line, String runtimeVersion, String message) {
        return message + " [" + (null == runtimeVersion ? "" : runtimeVersion + " ") + line + "]";
    }
}
