// Stand-in for the grid statistics client's router helper (only the members the project calls):
// the catalog servers to connect to and the admin client's security configuration.
package com.ibm.ws.xs.stats.client.routing;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.xsa.security.og.AdminCredential;

public class RouterHelper {
    RouterHelper() {
    }

    /** "host:port" of each running catalog server, comma separated; empty when none runs. */
    public String getAllCatalogServersConnectionString() {
        InMemoryCatalog catalog = InMemoryCatalog.getInstance();
        return catalog.isRunning() ? catalog.getListenerEndpoint() : "";
    }

    public ClientSecurityConfiguration getAdminClientConfig() {
        return AdminCredential.getAdminClientConfig();
    }
}
