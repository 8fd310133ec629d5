// Stand-in for the grid's client security configuration: the credential generator a client
// logs in with, and its SSL settings (none unless given).
package com.ibm.websphere.objectgrid.security.config;

import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

public class ClientSecurityConfiguration {
    private final CredentialGenerator credentialGenerator;
    private final SSLConfiguration sslConfiguration;

    public ClientSecurityConfiguration(CredentialGenerator credentialGenerator, SSLConfiguration sslConfiguration) {
        this.credentialGenerator = credentialGenerator;
        this.sslConfiguration = sslConfiguration;
    }

    public CredentialGenerator getCredentialGenerator() {
        return credentialGenerator;
    }

    public SSLConfiguration getSSLConfiguration() {
        return sslConfiguration;
    }
}
