/*
 * Records an appliance zone as available or unavailable. Creating one passes the request map to
 * the catalog update helper and turns the status it returns into a Boolean. Deleting one only
 * stores the current time in the global context under a fixed key and makes no remote call.
 */
package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.app.CatalogUtils;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ApplianceZones {

    private static final String CLASS_NAME = ApplianceZones.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Returns true when the catalog update status is 300 or lower. For example, 200 gives true and
     * 404 gives false.
     */
    public static Boolean createApplianceZone(
            Map<String, Object> obj, Integer version) {
        final String methodName = "createApplianceZones";
        // We consider that the appliance zone is available now.
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "appliance zone is available");
        }
        int statusCode = CatalogUtils.updateCatalogInfo(obj);
        if (statusCode > 300) {
            return false;
        }
        return true;
    }

    public static Boolean deleteApplianceZone(Object id) {
        final String methodName = "deleteCollective";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "appliance zone is unavailable");
        }
        // Stores the moment of deletion as epoch milliseconds under this key, and the method then
        // reports success without any further condition.
        GlobalContext.zput("/tmp/xsa/applianceZone/unavailable",
                (new Date()).getTime());
        return true;
    }
}
