// Stand-in for the data grid's catalog server properties (only the members the project calls).
// This process is a catalog server while the in-memory grid stand-in runs in it.
package com.ibm.websphere.objectgrid.server;

import com.ibm.ws.objectgrid.InMemoryCatalog;

public class CatalogServerProperties {
    public static final String XIO_TRANSPORT = "XIO";

    public boolean isCatalogServer() {
        return InMemoryCatalog.getInstance().isRunning();
    }
}
