/*
 * Copies the watched registration setting to /storage/rainmaker/allowRegistration on every add or
 * update, and deletes the copy when the setting is deleted.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.config.notification.Listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class SelfRegistrationListener implements Listener {

    private static final String CLASS_NAME = SelfRegistrationListener.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static final String STORAGE_RAINMAKER_ALLOW_REGISTRATION = "/storage/rainmaker/allowRegistration";
    public SelfRegistrationListener() {
    }


    @Override
    public void keyAdded(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE,CLASS_NAME,"keyAdded",key);
        }
        // Unlike the LDAP and SMTP listeners, this does not check zcontains, so whatever zget
        // returns is stored, null included.
        GlobalContext.zput(STORAGE_RAINMAKER_ALLOW_REGISTRATION, GlobalContext.zget(key) );
    }

    @Override
    public void keyDeleted(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE,CLASS_NAME,"keyDeleted",key);
        }
        // Deletes the copy whichever key fired.
        GlobalContext.zdelete(STORAGE_RAINMAKER_ALLOW_REGISTRATION);
        
    }

    @Override
    public void valueUpdated(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE,CLASS_NAME,"valueUpdated",key);
        }
        GlobalContext.zput(STORAGE_RAINMAKER_ALLOW_REGISTRATION, GlobalContext.zget(key) );
    }
}
