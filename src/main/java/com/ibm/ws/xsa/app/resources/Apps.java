/*
 * Adds an application to a collective or disconnects it. Both steps go to appliance helper calls,
 * and the HTTP-style status they return is mapped to a Boolean. Each method logs its entry and the
 * returned status at INFO level.
 */
package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.app.ApplianceUtils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class Apps {

    private static final String CLASS_NAME = Apps.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    public static Boolean createApp(Map<String, Object> obj, Integer version) {

        final String methodName = "createApp";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        // Passes the whole request map to the join helper. Any status above 300 gives false, so
        // 200 or 201 means success while 400 or 500 means failure.
        int statusCode = ApplianceUtils.joinCollective(obj);
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "The returned status is {0}", new Object[]{statusCode});
        }
        if (statusCode > 300) {
            return false;
        }
        return true;

    }

    public static Boolean deleteApp(String id) {
        
        final String methodName = "deleteApp";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        // Only the id is passed to the disconnect helper, and the same threshold as creation
        // decides the result: 300 or less gives true.
        int statusCode = ApplianceUtils.disconnectFromCollective(id);
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "The returned status is {0}", new Object[]{statusCode});
        }
        if (statusCode > 300) {
            return false;
        }
        return true;

    }

}
