package com.ibm.pdq.tools.internal;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.GeneratorLogFormatter;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.trace.PrintWriterHandler;
import com.ibm.pdq.tools.DataVersion;

import java.io.File;
import java.io.PrintWriter;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to simplify the logging tasks in the tools framework.
 * The logging is accomplished by calling logger.log(...)
 * 
 * @see Logger
 * 
 */
public class ToolsLogger {
	/**
	 * Logger.getLogger returns the same named logger for this name, so every lookup here shares
	 * one set of handlers and one level.
	 */
	private final static String TOOLS_LOGGER_NAME = "com.ibm.pdq.tools";

	/**
     * Get a handle to the tools logger.
    * 
    */
	public static final Logger getLogger(){
		return logger; 
	}


	/**
	 * ToolsLogger is static and attached to one logger,
	 * so that in the tooling framework, it can be used without
	 * object instance creation.
	 */
    static public Logger logger = Logger.getLogger(TOOLS_LOGGER_NAME);

    /**
     * Cleanup the logger, restoring the PrintWriter that was attached to DriverManager.
     */
    public static void cleanupLogger(){
    	ToolsLogger.detachDriverManagerLog();
    }
    
    /**
     * Called to initialize or change the logger, PrintWriter and the configurations.
     * This should only be called once for any traceFile.
     * 
     * If there is no traceFile, then logging is done to the logging console.
     */
    private static boolean isLoggerInitialized = false;
    /**
     * Synchronized because it mutates static state shared by all callers. Only the first call with
     * a non-null traceFile or traceLevel configures anything. Later calls only re-fetch the logger
     * and turn off parent handlers.
     */
    public synchronized static void configureLogger(String traceFile, String traceLevel, boolean attachDriverManagerLog){		
    	try{
    		Logger oldLogger = logger;
			logger = Logger.getLogger(TOOLS_LOGGER_NAME);
			// Keeps records from also reaching the root logger's handlers, so output goes only to
			// the handlers added here.
			logger.setUseParentHandlers(false);
		
			/*
			 * Conditions:
			 * 1. The caller has not already called configureLogger.
			 * 2. Either the file or the traceLevel is not null
			 * 
			 */
			if(!isLoggerInitialized && (null != traceFile || null != traceLevel)){
				// Set before any work, so if a later step throws, the configuration is not retried
				// on a later call.
				isLoggerInitialized = true;
				Level level = Log.getLevelFromPropertyValue(traceLevel);

				// A file is used only with a usable level that is not OFF. Otherwise the console
				// branch runs, but only if traceLevel was given.
				if (traceFile != null && level != null && !Level.OFF.equals(level)) {
					PrintWriterHandler handlerForThisFile = fileHandlersUsed.get(traceFile);

					if (null == handlerForThisFile) {
						File file = new File(traceFile);
						File dir = file.getParentFile();
						if (dir != null) {
							dir.mkdirs(); // stuff sometimes wants to log to a directory that does not exist
						}
						// Every earlier file handler and every DataLogger print writer is closed
						// before the new file is opened.
						Collection<PrintWriterHandler> allFileHandlersWeHaveUsed = fileHandlersUsed.values();
						for(PrintWriterHandler fileHandler : allFileHandlersWeHaveUsed){
							fileHandler.close();
							logger.removeHandler(fileHandler);
						}
						DataLogger.PrintWriterCloser closeAllAction = new DataLogger.PrintWriterCloser();
						closeAllAction.run();
						printWriterForDriverTrace_ = DataLogger.getPrintWriter(traceFile, true);

						// Now add the new file handler to the list of logging handlers
						handlerForThisFile = new PrintWriterHandler(printWriterForDriverTrace_, level);
						handlerForThisFile.setFormatter(new GeneratorLogFormatter());
						logger.addHandler(handlerForThisFile);
						fileHandlersUsed.put(traceFile, handlerForThisFile);
					}
					
					// Same file, dont need to add handler, but we might want to change the hander for debugging level
					if (level != logger.getLevel()){
						handlerForThisFile.setLevel(level);
						logger.setLevel(level);
					}
				} else if (traceLevel != null) {
					// got rid of the tracefile, or never had one

					Handler[] handlers = logger.getHandlers();
					boolean found = false;
					// Only the first ConsoleHandler found gets the new level.
					for (int i=0; i < handlers.length; i++) {
						if (handlers[i] instanceof ConsoleHandler) {
							// Found the existing console handler for the logger that is used for debugging
							// we don't know the last trace level, so must set it now
							handlers[i].setLevel(level);
							found = true;
							break;
						}
					}
					if (!found) {
						// Create a new console handler
						ConsoleHandler consoleHandler = new ConsoleHandler();
						consoleHandler.setFormatter(new GeneratorLogFormatter());
						consoleHandler.setLevel(level);
						logger.addHandler(consoleHandler);
					}
					if (level != logger.getLevel()){
						logger.setLevel(level);
					}
				}

				// SEVERE passes any level filter other than OFF, so the version line is written
				// whenever tracing is on.
				logger.log(Level.SEVERE, "runtime: " + DataVersion.getProductNameAndVersion());
				logger.log(Level.INFO, "configuration: "
						+ "traceFile: '" + traceFile + "'"
						+ " traceLevel: '" + traceLevel + "'");


				// Optionally attach the JDBC trace PrintWriter to DriverManager.
				attachDriverManagerLog(attachDriverManagerLog);
			}
		} catch (PrivilegedActionException e){
			// Failures are printed, not rethrown; callers cannot tell that configuration failed.
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }
    
    

    // Don't make changes to the DriverManager's PrintWriter if those changes have nothing to do with the log files that we control
    private static boolean isDriverManagerLogSet = false;
    
    /**
     * Restores the DriverManager writer only if this class replaced it, leaving writers set by
     * others untouched.
     */
    private static void detachDriverManagerLog(){
    	// clean up the trace file used with DriverManager for JDBC
		if(isDriverManagerLogSet){
			DriverManager.setLogWriter(oldDriverManagerLogWriter_);
			isDriverManagerLogSet = false;
		}
    }

    private static void attachDriverManagerLog(boolean attachDriverManagerLog){
	    /*
	     * If the trace file or printWriter has not been created, then we should
	     * not attach the printWriter to DriverManager.
	     */
		if(attachDriverManagerLog && printWriterForDriverTrace_ != null){
			// Runs at most once per class load, because configureLogger reaches it only on its
			// first effective call.
			oldDriverManagerLogWriter_ = DriverManager.getLogWriter(); // save the old for later
			isDriverManagerLogSet = true;
			DriverManager.setLogWriter(printWriterForDriverTrace_);
		}
    }
    
    // Now deal with the DB2Connection's.
    private static boolean isJccConnectionLogSet = false;
    private static PrintWriter printWriterForDriverTrace_;
    private static PrintWriter oldDriverManagerLogWriter_;
    private static PrintWriter oldJccConnectionLogWriter_;
    
    /**
     * NoClassDefFoundError means the JCC classes are absent, which is treated as nothing to
     * detach.
     */
    public static void detachConnectionLog(Connection con) {
    	try { detachConnectionLogForJcc(con); }
		catch(NoClassDefFoundError ncdfe) { /* Do nothing. JCC is not available */ }
		catch(Throwable t) {   
			t.printStackTrace();
		}
    }
    
    private static void detachConnectionLogForJcc(Connection con) throws SQLException {
		// Only one previous writer is kept. Attaching a second connection replaces the one saved
		// from the first. Detaching any DB2Connection restores that last saved writer and clears
		// the flag.
		if (isJccConnectionLogSet && con instanceof DB2Connection){
			((DB2Connection) con).setJccLogWriter(oldJccConnectionLogWriter_);
			isJccConnectionLogSet = false;
		}
    }
    
    public static void attachConnectionLog(Connection con){
		// Without a trace file from configureLogger, connections are left untouched.
		if (printWriterForDriverTrace_ != null) {
	    	// We have a PrintWriter to attach to
			try { attachConnectionLogForJcc(con); }
			catch(NoClassDefFoundError ncdfe) {}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}	
	private static void attachConnectionLogForJcc (Connection con) throws SQLException {
	    // everything seen on the DB2Connection goes into the JDBC trace PrintWriter so that they are in order
		if (con instanceof DB2Connection){
			oldJccConnectionLogWriter_ = ((DB2Connection) con).getJccLogWriter(); // save the old for later
			isJccConnectionLogSet = true;
			((DB2Connection) con).setJccLogWriter(printWriterForDriverTrace_);
		}
	}


	/**
	 * Keep track of handlers that we add, so that we use the same trace file every time if the file has not changed.
	 */
	private static HashMap<String,PrintWriterHandler> fileHandlersUsed = new HashMap<String,PrintWriterHandler>();
	

}
