/*
 * A LogFileHandler whose constructor installs a HealthLogFilter, so records reaching it are
 * screened by that filter.
 */
package com.ibm.websphere.rainmaker.logging.health;

import com.ibm.websphere.rainmaker.logging.LogFileHandler;

public class LogHealthHandler extends LogFileHandler {

    public LogHealthHandler() {
        super.setFilter( new HealthLogFilter() );
    }


}
