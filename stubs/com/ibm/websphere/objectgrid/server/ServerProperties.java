// Stand-in for the data grid's container server properties (only the members the project calls).
// This process is a container server while the grid stand-in in it hosts at least one container.
package com.ibm.websphere.objectgrid.server;

import com.ibm.ws.objectgrid.InMemoryCatalog;

public class ServerProperties {
    public boolean isServer() {
        return InMemoryCatalog.getInstance().isRunning() && !InMemoryCatalog.getInstance().getContainers().isEmpty();
    }
}
