// Stand-in for the grid's built-in user/password credential generator. setProperties takes
// "user password" separated by white space.
package com.ibm.websphere.objectgrid.security.plugins.builtins;

import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

public class UserPasswordCredentialGenerator implements CredentialGenerator {
    private String user;
    private String password;

    public UserPasswordCredentialGenerator() {
    }

    public UserPasswordCredentialGenerator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public Credential getCredential() {
        return new UserPasswordCredential(user, password);
    }

    public void setProperties(String properties) {
        String[] parts = properties.trim().split("\\s+", 2);
        user = parts[0];
        password = parts.length > 1 ? parts[1] : "";
    }
}
