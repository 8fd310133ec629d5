/*
 * Writes each formatted log record to a named pipe through one buffered writer. The pipe path
 * comes from the LogManager property "<class name>.pipe", or a fixed default when that property is
 * absent. The constructor tries to open the pipe and installs a SyslogFormatter. If opening fails,
 * the writer stays null and publish tries again on the next record. When a write fails, publish
 * closes, reopens and writes the record once more, reporting failures to the ErrorManager instead
 * of throwing.
 */
package com.ibm.bedrock.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class BedrockHandler extends Handler {
	
	/**
	 * Null whenever the pipe is not open; publish treats null as the signal to reopen.
	 */
	private Writer bufferedWriter = null;
	private static final String SYSLOGNG_NAMED_PIPE_FILENAME = "/tmp/syslog-ng-pipe";
	
	public BedrockHandler() {
		try {
			open();
		} catch (IOException io) {
			getErrorManager().error("Unable to open named pipe.",io,ErrorManager.OPEN_FAILURE);
		}
		setFormatter(new SyslogFormatter());
	}
	
	private void open() throws IOException {
		
		// Cleared first so a failed open leaves null rather than a stale writer.
		bufferedWriter = null;
		String pipeName = LogManager.getLogManager().getProperty(getClass().getName() + ".pipe");
		File pipeFile = new File(pipeName == null ? SYSLOGNG_NAMED_PIPE_FILENAME : pipeName);
		// Without this check FileWriter would create an ordinary file at that path instead of
		// failing.
		if (!pipeFile.exists()) {
			throw new IOException("File " + pipeFile + " does not exist");
		}
		
		FileWriter writer = new FileWriter(pipeFile, true);
		bufferedWriter = new BufferedWriter(writer);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (record == null) {
			return;
		}
		String formatted = getFormatter().format(record);
		
		try {
			if (bufferedWriter == null) {
				open();
			} // else just use the existing writer
			
			bufferedWriter.write(formatted);
			// Flushed per record so text reaches the pipe at once instead of waiting in the
			// buffer.
			bufferedWriter.flush();
		} catch (IOException io) {
			ErrorManager em = getErrorManager();
			// close nulls the writer, so the open that follows starts fresh.
			close();
			try {
				open();
			} catch (IOException io2) {
				em.error("Exception while re-opening log writer.", io2, ErrorManager.OPEN_FAILURE);
				return;
			}
			
			try {
				bufferedWriter.write(formatted);
			} catch (IOException io2) {
				em.error("Exception while writing to log.", io2, ErrorManager.WRITE_FAILURE);
				return;
			}
			flush();
		} 
		
	}

	@Override
	public synchronized void flush() {
		try {
			if (bufferedWriter != null) {
				bufferedWriter.flush();
			}
		} catch (IOException io) {
			getErrorManager().error("Exception while flushing log writer.", io, ErrorManager.FLUSH_FAILURE);
		}
		
	}

	@Override
	public synchronized void close() {
		try {
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
		} catch (IOException io) {
			getErrorManager().error("Exception while closing log writer.", io, ErrorManager.CLOSE_FAILURE);

		} finally {
			// In finally so that even a failed close leaves the handler ready to reopen.
			bufferedWriter = null;
		}
	}

	
}
