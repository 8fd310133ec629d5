package com.ibm.ws.xsa.security.og;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import xsa.wxs.context.GlobalContextURIs;

import zero.core.context.GlobalContext;

/**
 * The identity the back end's own processes use to call each other (grid, REST, notification).
 * Its password is the secret key at /storage/security/secretKey, made at first use.
 */
public class AdminCredential {

    public static final String ADMIN_IDENTITY = "xsaAdminIdentity";

    public static synchronized String getAdminIdentityPassword() {
        String key = (String) GlobalContext.zget(GlobalContextURIs.Storage.secretKey);
        if (key == null) {
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            GlobalContext.zput(GlobalContextURIs.Storage.secretKey, key);
        }
        return key;
    }

    /** The value of an HTTP Basic Authorization header for the admin identity. */
    public static String getBasicAuthenticationString() {
        return Base64.getEncoder().encodeToString(
                (ADMIN_IDENTITY + ":" + getAdminIdentityPassword()).getBytes(StandardCharsets.UTF_8));
    }
}
