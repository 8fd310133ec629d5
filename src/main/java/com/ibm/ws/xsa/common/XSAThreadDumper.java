package com.ibm.ws.xsa.common;

import com.ibm.jvm.Dump;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Runs a Java dump every five seconds while the threaddump logger is loggable at FINEST, and
 * otherwise waits on levelChanged until a trace change signals it.
 */
public class XSAThreadDumper implements Runnable

{
	  private static final String CLASS_NAME = XSAThreadDumper.class.getName();
	  
	    private static final Logger logger = Logger.getLogger(CLASS_NAME);
	    
	    /**
	     * Stays null when the configured name lacks "xsa" or setup throws, and run then returns at
	     * once.
	     */
	    private static Logger threadDumpLogger = null;
	    
	    //sync object for trace spec change
	    public static final Lock lock = new ReentrantLock();
	    public static final Condition levelChanged = lock.newCondition();
	    
	    static {
	    	try {
	    		String catName = (String) GlobalContext.zget("/config/name");
	    		if(catName.contains("xsa")) { //only do the below for xsa servers
	    			// Only the part after the first colon is used, e.g. "a:xsa1" gives
	    			// "threaddump.xsa1." followed by the host IP.
	    			int offset = catName.indexOf(":");
	    			if(offset>-1)
	    				catName = catName.substring(offset+1);
	    			threadDumpLogger = Logger.getLogger("threaddump." + catName + "." + HostUtils.getHostIP());
	    		}
	    	} catch (Throwable e) {
	    		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "XSAThreadDumper", "failed @38", e );
	    		
	    	}
	    }
	
	// Check whether the thread dump logger is loggable at FINEST. If yes, dump java every 5 sec. If not, wait for a level change
	public void run() {
		if(threadDumpLogger != null) {
			while(true) {
				lock.lock();
				try {
				if(threadDumpLogger.isLoggable(Level.FINEST)) {
					Dump.JavaDump();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				} else {
					// The level is rechecked after every wake-up, so a signal that leaves FINEST
					// off just comes back here to wait again.
					try {
		        		//wait to be signalled
		        		levelChanged.await();
		        	} catch (InterruptedException e) {
		        	}
				}
				} finally {
					lock.unlock();
				}
			}
		}
		
	}
}
