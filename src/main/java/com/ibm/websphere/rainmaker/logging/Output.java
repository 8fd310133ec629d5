/*
 * Prints console messages behind a bracketed level tag; info and warning reach standard output
 * through log and echo, error goes to standard error, and exit or fail end the JVM after printing.
 */
package com.ibm.websphere.rainmaker.logging;

public class Output {

	public static void echo(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		logError("error", message);
	}

	public static void exit(String message) {
		info(message);
		System.exit(0);
	}

	public static void fail(String message) {
		error(message);
		// Status 1 tells the calling process this run failed, while exit uses 0.
		System.exit(1);
	}

	public static void info(String message) {
		log("info", message);
	}

	public static void log(String level, String message) {
		// No space follows the tag, so log("info", "done") prints "[info]done".
		echo("[" + level + "]" + message);
	}

	public static void logError(String level, String message) {
		System.err.println("[" + level + "]" + message);
	}
	
	public static void warning(String message) {
		log("warning", message);
	}
}
