// Stand-in for the grid's X.509 key manager wrapper: delegates to a key manager but always
// picks the configured alias (when set) as the client and server key.
package com.ibm.ws.objectgrid.security.access;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class X509KeyManagerWrapper implements X509KeyManager {
    private final X509KeyManager delegate;
    private final String alias;

    public X509KeyManagerWrapper(X509KeyManager delegate, String alias) {
        this.delegate = delegate;
        this.alias = alias;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return alias != null ? alias : delegate.chooseClientAlias(keyType, issuers, socket);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return alias != null ? alias : delegate.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String a) {
        return delegate.getCertificateChain(a);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String a) {
        return delegate.getPrivateKey(a);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }
}
