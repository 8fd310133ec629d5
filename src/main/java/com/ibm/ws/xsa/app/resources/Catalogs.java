/*
 * Reports catalog server information held in the global context and updates it on create. A lookup
 * reads the configured list from a fixed key and wraps it in a new map under "catalogServers".
 * Creation hands the request map to the catalog update helper and converts its status into a
 * Boolean.
 */
package com.ibm.ws.xsa.app.resources;

import com.ibm.ws.xsa.app.CatalogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Catalogs {

    private static final String CLASS_NAME = Catalogs.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    public static Object getCatalogs(Object criteria_obj, Object options_obj) {
        final String methodName = "getCatalogs";
        Object result = null;
        // Set to 1 when the criteria map holds an "exactMatch" key, whatever that key's value is.
        int searchWithDoubleQuotes = 0;
        // Criteria are examined only when they arrive as a Map. Any other object, including null,
        // skips the loop.
        if (criteria_obj instanceof Map) {
            for (Map.Entry entry : ((Map<String, String>) criteria_obj).entrySet()) {
                String key = (String) (entry.getKey());
                if (key.equals("name")) {
                    String criteria = (entry.getValue() != "null" ? (String) (entry.getValue()) : "");
                } else {
                    if (key.equals("exactMatch")) {
                        searchWithDoubleQuotes = 1;
                    }
                }
            }

        }
        // The search criteria are ignored; all catalog servers are returned.

        // Get the list of catalog servers currently configured in the appliance zone
        List catalogServers = (List) GlobalContext.zget("/appliance/catalogServers");
        Map catalogInfo = new HashMap();
        // When nothing is configured the result is an empty map rather than null, so callers
        // always get a map back.
        if (catalogServers != null) {
            catalogInfo.put("catalogServers", catalogServers);
        }
        return catalogInfo;
    }

    public static Boolean createCatalog(Map<String, Object> obj, Integer version) {
        final String methodName = "createCollective";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
                    methodName, "enter");
        }
        // A status of 300 or less counts as success. For example, 200 returns true and 500 returns
        // false.
        int statusCode = CatalogUtils.updateCatalogInfo(obj);
        if (statusCode > 300) {
            return false;
        }
        return true;
    }


}
