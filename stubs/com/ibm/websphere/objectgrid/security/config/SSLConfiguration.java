// Stand-in for the grid's client SSL settings: key store and trust store with passwords and types.
package com.ibm.websphere.objectgrid.security.config;

public class SSLConfiguration {
    private final String keyStore, keyStorePassword, keyStoreType, trustStore, trustStorePassword, trustStoreType;

    public SSLConfiguration(String keyStore, String keyStorePassword, String keyStoreType,
            String trustStore, String trustStorePassword, String trustStoreType) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.keyStoreType = keyStoreType;
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
        this.trustStoreType = trustStoreType;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }
}
