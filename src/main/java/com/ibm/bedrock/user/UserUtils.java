/*
 * Validates user-account input in Java, then delegates to private native methods that authenticate
 * users, set or change passwords, manage SSH keys, and add, delete or list users. A null or empty
 * required argument short-circuits: boolean methods return false and int methods return
 * UCONF_NULL_INPUT, with no native call. No state is shared between calls.
 */
package com.ibm.bedrock.user;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class UserUtils extends BedrockCore {

    /**
     * Java code here itself returns only UCONF_NULL_INPUT; any other status reaches the caller
     * straight from a native call.
     */
    public static final int UCONF_SUCCESS = 0;
    public static final int UCONF_NULL_INPUT = 1;
    public static final int UCONF_INVALID_NAME = 2;
    public static final int UCONF_USER_EXISTS  = 3;
    public static final int UCONF_USER_NOT_FOUND = 4;
    public static final int UCONF_USER_NOT_DELETEABLE = 5;
    public static final int UCONF_USER_ADD_DISABLED = 6;
    public static final int UCONF_INTERNAL_ERROR = 99;

    /**
     * Only REGISTRY_LDAP is compared against in addUser, so any other string, including null, is
     * treated as the local registry.
     */
    public static final String REGISTRY_LOCAL = "local";
    public static final String REGISTRY_LDAP = "ldap";

    public static boolean authenticateUser(String userName, String password)
        throws BedrockException {
        // Either argument null or empty yields false without reaching native code.
        if (userName != null && !userName.equals("") &&
            password != null && !password.equals("")) {
            return _authenticateUser(userName, password);
        }
        return false;
    }

    /**
     * Unlike the three-argument overload, no old password is taken, and the call goes to
     * _assignPassword rather than _changePassword.
     */
    public static boolean changePassword(String userName, String newPassword)
        throws BedrockException {
        if (userName == null || userName.isEmpty()
            || newPassword == null || newPassword.isEmpty()) {
            return false;
        }

        return _assignPassword(userName, newPassword);
    }

    public static boolean changePassword(String userName, String oldPassword, String newPassword)
        throws BedrockException {
        if (userName == null || userName.isEmpty()
            || oldPassword == null || oldPassword.isEmpty()
            || newPassword == null || newPassword.isEmpty()) {
            return false;
        }

        return _changePassword(userName, oldPassword, newPassword);
    }

    public static int addUser(String userName, String password)
        throws BedrockException {
        /* Create new user in the local registry */
        if (userName != null && !userName.equals("") &&
            password != null && !password.equals("")) {
            // The two-argument form always targets the local registry.
            return _addUser(userName, password, REGISTRY_LOCAL);
        }
        return UCONF_NULL_INPUT;
    }

    public static int addUser(String userName, String password, String registry)
        throws BedrockException {
        // The comparison is exact and case-sensitive, so registry "LDAP" makes local true, still
        // requires a password, and passes "LDAP" through unchanged.
        boolean local = !REGISTRY_LDAP.equals(registry);

        /* LDAP users are added without a password */
        if (local == false) {
            // The caller's password is discarded here, so for LDAP the non-null check below always
            // passes and only userName decides validity.
            password = "";
        }

        /* Create new user */
        if (userName != null && !userName.equals("") &&
            password != null && (local == false || !password.equals(""))) {
            // The registry string, possibly null, is forwarded as given.
            return _addUser(userName, password, registry);
        }
        return UCONF_NULL_INPUT;
    }

    public static int sshKeyAdd(String userName, String key)
        throws BedrockException {
        /* Add an SSH key for the user */
        if (userName != null && !userName.equals("") &&
            key != null && !key.equals("")) {
            // Both the user name and the key must be non-empty to get here.
            return _sshKeyAdd(userName, key);
        }
        return UCONF_NULL_INPUT;
    }

    public static int sshKeyDel(String userName)
        throws BedrockException {
        /* Remove the user's SSH key */
        if (userName != null && !userName.equals("")) {
            // Only the user name is needed to remove a key.
            return _sshKeyDel(userName);
        }
        return UCONF_NULL_INPUT;
    }

    public static int deleteUser(String userName)
        throws BedrockException {
        /* Delete user */
        if (userName != null && !userName.equals("")) {
            return _deleteUser(userName);
        }
        return UCONF_NULL_INPUT;
    }

    public static String[] listUsers()
        throws BedrockException {
        // No input to check, so the native array is returned as is.
        return _listUsers();
    }

    private static native boolean _authenticateUser(String userName, String password)
        throws BedrockException;

    private static native boolean _assignPassword(String userName, String newPassword)
        throws BedrockException;

    private static native boolean _changePassword(String userName, String oldPassword, String newPassword)
        throws BedrockException;

    private static native int _sshKeyAdd(String userName, String key)
        throws BedrockException;

    private static native int _sshKeyDel(String userName)
        throws BedrockException;

    private static native int _addUser(String userName, String password, String registry)
        throws BedrockException;

    private static native int _deleteUser(String userName)
        throws BedrockException;

    private static native String[] _listUsers()
        throws BedrockException;
}
