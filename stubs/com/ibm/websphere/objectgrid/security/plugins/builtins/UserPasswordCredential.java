// Stand-in for the grid's built-in user/password credential.
package com.ibm.websphere.objectgrid.security.plugins.builtins;

import com.ibm.websphere.objectgrid.security.plugins.Credential;

public class UserPasswordCredential implements Credential {
    private static final long serialVersionUID = 1L;
    private final String userName;
    private final String password;

    public UserPasswordCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "UserPasswordCredential[" + userName + "]";
    }
}
