// Stand-in for the data grid processes that run beside the back end on the appliance (the catalog
// server with its containers, and the grid admin server). Registered for startDaemon ahead of the
// back end's own start handler, it starts the in-memory catalog (InMemoryCatalog) and the admin
// REST endpoint (AdminRestEndpoint) on this machine. Settings:
//   /config/xs/admin = {"protocol", "host", "port"}     where the admin endpoint listens
//   /config/xs/grid  = {"listenerPort", "rmiPort", "jmxPort", "containers", "authenticator", "authorization"}
// A configured port that is taken is replaced by a free one, written back to the setting.
package com.ibm.ws.xs.admin;

import com.ibm.ws.objectgrid.InMemoryCatalog;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

public class GridStandIn {
    private static AdminRestEndpoint endpoint;

    public static synchronized void onStartDaemon() throws Exception {
        if (endpoint != null) {
            return;
        }
        Map<String, Object> admin = (Map<String, Object>) GlobalContext.zget("/config/xs/admin");
        Map<String, Object> grid = (Map<String, Object>) GlobalContext.zget("/config/xs/grid", new HashMap<String, Object>());
        String host = admin == null ? "127.0.0.1" : (String) admin.get("host");
        InMemoryCatalog catalog = InMemoryCatalog.getInstance();
        int listenerPort = number(grid.get("listenerPort"), 2809);
        try {
            catalog.start(host, listenerPort, number(grid.get("rmiPort"), 1099), number(grid.get("jmxPort"), 1100),
                    (String) grid.get("authenticator"), (String) grid.get("authorization"));
        } catch (IOException e) {
            // a configured port is taken: free ones
            catalog.start(host, listenerPort, 0, 0, (String) grid.get("authenticator"), (String) grid.get("authorization"));
        }
        for (int i = 1; i <= number(grid.get("containers"), 0); i++) {
            catalog.startContainer("container_" + i, null);
        }
        endpoint = new AdminRestEndpoint(catalog);
        int port = admin == null ? 9080 : Integer.decode(String.valueOf(admin.get("port")));
        int bound;
        try {
            bound = endpoint.start(host, port);
        } catch (BindException e) {
            bound = endpoint.start(host, 0);
        }
        if (admin != null && bound != port) {
            admin.put("port", String.valueOf(bound));
            GlobalContext.zput("/config/xs/admin", admin);
        }
    }

    private static int number(Object value, int defaultValue) {
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }
}
