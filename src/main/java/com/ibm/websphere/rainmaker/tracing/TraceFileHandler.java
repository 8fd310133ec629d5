/*
 * Subclasses LogFileHandler with no members of its own, so all behaviour is inherited.
 */
package com.ibm.websphere.rainmaker.tracing;

import com.ibm.websphere.rainmaker.logging.LogFileHandler;

public class TraceFileHandler extends LogFileHandler
{
}
