// Stand-in for a data grid as a client sees it (only the members the project calls).
package com.ibm.websphere.objectgrid;

import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.objectgrid.InMemoryGrid;

public class ObjectGrid {
    private final String name;
    private final ClientClusterContext context;

    ObjectGrid(String name, ClientClusterContext context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public Session getSession() throws ObjectGridException {
        if (!context.isConnected() || !InMemoryCatalog.getInstance().isListenerEndpoint(context.getCatalogEndpoint())) {
            throw new ConnectException("The client is no longer connected to the catalog service at " + context.getCatalogEndpoint());
        }
        InMemoryGrid grid = InMemoryCatalog.getInstance().getGrid(name);
        if (grid == null) {
            throw new ObjectGridException("The data grid " + name + " no longer exists");
        }
        return new Session(grid, context.getSubject());
    }
}
