package com.ibm.ws.xsa.app;

import com.ibm.ws.xsa.config.notification.Listener;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The catalog listener is used to listen for updates to the configured catalog servers
 * in the appliance zone. If an update is made to the zone this changes will be reflected
 * in the storage zone so that existing devices have this connection information
 * 
 */
public class CatalogListener implements Listener {

    private static final String CLASS_NAME = CatalogListener.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Created once at class load; getInstance always returns this object, and the private
     * constructor allows no other.
     */
    private static final CatalogListener INSTANCE = new CatalogListener();

    /**
     * Use the constructor to prevent multiple instances of the listener from
     * being used.
     */
    private CatalogListener() {

    }

    public static CatalogListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void keyAdded(final String key) {

        String methodName = "keyAdded";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "{0}", new Object[] {key});
        }

        updateCatalogInformation(key);

    }

    @Override
    public void keyDeleted(final String key) {

        String methodName = "keyDeleted";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "{0}", new Object[] {key});
        }

        // Any deletion removes the whole storage copy, whichever key was reported.
        GlobalContext.zdelete("/storage/wxs/catalogServers");

    }

    @Override
    public void valueUpdated(final String key) {

        String methodName = "valueUpdated";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "{0}", new Object[] {key});
        }

        updateCatalogInformation(key);

    }

    /**
     * Copies the catalog server list from the appliance zone into the storage zone so existing
     * devices see the same servers. The key only appears in the log; the list is always read again
     * from /appliance/catalogServers.
     */
    protected void updateCatalogInformation(final String key) {

        String methodName = "updateCatalogInformation";

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> servers = (List<Map<String, Object>>) GlobalContext.zget("/appliance/catalogServers");

        // Update the catalog servers on the current instance
        GlobalContext.zput("/storage/wxs/catalogServers", servers);

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Updated key {0} with catalog servers {1}", new Object[] {key, servers});
        }

    }

}
