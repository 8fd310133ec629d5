/*
 * Forwards a join request to the admin server's /resources/collective, but only when the caller's
 * secret key equals the one in use. readyToJoin returns the status of the POST, or 403 with the
 * error key keys.do.not.match when the check fails.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.common.ErrorUtils;
import com.ibm.ws.xsa.common.HTTPUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class CollectiveUtils {

    private static final String CLASS_NAME = CollectiveUtils.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Posts the data to the collective resource when the given secret key
     * matches the one in use.
     */
    public static int readyToJoin(final String secretKey, final Object data) {

        int code = 200;

        String methodName = "readyToJoin";

        String secret = null;

        // Becomes false if reading the appliance zone throws; the join is then refused even when
        // the stored key matches.
        boolean containerStarted = true;

        try {

            // Get the secret key used by the appliance
            secret = (String) GlobalContext.zget("/appliance/security/secretKey");

        }
        catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Could not get the secret key from the appliance zone, the container may be down");
            }
            containerStarted = false;
        }

        // The storage zone key is used only when the appliance zone has none; for example, when
        // the appliance read returns null and the storage key equals secretKey, the POST goes
        // ahead.
        if (secret == null) {
            // Get the secret key used locally at startup
            secret = (String) GlobalContext.zget("/storage/security/secretKey");

        }

        if (secret != null && secret.equals(secretKey) && containerStarted) {
            Map<String, Object> options = new HashMap<String, Object>();

            String resource = ApplianceUtils.adminResource("/resources/collective");

            options.put("connectTimeout", 300);
            options.put("readTimeout", 300);

            Map<String, Object> results = HTTPUtils.postRequest(resource, null, data, options);

            // A null result leaves the code at 200.
            if (results != null) {
                code = (Integer) results.get("code");
            }

        }
        else {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "secret keys do not match");

            // 403 is returned for a key mismatch, for a missing key and for an unreachable
            // appliance zone alike.
            code = 403;

            // Set the error key
            ErrorUtils.addError(code, "keys.do.not.match");

        }
        return code;
    }
}
