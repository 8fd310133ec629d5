/*
 * Holds the constants shared by the log file handlers and the audit formatter.
 */
package com.ibm.websphere.rainmaker.logging;

import java.io.File;

/**
 * Constants shared by the log file handlers and the audit record formatter.
 */
public class LogFileConstant {
	/**
	 * Taken from the running platform, so paths built with it match the host's file system.
	 */
	public static final String PATH_SEPARATOR = File.separator;
	/** Prefix of the log file names when a handler has no prefix property. */
	public static final String STRING_RAINMAKER_PREFIX = "rainmaker";
	/**
	 * Read once at class load from the line.separator system property.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
