// Stand-in for the data grid client's manager (only the members the project calls): connects to
// the in-memory catalog service (InMemoryCatalog) and hands out its grids; holds the grid's
// trace specification "logger=level:logger=level" ('*' ends a prefix) and applies it to the
// java.util.logging loggers while trace is enabled.
package com.ibm.websphere.objectgrid;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.InMemoryCatalog;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectGridManager {
    private volatile boolean traceEnabled;
    private volatile String traceSpecification = "*=info";

    ObjectGridManager() {
    }

    /**
     * Connects to the first running catalog service listed in "host:port,host:port". With a
     * security configuration the client logs in with its credential; without one it has no
     * subject. The override XML is not read.
     */
    public ClientClusterContext connect(String catalogServerEndpoints, ClientSecurityConfiguration securityProps, URL overRideObjectGridXml)
            throws ConnectException {
        InMemoryCatalog catalog = InMemoryCatalog.getInstance();
        for (String endpoint : catalogServerEndpoints.split(",")) {
            if (catalog.isListenerEndpoint(endpoint)) {
                javax.security.auth.Subject subject = null;
                if (securityProps != null) {
                    try {
                        subject = catalog.authenticate(securityProps.getCredentialGenerator() == null ? null : securityProps.getCredentialGenerator().getCredential());
                    } catch (Exception e) {
                        throw new ConnectException("The login to the catalog service at " + endpoint + " failed: " + e.getMessage(), e);
                    }
                }
                return new ClientClusterContext(endpoint.trim(), subject);
            }
        }
        throw new ConnectException("No catalog server is reachable at " + catalogServerEndpoints);
    }

    public ObjectGrid getObjectGrid(ClientClusterContext context, String objectGridName) throws ObjectGridException {
        if (!context.isConnected()) {
            throw new ConnectException("The client cluster context was disconnected");
        }
        if (InMemoryCatalog.getInstance().getGrid(objectGridName) == null) {
            return null;
        }
        return new ObjectGrid(objectGridName, context);
    }

    public void disconnect(ClientClusterContext context) {
        context.disconnect();
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    public String getTraceSpecification() {
        return traceSpecification;
    }

    public void setTraceSpecification(String specification) {
        for (String part : specification.split(":")) {
            String[] nameLevel = part.split("=");
            // This stub accepts only two-part logger=level entries, so the data grid client's
            // three-part form, such as ObjectGrid*=all=enabled, is rejected here with
            // IllegalArgumentException.
            if (nameLevel.length != 2) {
                throw new IllegalArgumentException("Not a trace specification: " + specification);
            }
            toLevel(nameLevel[1].trim());
        }
        traceSpecification = specification;
        if (traceEnabled) {
            for (String part : specification.split(":")) {
                String[] nameLevel = part.split("=");
                String name = nameLevel[0].trim();
                if (name.endsWith("*")) {
                    name = name.substring(0, name.length() - 1);
                }
                if (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }
                Logger.getLogger(name).setLevel(toLevel(nameLevel[1].trim()));
            }
        }
    }

    private static Level toLevel(String level) {
        switch (level.toLowerCase()) {
        case "all":
        case "finest":
        case "debug":
            return Level.FINEST;
        case "finer":
        case "entryexit":
            return Level.FINER;
        case "fine":
        case "event":
        case "detail":
            return Level.FINE;
        case "config":
            return Level.CONFIG;
        case "info":
        case "audit":
            return Level.INFO;
        case "warning":
            return Level.WARNING;
        case "severe":
        case "error":
        case "fatal":
            return Level.SEVERE;
        case "off":
            return Level.OFF;
        default:
            throw new IllegalArgumentException("Not a trace level: " + level);
        }
    }
}
