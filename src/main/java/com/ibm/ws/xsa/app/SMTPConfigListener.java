/*
 * Copies the watched key's value to the default SMTP hostname config, and deletes that default
 * when the key is removed or its value is null.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.config.notification.Listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class SMTPConfigListener implements Listener {

    private static final String CLASS_NAME = SMTPConfigListener.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    private static final String CONFIG_CONNECTION_DEFAULTS_SMTP_HOSTNAME = "/config/connection/defaults/smtp/hostname";
    
    public SMTPConfigListener() {
    }

    @Override
    public void keyAdded(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "keyAdded", "key {0}", new Object[]{key});
        }
        // An absent key leaves the current default untouched rather than deleting it.
        if(!GlobalContext.zcontains(key)) {
            return;
        }
        // The value must be a String; any other type throws ClassCastException.
        String hostname = (String) GlobalContext.zget(key);
        // A null value counts as a deletion.
        if(hostname == null) {
            keyDeleted(key);
        }
        else {
            GlobalContext.zput(CONFIG_CONNECTION_DEFAULTS_SMTP_HOSTNAME,hostname);
        }
    }

    @Override
    public void keyDeleted(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "keyDeleted", "key {0}", new Object[]{key});
        }
        // Deletes the default whichever key fired, so this listener is meant to be registered for
        // one key only.
        GlobalContext.zdelete(CONFIG_CONNECTION_DEFAULTS_SMTP_HOSTNAME);
    }

    @Override
    public void valueUpdated(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "valueUpdated", "key {0}", new Object[]{key});
        }
        // Does the same as keyAdded.
        if(!GlobalContext.zcontains(key)) {
            return;
        }
        String hostname = (String) GlobalContext.zget(key);
        if(hostname == null) {
            keyDeleted(key);
        }
        else {
            GlobalContext.zput(CONFIG_CONNECTION_DEFAULTS_SMTP_HOSTNAME,hostname);
        }
    }
}
