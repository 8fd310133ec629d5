// Stand-in for the grid's JAAS callback handler: answers name and password callbacks with the
// user and password it was built with.
package com.ibm.ws.objectgrid.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class UserPasswordCallbackHandlerImpl implements CallbackHandler {
    private final String user;
    private final char[] password;

    public UserPasswordCallbackHandlerImpl(String user, char[] password) {
        this.user = user;
        this.password = password.clone();
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(user);
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
