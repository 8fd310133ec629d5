/*
 * Sink that the tools hand each PureQueryWarning to.
 */
package com.ibm.pdq.runtime.exception;

/**
 * Receives the warnings that the tools create.
 */
public interface WarningsCollector {
    void addWarning(PureQueryWarning pureQueryWarning);
}
