/*
 * Keeps the AST node and the top-level MethodInfo beside the formatted message. Both fields are
 * transient, so they are null after the exception is serialized and read back.
 */
package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * A DataRuntimeException of the generator, tied to the AST node and method it concerns.
 */
public class GenerationException extends DataRuntimeException {
    private static final long serialVersionUID = 1L;

    private transient ASTNode node_;
    private transient MethodInfo topLevelMethodInfo_;

    protected GenerationException(String message, Throwable cause, int line, String runtimeVersion, ASTNode node, MethodInfo topLevelMethodInfo) {
        super(message, cause, line, runtimeVersion);
        node_ = node;
        topLevelMethodInfo_ = topLevelMethodInfo;
    }
}
