/*
 * A serializable grid credential holding a user name, an OAuth token and a space id, all fixed at
 * construction.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.plugins.Credential;

/**
 * A grid credential carrying an OAuth bearer token and the space it is meant for. The
 * Authenticator accepts it when the token gives developer access to the space.
 */
public class OAuthTokenCredential implements Credential {

    /**
     * Fixed, so serialized credentials stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String token;
    private final String spaceId;

    public OAuthTokenCredential(String userName, String token, String spaceId) {
        this.userName = userName;
        this.token = token;
        this.spaceId = spaceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public String getSpaceId() {
        return spaceId;
    }

    @Override
    public String toString() {
        // The token is left out of this text, so logging the credential does not print it.
        return "OAuthTokenCredential[" + userName + ", space " + spaceId + "]";
    }
}
