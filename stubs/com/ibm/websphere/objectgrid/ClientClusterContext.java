// Stand-in for the data grid client's connection to a catalog service (only the members the
// project calls): the catalog endpoint connected to and the subject the client authenticated as.
package com.ibm.websphere.objectgrid;

import javax.security.auth.Subject;

public class ClientClusterContext {
    private final String catalogEndpoint;
    private final Subject subject;
    private volatile boolean connected = true;

    ClientClusterContext(String catalogEndpoint, Subject subject) {
        this.catalogEndpoint = catalogEndpoint;
        this.subject = subject;
    }

    public String getCatalogEndpoint() {
        return catalogEndpoint;
    }

    Subject getSubject() {
        return subject;
    }

    boolean isConnected() {
        return connected;
    }

    void disconnect() {
        connected = false;
    }
}
