package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.common.HTTPUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Xsservers {

    private static final String CLASS_NAME = Xsservers.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static Boolean createXsserver(Map<String, Object> obj, Integer id) {
        final String methodName = "createServer";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        int port = 9080;
        String protocol = "http";
        String host = "localhost";
        // The POST always goes to this collection path, so only the request map describes the
        // server being created.
        String path = "/resources/server/";

        Map config = (Map) GlobalContext.zget("/config/xs/admin");
        Integer retcode = 400;

        if (config != null) {
            String str_port = (String) config.get("port");
            // Integer.decode also accepts hex and octal forms; for example, "0x2388" gives 9096. A
            // null or malformed port throws NullPointerException or NumberFormatException before
            // the try block is reached, so the exception reaches the caller.
            port = Integer.decode(str_port);
            protocol = (String) config.get("protocol");
            host = (String) config.get("host");
        }

        try {
            URL urlCall = (new URL(protocol, host, port, path));
            Map<String, Object> reqOptions = new HashMap<String, Object>();
            reqOptions.put("connectionTimeout", 600);
            reqOptions.put("readTimeout", 600);
            Map response = HTTPUtils.postRequest(urlCall.toExternalForm(), null, obj, reqOptions);
            retcode = (Integer) response.get("code");
        }
        catch (Exception e) {
            LogHelper.log(
                    logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    methodName,
                    "Could not get the catalog servers",
                    e);
        }
        // A 201 response returns true. A 404, or the preset 400 left after an exception, returns
        // false.
        if (retcode > 300) {
            return false;
        }
        return true;

    }

    public static Boolean deleteXsserver(Object id) {
        final String methodName = "deleteServer";

        int port = 9080;
        String protocol = "http";
        String host = "localhost";
        // This path has no trailing slash, so the id is added below with its own separator.
        String path = "/resources/server";
        Map config = (Map) GlobalContext.zget("/config/xs/admin");
        Integer retcode = 400;
        if (config != null) {
            String str_port = (String) config.get("port");
            port = Integer.decode(str_port);
            protocol = (String) config.get("protocol");
            host = (String) config.get("host");
        }
        try {
            // The "all" flag is read from the global context rather than from an argument, so it
            // comes from whatever request parameters are stored under that key.
            String request_all = (String) GlobalContext.zget("/request/params/all");
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME,
                        methodName, "The request parameter all is {0}", new Object[]{request_all});
            }
            // Unless all servers are to be deleted, target the single server by id
            if (request_all == null || !"true".equalsIgnoreCase(request_all)) {
                // For example, id 7 gives "/resources/server/7". With all set to "TRUE" in any
                // letter case, the path stays "/resources/server". A null id throws here, and the
                // catch logs it, so the method returns false.
                path += ("/" + id.toString());
            }
            URL urlCall = (new URL(protocol, host, port, path));
            Map<String, Object> reqOptions = new HashMap<String, Object>();
            reqOptions.put("connectionTimeout", 600);
            reqOptions.put("readTimeout", 600);
            Map response = HTTPUtils.deleteRequest(urlCall.toExternalForm(), null, null, reqOptions);
            retcode = (Integer) response.get("code");
        }
        catch (Exception e) {
            LogHelper.log(
                    logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    methodName,
                    "Could not delete server",
                    e);
        }
        // A 200 or 204 response returns true. The preset 400 left after an exception returns
        // false.
        if (retcode > 300) {
            return false;
        }
        return true;

    }


}
