/*
 * Runs an external command and reports whether it succeeded. The constructor fixes the argument
 * list. Each executeProcess call sets the working directory, starts the process, logs all of its
 * standard output and then all of its error output, and waits for the exit code. Only an exit code
 * of 0 counts as success. IO errors and interrupts are logged and reported as false, never thrown.
 */
package com.ibm.websphere.rainmaker.appliance.firmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class NativeProcess {

	private ProcessBuilder processBuilder;

	private static Logger _logger = Logger.getLogger(NativeProcess.class.getName());

	/**
	 * ProcessBuilder runs the array as a program plus arguments with no shell, so there is no
	 * wildcard or variable expansion.
	 */
	public NativeProcess(String[] cmd) {
		processBuilder = new ProcessBuilder(cmd);
	}

	public boolean executeProcess(String workingDir) {

		// The directory is set on the shared builder, so each call replaces the one before and the
		// instance can be run again.
		processBuilder.directory(new File(workingDir));
		try {
			int procExitValue = executeProcess();
			_logger.fine("Native process exited with " + procExitValue);
			return (procExitValue == 0);
		} catch (IOException ioe) {
			_logger.fine("Caught ioe=" + ioe.getMessage() + " caused by " + ioe.getCause() + " while executing process.");
		} catch (InterruptedException ie) {
			_logger.fine("Caught ie=" + ie.getMessage() + " caused by " + ie.getCause() + " while executing process.");
		}
		return false;
	}

	/*
	 * Private worker methods
	 */
	private int executeProcess() throws IOException, InterruptedException {
		Process process = processBuilder.start();
		String nextLine;
		InputStream output = process.getInputStream();
		InputStreamReader inputStreamReader = new InputStreamReader(output);
		BufferedReader outReader = new BufferedReader(inputStreamReader);
		InputStream erroutput = process.getErrorStream();
		InputStreamReader inputerrStreamReader = new InputStreamReader(erroutput);
		BufferedReader errReader = new BufferedReader(inputerrStreamReader);
		// Each stream is read until it closes, which normally happens when the process ends; only
		// then is the exit code collected.
		while ((nextLine = outReader.readLine()) != null) {
			_logger.finest("Proc OUTPUT: " + nextLine);
		}
		while ((nextLine = errReader.readLine()) != null) {
			_logger.fine("Proc ERROR: " + nextLine);
		}
		int procExitValue = process.waitFor();
		return procExitValue;
	}
}
