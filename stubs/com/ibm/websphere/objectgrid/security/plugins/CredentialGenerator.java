// Stand-in for the grid's credential generator type: makes the credential a client sends.
package com.ibm.websphere.objectgrid.security.plugins;

public interface CredentialGenerator {
    Credential getCredential() throws CannotGenerateCredentialException;

    void setProperties(String properties);
}
