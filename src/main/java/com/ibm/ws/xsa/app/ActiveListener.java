/*
 * Records the time the appliance zone became inactive, whenever a watched key is added or updated.
 * Both keyAdded and valueUpdated run the static performAction, which reads /appliance/active and,
 * if it is false, logs this and stores the current epoch milliseconds at
 * /tmp/xsa/applianceZone/unavailable.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.config.notification.Listener;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ActiveListener implements Listener {

    private static final String CLASS_NAME = ActiveListener.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    protected static void performAction() {

        String methodName = "performAction";

        // A missing value, or one that is neither a String nor a Boolean, counts as active, so
        // nothing is recorded.
        boolean active = true;

        Object obj = GlobalContext.zget("/appliance/active");

        if (obj instanceof String) {
            // parseBoolean gives true only for "true" in any letter case, so "yes" or "1" both
            // count as inactive.
            active = Boolean.parseBoolean((String) obj);
        }
        else if (obj instanceof Boolean) {
            active = (Boolean) obj;
        }

        if (!active) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The appliance zone is no longer active");
            GlobalContext.zput("/tmp/xsa/applianceZone/unavailable", new Date().getTime());
        }

    }

    @Override
    public void keyAdded(final String key) {

        performAction();

    }

    /**
     * Deleting a key records nothing.
     */
    @Override
    public void keyDeleted(final String key) {}

    @Override
    public void valueUpdated(final String key) {

        performAction();

    }

}
