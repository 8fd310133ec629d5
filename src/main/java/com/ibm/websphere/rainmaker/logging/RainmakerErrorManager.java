package com.ibm.websphere.rainmaker.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import zero.core.context.GlobalContext;

/**
 * This is a simple implementation of ErrorManager which writes exceptions to
 * a plain text file in /var/log.  The error file stops growing once it
 * reaches a size limit.
 */
public class RainmakerErrorManager extends ErrorManager {

	/**
	 * Fully qualified class name
	 */
	private static final String CLASS_NAME = RainmakerErrorManager.class
			.getName();

	/**
	 * Formatter responsible for formatting the error message.
	 */
	private final Formatter formatter;

	/**
	 * Output file where error log entries will be written.
	 */
	private final String filePath;

	/**
	 * Maximum size for any error file in bytes; this value should never be
	 * large enough to allow an error file to grow unbounded.
	 * 
	 * Currently this is hardcoded to 100 kilobytes. 
	 */
	private static final int MAX_FILE_SIZE = 100 * 1024; // 100 KB
	
	/**
	 * Extension of the error file.
	 */
	static final String OUTPUT_FILE_EXT = ".out";

	/**
	 * Unique application name associated with this error file. 
	 */
	private static final String APPLICATION = (String) GlobalContext
			.zget("/config/name");

	/**
	 * Creates a a new instance of RainmakerErrorManager for a specific
	 * LogFileHandler.
	 * 
	 * @param handler Filehandler responsible for writing messages to file.
	 * 
	 * @throws IOException
	 */
	public RainmakerErrorManager(LogFileHandler handler) throws IOException {
		// The error file should be generated using the same unique name
		// as the log file for a specific handler with a different extension
		filePath = "/var/log/" + APPLICATION + "_" + handler.getClass().getSimpleName()
				+ OUTPUT_FILE_EXT;
		// The formatter is captured once at construction, so a formatter set on the handler later
		// is not used here. A null formatter is handled below by falling back to
		// record.toString(). The file path looks like /var/log/<config name>_LogFileHandler.out,
		// and every handler of the same class shares it.
		this.formatter = handler.getFormatter();
	}

	/**
	 * Write an error entry in the error file.  If the current error file 
	 * has grown past a specific size limit, then no error will be written.
	 */
	@Override
	public synchronized void error(String s, Exception e, int errorCode) {

		// synchronized serialises writes only within this instance. The size is checked before
		// writing, so one entry can push the file past the limit: at 102399 bytes, a 5 KB entry is
		// still written. A missing file has length 0, so it gets created.
		final File currentFile = new File(filePath);

		// Check if the file has grown past the limit
		if (currentFile.length() < MAX_FILE_SIZE) {

			// Build an error message that will be written to the file,
			// starting with the name of this class as well as the error code 
			final StringBuilder messageBuilder = new StringBuilder(CLASS_NAME);
			messageBuilder.append(": ").append(errorCode);

			// Append the string representation of the error message if provided
			if( s != null){
				messageBuilder.append(": ").append(s);
			}

			// The message reads like "<class>: 2: text".
			LogRecord record = new LogRecord(Level.SEVERE, messageBuilder.toString());

			// If an exception was provided, it should appear in the log
			if (e != null) {
				record.setThrown(e);
			}

			// Format the log record
			String recordMessage = (formatter != null) ? formatter.format(record) : record.toString();

			BufferedWriter writer = null;
			// Write failures are swallowed, since there is nowhere left to report them.
			try {
				// open a writer using a FileWriter with the append option set to true
				writer = new BufferedWriter(new FileWriter(currentFile, true));
			
				// Append the message
				writer.append(recordMessage);
				// write a line separator for the next message
				writer.newLine();
				// Make sure everything is flushed
				writer.flush();
			} catch (IOException ioex) {
				// Who watches the watchmen?  Sometimes you just have to give up
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (IOException ignore) {
					// Unable to close; ignore as we are unable to do anything about it.
				}
			}
		}
	}
}
