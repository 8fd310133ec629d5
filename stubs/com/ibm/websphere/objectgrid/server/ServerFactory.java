// Stand-in for the data grid's server factory (only the members the project calls).
package com.ibm.websphere.objectgrid.server;

public class ServerFactory {
    private static final CatalogServerProperties CATALOG = new CatalogServerProperties();
    private static final ServerProperties SERVER = new ServerProperties();

    public static CatalogServerProperties getCatalogProperties() {
        return CATALOG;
    }

    public static ServerProperties getServerProperties() {
        return SERVER;
    }
}
