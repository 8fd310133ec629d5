/*
 * Keeps the flag file /drouter/local/allowAdminReset in line with a boolean configuration key: the
 * file exists while the key holds true and is removed when the key is false or gone. Notifications
 * go to keyAdded, keyDeleted and valueUpdated, and valueUpdated reuses keyAdded.
 * validateCurrentSetting re-checks a key on demand by sending it to keyAdded or keyDeleted,
 * depending on whether GlobalContext still holds the key.
 */
package com.ibm.ws.xsa.app;

import com.ibm.websphere.rest.RESTUtils;
import com.ibm.ws.xsa.config.notification.Listener;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class AdminResetListener implements Listener {

    private static final String CLASS_NAME = AdminResetListener.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private static final String DROUTER_LOCAL_ALLOW_ADMIN_RESET = "/drouter/local/allowAdminReset";

    protected void validateCurrentSetting(final String key) {

        String methodName = "validateCurrentSetting";

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "validateCurrentSetting", key);
        }

        // If this is an appliance key make sure that the appliance is available
        if (key != null && (key.startsWith("/appliance") && RESTUtils.isApplianceZoneAvailable() || !key.startsWith("/appliance"))) {

            // Only non-null keys get here; /appliance keys need the appliance zone to be
            // available, and other keys always pass.
            try {
                // Check to see if the key is present
                if (GlobalContext.zcontains(key)) {
                    keyAdded(key);
                }
                else {
                    keyDeleted(key);
                }

            }
            catch (Exception e) {
                // An error from either handler is logged as a warning and goes no further.
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            }
        }
    }

    @Override
    public void keyAdded(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "keyAdded", key);
        }
        File flag = new File(DROUTER_LOCAL_ALLOW_ADMIN_RESET);

        // An absent key reads as false through the default, so the file is deleted; a value that
        // is present but not a Boolean throws a ClassCastException.
        if ((Boolean) GlobalContext.zget(key, false)) {

            // The file is created only when missing, so repeated true updates leave it untouched.
            if (!flag.exists()) {

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "keyAdded", "reset flag not set.. creating it");
                }

                try {
                    flag.createNewFile();
                }
                catch (IOException e) {

                }

            }
        }
        else {

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "keyAdded", "reset flag not set.. deleting it");
            }

            // On false the file is deleted whether or not it exists.
            flag.delete();

        }

    }

    @Override
    public void keyDeleted(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "keyDeleted", key);
        }

        File flag = new File(DROUTER_LOCAL_ALLOW_ADMIN_RESET);

        // Removing the key always clears the flag, whatever its last value was.
        if (flag.exists()) {

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "keyDeleted", "reset flag not set.. deleting it");
            }

            flag.delete();

        }

    }

    @Override
    public void valueUpdated(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "valueUpdated", key);
        }

        // An update is handled exactly like an add, so the file follows the new value.
        keyAdded(key);

    }

}
