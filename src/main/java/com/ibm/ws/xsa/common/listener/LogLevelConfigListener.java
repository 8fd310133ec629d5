/*
 * Binds the inherited trace-update flow to the /config/logging/levels global context key. Changes
 * are persisted to the file path stored under /config/xsa/adminConsoleLoggingConfigFile, and no
 * post-processing follows an event.
 */
package com.ibm.ws.xsa.common.listener;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class LogLevelConfigListener extends AbstractLogLevelConfigListener {

    /** CLASS_NAME for logging. */
    private static final String CLASS_NAME = LogLevelConfigListener.class.getName();

    /** logger */
    private static final Logger logger = Logger.getLogger("ObjectGridLogHandler");
    
    private static final String CONFIG_LOGGING_LEVELS = "/config/logging/levels";
    
    @Override
    public String getGlobalContextKey() {
        return CONFIG_LOGGING_LEVELS;
    }
    
    @Override
    public void postProcessEvent(String changedKey) {
        //nothing required in this handler
    }
    
    @Override
    public String getPersistFilePath() {
        return (String) GlobalContext.zget("/config/xsa/adminConsoleLoggingConfigFile");
    }
    
    @Override
    public boolean updateWXSProcesses() {
        // Returning false makes the inherited update skip pushing the trace string into the
        // catalog and container server properties.
        return false;
    }
}
