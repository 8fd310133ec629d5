/*
 * Handles collective lifecycle requests. Creation reads "action" and "secretKey" from the request
 * map. Only for the "ready" action does it ask the collective helper to prepare for joining.
 * Deletion removes the shared catalog listener from the "/appliance/catalogServers" key in the
 * notification factory.
 */
package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.app.CatalogListener;
import com.ibm.ws.xsa.app.CollectiveUtils;
import com.ibm.ws.xsa.config.notification.Factory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 *  Controls the creation and deletion of collectives.
 */

public class Collectives {

    private static final String CLASS_NAME = Collectives.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    public static Boolean createCollective(Map<String, Object> obj, Integer version) {
        final String methodName = "createCollective";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        // Starts at 400, so any action other than "ready", including a missing one, is treated as
        // a failure and returns false.
        int statusCode = 400;

        String secretKey = (String) obj.get("secretKey");

        String action = (String) obj.get("action");
        if ("ready".equals(action)) {
            // The secret key is null when the map has no "secretKey" entry, and it is passed to
            // the helper as it is.
            statusCode = CollectiveUtils.readyToJoin(secretKey, obj);
        }
        // other actions not yet supported.
        if (statusCode > 300) {
            return false;
        }
        return true;

    }

    public static Boolean deleteCollective(String id) {
        final String methodName = "deleteCollective";
        
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "Stop listening for catalogServers notifications");
        }

        // Removes the singleton listener instance registered under this key, and the method
        // returns true without checking the outcome.
        Factory.removeKeyListener("/appliance/catalogServers", CatalogListener.getInstance());
        return true;

    }

}
