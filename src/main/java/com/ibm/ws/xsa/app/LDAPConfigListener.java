/*
 * Copies two appliance settings to the global context paths where they are used: the
 * security-enabled flag goes to its storage key, and the LDAP settings go to the user service
 * config. Add and update events copy the current value only if the changed key is present, and a
 * delete removes the matching copy. Events for any other key are ignored.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.config.notification.Listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class LDAPConfigListener implements Listener {

    private static final String CLASS_NAME = LDAPConfigListener.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Source and target pairs: LDAP_APPLIANCE_KEY is copied to LDAP_KEY, and
     * SECURITY_APPLIANCE_KEY is copied to SECURITY_KEY.
     */
    private static final String LDAP_KEY = "/storage/rainmaker/security/enabled";
    private static final String LDAP_APPLIANCE_KEY = "/appliance/rainmaker/security/enabled";
    private static final String SECURITY_KEY = "/config/security/userservice/ldap";
    private static final String SECURITY_APPLIANCE_KEY = "/appliance/rainmaker/security/ldap";

    public LDAPConfigListener() {
    }

    @Override
    public void keyAdded(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "keyAdded", "key {0}", new Object[]{key});
        }
        // StartHandler calls keyAdded at startup even when the key may not exist; in that case
        // nothing is copied, and an existing copy is kept.
        if (GlobalContext.zcontains(key)) {
            _update(key);
        }
    }

    @Override
    public void keyDeleted(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "keyDeleted", "key {0}", new Object[]{key});
        }

        if (key.equals(LDAP_APPLIANCE_KEY)) {
            GlobalContext.zdelete(LDAP_KEY);
        }
        else if (key.equals(SECURITY_APPLIANCE_KEY)) {
            GlobalContext.zdelete(SECURITY_KEY);
        }
    }

    @Override
    public void valueUpdated(String key) {
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "valueUpdated", "key {0}", new Object[]{key});
        }
        if (GlobalContext.zcontains(key)) {
            _update(key);
        }
    }

    /**
     * Picks the target by comparing the key with the two source keys, so one instance can serve
     * both registrations.
     */
    private void _update(String key) {
        Object value = GlobalContext.zget(key);
        if (key.equals(LDAP_APPLIANCE_KEY)) {
            GlobalContext.zput(LDAP_KEY, value);
        }
        else if (key.equals(SECURITY_APPLIANCE_KEY)) {
            GlobalContext.zput(SECURITY_KEY, value);
        }
    }
}
