/*
 * Holds the core processor's name and version, and the string command codes placed as element 0 of
 * its JSON messages, so both ends must agree on them.
 */
package com.ibm.pdq.cmx.internal.core;

/**
 * Defines some constants used by the processors
 * 
 *
 */
public interface Constants
{
	// the processor utility
	public static final String PROCESSOR_NAME = "CMXCoreProcessor";
	public static final int PROCESSOR_VERSION = 1;
	
	// various command types supported by the CMXCoreProcessor
	public static final String  CONNECT_TO_PROCESSOR_REQUEST="1";
	public static final String  ERROR="2";
}
