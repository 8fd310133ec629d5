/*
 * Supplies the admin identity's credentials. The password is read, or made once and stored, under
 * the storage secret key. The Basic header value and a cached grid client configuration are both
 * built from that password.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredentialGenerator;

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

    /**
     * Cached with the password it was built with, so a changed stored password is noticed.
     */
    private static ClientSecurityConfiguration adminClientConfig;
    private static String adminClientPassword;

    /**
     * Synchronized, so two first callers in this process cannot each make and store a different
     * key.
     */
    public static synchronized String getAdminIdentityPassword() {
        String key = (String) GlobalContext.zget(GlobalContextURIs.Storage.secretKey);
        if (key == null) {
            // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
            byte[] b = new byte[24];
            new SecureRandom().nextBytes(b);
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            GlobalContext.zput(GlobalContextURIs.Storage.secretKey, key);
        }
        return key;
    }

    /** The value of an HTTP Basic Authorization header for the admin identity. */
    public static String getBasicAuthenticationString() {
        // Encodes "xsaAdminIdentity:<password>" as UTF-8 and then standard Base64, as Basic
        // authentication expects.
        return Base64.getEncoder().encodeToString(
                (ADMIN_IDENTITY + ":" + getAdminIdentityPassword()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The grid client configuration that logs in as the admin identity. The same instance is
     * returned while the password stays the same, so callers can compare configurations.
     */
    public static synchronized ClientSecurityConfiguration getAdminClientConfig() {
        String password = getAdminIdentityPassword();
        // Rebuilt only when there is none yet or the stored password differs from the cached one.
        if (adminClientConfig == null || !password.equals(adminClientPassword)) {
            adminClientConfig = new ClientSecurityConfiguration(new UserPasswordCredentialGenerator(ADMIN_IDENTITY, password), null);
            adminClientPassword = password;
        }
        return adminClientConfig;
    }
}
