/*
 * Writes catalog server information into /storage/wxs/catalogServers, either from a request body
 * or by fetching it from the admin server. updateCatalogInfo stores whatever the data holds under
 * catalogServers. getCatalogServersFromAdmin performs a GET on /resources/catalogserver/ and
 * stores the body only if the status is below 300 and the body is a Map.
 */
package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.common.HTTPUtils;

import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Utilities for the catalog
 */
public class CatalogUtils {

    private static final String CLASS_NAME = CatalogUtils.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Stores the catalog servers given in the data in the storage zone.
     */
    @SuppressWarnings("unchecked")
    public static int updateCatalogInfo(Map<String, Object> data) {

        String methodName = "updateCatalogInfo";

        // The value is stored unchanged, with no check of its type.
        Object servers = data.get("catalogServers");

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "update catalog server with {0}", new Object[] {servers});
        }

        GlobalContext.zput("/storage/wxs/catalogServers", servers);

        // Always 200, because nothing here reports failure.
        return 200;

    }

    /**
     * The xs/admin configuration may name an admin server which can be used
     * to get the information about the catalog servers
     */
    public static void getCatalogServersFromAdmin() {

        String methodName = "getCatalogServersFromAdmin";

        // Set the default values
        int port = 9080;
        String protocol = "http";
        String host = "localhost";
        String context = "/resources/catalogserver/";

        Map<String, Object> admin = (Map<String, Object>) GlobalContext.zget("/config/xs/admin");

        if (admin != null) {
            // The configured port must be a String; Integer.decode also accepts hex such as
            // "0x2378".
            port = Integer.decode((String) admin.get("port"));
            protocol = (String) admin.get("protocol");
            host = (String) admin.get("host");

        }

        try {

            URL url = new URL(protocol, host, port, context);

            Map<String, Object> results = HTTPUtils.getResource(url.toExternalForm(), null, null);

            Integer code = (Integer) results.get("code");

            // Failures are only logged, and the stored value is then left as it was.
            if (code < 300) {

                Object response = results.get("body");

                // A body that is not a Map, such as a list, is ignored without notice.
                if (response instanceof Map) {
                    GlobalContext.zput("/storage/wxs/catalogServers", response);
                }

            }
            else {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not get the catalog servers, result {0}", new Object[] {code});
            }

        }
        catch (Exception e) {

            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not get the catalog servers", e);

        }

    }

}
