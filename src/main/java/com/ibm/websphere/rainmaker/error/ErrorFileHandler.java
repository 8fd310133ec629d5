package com.ibm.websphere.rainmaker.error;

import com.ibm.websphere.rainmaker.logging.LogFileHandler;

/**
 * Subclass only so its class name selects its own set of LogManager properties.
 */
public class ErrorFileHandler extends LogFileHandler{
	
	/*There is no other behavior needed so this file is just an implementation of LogFileHandler
	  which can be used when we want to be able to tell the difference between 
	  "regular Trace" and error traces.     */
	
	
}
