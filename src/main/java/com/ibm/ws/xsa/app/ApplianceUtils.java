/*
 * Calls the admin server's REST resources to join a collective or leave it, and returns the HTTP
 * status. joinCollective posts to /resources/appliance and disconnectFromCollective deletes
 * /resources/appliance/{id}, and both build their URL with adminResource. When the status is 300
 * or higher, each method takes the error key from the response and records it through
 * ErrorUtils.addError, so a later response can report the reason.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.common.ErrorUtils;
import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.tasks.TaskInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Non REST resources
 * 
 */
public class ApplianceUtils {

    private static final String CLASS_NAME = ApplianceUtils.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Returns the status of the POST; the initial 200 is always replaced by the code in the
     * response.
     */
    public static int joinCollective(Object data) {

        int code = 200;

        String methodName = "joinCollective";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Join the collective");

        }

        String resource = adminResource("/resources/appliance");

        Map<String, Object> options = new HashMap<String, Object>();

        // The same two timeout options are used for the collective POST in CollectiveUtils.
        options.put("connectTimeout", 300);
        options.put("readTimeout", 300);

        Map<String, Object> results = HTTPUtils.postRequest(resource, null, data, options);

        code = (Integer) results.get("code");

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Resource {0} returned status {1}", new Object[] {resource, code});
        }

        // Any status from 300 upwards counts as a failure, redirects included; for example, a 409
        // records (409, errorKey) and 409 is still returned to the caller.
        if (code >= 300) {

            // Get the error code and save it as part of the error information
            String errorCode = ErrorUtils.getErrorKey(results);

            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "An error was encountered in the join code is {0} and the error is {1}", new Object[] {code,
                                                                                                                                                        errorCode});
            }

            ErrorUtils.addError(code, errorCode);

        }

        return code;

    }

    /**
     * Removes the appliance with this id through a DELETE and returns the response status,
     * recording the error for any status of 300 or higher, as in joinCollective.
     */
    public static int disconnectFromCollective(String id) {

        int code = 200;

        String methodName = "disconnectFromCollective";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "disconnect from collective");
        }

        String resource = adminResource("/resources/appliance/" + id);

        // Query parameters from the current request are passed on to the admin server.
        String queryString = (String) GlobalContext.zget("/request/queryString");

        if (queryString != null) {
            // The query string is parsed into a TaskInfo and rebuilt from it, so what is appended
            // is TaskInfo's form of the query rather than the raw text.
            TaskInfo t = new TaskInfo(queryString);
            resource += "?" + t.asQueryString();
        }

        Map<String, Object> results = HTTPUtils.deleteRequest(resource, null, null, null);

        code = (Integer) results.get("code");

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Resource {0} returned status {1}", new Object[] {resource, code});
        }

        if (code >= 300) {

            // Get the error code and save it as part of the error information
            String errorCode = ErrorUtils.getErrorKey(results);

            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "An error was encountered in the join code is {0} and the error is {1}", new Object[] {code,
                                                                                                                                                        errorCode});
            }

            ErrorUtils.addError(code, errorCode);

        }

        return code;

    }

    /**
     * The URL of path on the local admin server: the one at /config/xs/admin when that is set,
     * else http://localhost:9080.
     */
    @SuppressWarnings("unchecked")
    public static String adminResource(String path) {
        Map<String, Object> admin = (Map<String, Object>) GlobalContext.zget("/config/xs/admin");
        if (admin == null) {
            return "http://localhost:9080" + path;
        }
        return admin.get("protocol") + "://" + admin.get("host") + ":" + admin.get("port") + path;
    }

}
