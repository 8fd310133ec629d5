/*
 * Creates and deletes container resources by forwarding requests over HTTP to an admin endpoint.
 * Each method starts from defaults of http, localhost and port 9080. It replaces them with the
 * protocol, host and port stored at "/config/xs/admin" when that map exists. Requests set both the
 * connection and read timeouts to 600. The response "code" becomes the result, and it stays at 400
 * if the call throws.
 */
package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.common.HTTPUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Xscontainers {

    private static final String CLASS_NAME = Xscontainers.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    /**
     * POSTs the request map to "/resources/container/" followed by the id. A null id gives a path
     * ending in "null".
     */
    public static Boolean createXscontainer(Map<String, Object> obj, Integer id) {
        
        final String methodName = "createServer";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        
        int port = 9080;
        String protocol = "http";
        String host = "localhost";
        String path = "/resources/container/" + id;

        Map config = (Map) GlobalContext.zget("/config/xs/admin");
        // Preset to 400 so that an exception thrown before a response code is read still makes the
        // method return false.
        Integer retcode = 400;

        if (config != null) {
            String str_port = (String) config.get("port");
            // Integer.decode accepts decimal, hex with a 0x or # prefix, and octal with a leading
            // 0. So "9443" becomes 9443 and "0x1F90" becomes 8080. A missing or non-numeric port
            // throws here, outside the try block, so the exception reaches the caller.
            port = Integer.decode(str_port);
            protocol = (String) config.get("protocol");
            host = (String) config.get("host");
        }

        try {
            // A null protocol from the config map makes this constructor throw. The catch below
            // logs the exception and the result stays at 400.
            URL urlCall = (new URL(protocol, host, port, path));
            Map<String, Object> reqOptions = new HashMap<String, Object>();
            reqOptions.put("connectionTimeout", 600);
            reqOptions.put("readTimeout", 600);
            Map response = HTTPUtils.postRequest(urlCall.toExternalForm(), null, obj, reqOptions);
            retcode = (Integer) response.get("code");
            if (retcode == 201) {
                Object body = response.get("body");
            }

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
        // Codes up to 300 count as success: 201 returns true and 409 returns false.
        if (retcode > 300) {
            return false;
        }
        return true;

    }

    /**
     * Sends DELETE to "/resources/xsContainer/" plus id on the admin endpoint. Uses the same config
     * defaults and 400 fallback as createXscontainer, so failures return false.
     */
    public static Boolean deleteXscontainer(String id) {
        final String methodName = "deleteXscontainer";
        Integer retcode = 400;
        int port = 9080;
        String protocol = "http";
        String host = "localhost";
        String path = "/resources/xsContainer/" + id;
        Map config = (Map) GlobalContext.zget("/config/xs/admin");
        if (config != null) {
            String str_port = (String) config.get("port");
            port = Integer.decode(str_port);
            protocol = (String) config.get("protocol");
            host = (String) config.get("host");
        }
        try {
            URL urlCall = (new URL(protocol, host, port, path));
            Map<String, Object> reqOptions = new HashMap<String, Object>();
            reqOptions.put("connectionTimeout", 600);
            reqOptions.put("readTimeout", 600);
            
            // Passes null for both middle arguments, so only the URL and the timeout options shape
            // this DELETE.
            Map response = HTTPUtils.deleteRequest(urlCall.toExternalForm(), null, null, reqOptions);
            retcode = (Integer) response.get("code");
            
        }
        catch (Exception e) {
            LogHelper.log(
                    logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    methodName,
                    "Could not delete xsContainer",
                    e);
        }
        if (retcode > 300) {
            return false;
        }
        return true;

    }


}
