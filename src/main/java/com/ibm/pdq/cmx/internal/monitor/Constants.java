package com.ibm.pdq.cmx.internal.monitor;

/**
 * Consolidates the constants needed for this processor.
 */
public interface Constants {

	String PROCESSOR_NAME = "Monitor";
	int PROCESSOR_VERSION = 1;
	
	/**
	 * Command tag placed as element 0 of every periodic message; the server rejects any other tag.
	 */
	String CMD_PERIODIC = "peri";
	
	/**
	 * Unit codes are numbered from seconds upward and are not referenced in this code.
	 */
	int SECONDS = 0;
	int MILLIS = 1;
	int MICROS = 2;
	int NANOS = 3;
}
