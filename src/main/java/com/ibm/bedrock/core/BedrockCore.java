package com.ibm.bedrock.core;

import java.util.logging.LogManager;

/**
 * BedrockCore base class. 
 * This class exists to load the JNI library and initalize logging
 * for subclasses.
 */
public abstract class BedrockCore {

    /**
     * Guards initLogging() so the property lookup runs once; it is set even when no label is
     * configured.
     */
    private static boolean isLoggingInitialized = false;
    private static String applicationId="";    

    static {
        // Runs on first use of any subclass, because initializing a subclass initializes this
        // class first. Every native method is therefore bound before it can be called.
        System.loadLibrary("bedrockjni");
        initLogging();
    }

    private static final void initLogging() {
        if (!isLoggingInitialized) {
            String logName = LogManager.getLogManager().getProperty(
                    "com.ibm.bedrock.applicationLogLabel");
            // Native logging is set up only when the property holds a non-empty label. Otherwise
            // nothing is set up here, and the flag still stops later attempts.
            if (logName != null && !logName.equals("")) {
                applicationId = logName;
                _initLogging(applicationId);
            }
            isLoggingInitialized = true;
        }

    }

    private static final native void _initLogging(String applicationLabel);

    /**
     * Initialize the log destination for all java->JNI->C calls.
     * @param applicationLabel label identifying the application's log
     */
    public static final void initLogging(String applicationLabel) {
        // Unlike the startup path, this ignores the one-time flag and calls the native side on
        // every call.
        _initLogging(applicationLabel);
    }

}
