// Stand-in for the grid admin tools' catalog connection (only the members the project calls):
// finds the running catalog (InMemoryCatalog) whose listener endpoint is in the given list
// "host:port,host:port" and opens a JMX connector to its MBean server with the given
// environment (credentials). A catalog that is not reached within the wait time fails.
package com.ibm.ws.xs.admin.util;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.InMemoryCatalog;

import java.io.IOException;
import java.util.HashMap;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class WXSAdminCatalogConnection {
    private final String catalogEndpoints;
    private final HashMap<String, Object> environment;
    private final long waitMillis;
    private JMXConnector connector;
    private boolean closed;

    public WXSAdminCatalogConnection(String catalogEndpoints, ClientSecurityConfiguration securityConfig, HashMap<String, Object> environment,
            String waitSeconds) {
        this.catalogEndpoints = catalogEndpoints;
        this.environment = environment;
        this.waitMillis = Long.parseLong(waitSeconds) * 1000L;
    }

    public synchronized JMXConnector getJMXConnector() throws IOException {
        if (closed) {
            throw new IllegalStateException("The WXSAdminCatalogConnection is closed.");
        }
        if (connector == null) {
            long deadline = System.currentTimeMillis() + waitMillis;
            InMemoryCatalog catalog = InMemoryCatalog.getInstance();
            while (!matches(catalog)) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new IOException("No catalog server is reachable at " + catalogEndpoints);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted while waiting for a catalog server at " + catalogEndpoints);
                }
            }
            connector = JMXConnectorFactory.connect(new JMXServiceURL(catalog.getJMXServiceURL()), environment);
        }
        return connector;
    }

    private boolean matches(InMemoryCatalog catalog) {
        if (catalogEndpoints == null) {
            return false;
        }
        for (String endpoint : catalogEndpoints.split(",")) {
            if (catalog.isListenerEndpoint(endpoint)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void close() throws IOException {
        closed = true;
        if (connector != null) {
            connector.close();
            connector = null;
        }
    }
}
