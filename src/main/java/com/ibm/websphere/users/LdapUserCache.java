/*
 * Caches LDAP login results under the trimmed, lowercased user name joined to the encrypted
 * password, so repeated logins with the same credentials skip LDAP for a while. login picks the
 * path by the time since the entry's last successful refresh. Under 15 minutes it returns the
 * cached principals. From 15 to 30 minutes it returns them and re-authenticates on a new thread.
 * Past 30 minutes it re-authenticates before returning. A failed re-authentication goes through
 * removeEntryAndDn. USER_MAP is shared by request threads, those refresh threads and the
 * CleanCacheTask scheduler, which drops entries not refreshed for over 30 minutes.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.users.RainmakerLdapContext;
import com.ibm.websphere.rainmaker.users.RainmakerLdapLogin;
import com.ibm.ws.ffdc.FFDCSelfIntrospectable;
import com.ibm.ws.xsa.security.og.PasswordEncryption;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class LdapUserCache implements FFDCSelfIntrospectable {
    private static final String CLASS_NAME = LdapUserCache.class.getCanonicalName();
    /**
     * Cache age thresholds for login: under 15 minutes is served from cache, 15 to 30 minutes is
     * refreshed asynchronously, over 30 minutes is refreshed synchronously and is also the cut-off
     * CleanCacheTask uses.
     */
    private static final long THIRTY_MINUTES_MS = 30 * 60 * 1000;
    private static final long FIFTEEN_MINUTES_MS = 15 * 60 * 1000;
    /**
     * One thread is enough because it only runs CleanCacheTask.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Keys come from getKey, for example "alice:" followed by the encrypted password, so the same
     * user logging in with two passwords maps to two keys.
     */
    private static final Map<String, Entry> USER_MAP = new ConcurrentHashMap<String, Entry>();
    /**
     * Generated once in the static block and held only in memory, so stored encrypted passwords
     * can be decrypted only within this class load.
     */
    private static final char[] PASSWORD;
    private static final byte[] SALT;
    /**
     * Returned for every failed or rejected login; callers tell failure from success by isEmpty().
     */
    private static final Set<Principal> EMPTY_PRINCIPAL_SET = Collections.emptySet(); // to cache empty sets only once

    static {
        SecureRandom rnd = new SecureRandom();
        PASSWORD = PasswordEncryption.generateCipherPassword(rnd);
        SALT = PasswordEncryption.generateSalt(rnd);
        // First cleanup runs immediately, then every 4 hours.
        SCHEDULER.scheduleAtFixedRate(new CleanCacheTask(), 0, 4, TimeUnit.HOURS);
    }

    /**
     * Check if the current user login credentials were already checked and are contained in the cache. If not found, login using the login
     * module and cache the result.
     * 
     * @param user the user name
     * @param password the user's password
     * @return the user's principals, or an empty set if the login failed
     */
    public static Set<Principal> login(final String user, String password) {
        if (LdapUserCache.logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Attempting to login user: " + user);
        }

        // The encrypted text, not the plain password, becomes part of the cache key. A cached
        // entry is found again only if encrypt gives the same string for the same password.
        final String encryptedPassword = encrypt(password);
        if (encryptedPassword == null) {
            if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "User password could not be encrypted therefore it cannot be stored or retrieved.");
            }
            return EMPTY_PRINCIPAL_SET;
        } else if (user == null) {
            if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "User cannot be null.");
            }
            return EMPTY_PRINCIPAL_SET;
        }

        // Trimming and lowercasing make " Alice" and "alice" share one cache entry.
        final String lowerCaseUser = user.trim().toLowerCase();
        final String key = getKey(lowerCaseUser, encryptedPassword);
        Entry entry = USER_MAP.get(key);
        if (entry != null) {
            if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Found cached entry: " + entry);
            }

            /*
             * elapsedTime is the elapsed time since the last refresh attempt made through Ldap.
             */
            long elapsedTime = System.currentTimeMillis() - entry.refreshTime;
            // Example: refreshed 40 minutes ago gives 2,400,000 ms, which exceeds 1,800,000, so
            // the caller waits for a fresh LDAP result.
            if (elapsedTime > THIRTY_MINUTES_MS) {
                if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Running synchronously.");
                }
                final Entry finalEntry = entry;
                final Set<Principal> reauthentication = authenticateWithLDAP(finalEntry);
                // An empty result removes the entry, so the next login with these credentials is
                // treated as new and goes to LDAP.
                if (reauthentication.isEmpty()) {
                    // The authentication returned nothing, remove the entry
                    removeEntryAndDn(finalEntry);
                }
                return reauthentication;

            } else if (elapsedTime >= FIFTEEN_MINUTES_MS) {
                if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Running asynchronously.");
                }
                final Entry finalEntry = entry;
                // Each login in this window starts its own thread until one of them succeeds and
                // markRefresh resets refreshTime below 15 minutes.
                new Thread() {
                    @Override
                    public void run() {
                        if (authenticateWithLDAP(finalEntry).isEmpty()) {
                            removeEntryAndDn(finalEntry);
                        }
                    }
                }.start(); // Run the re-authentication asynchronously
                // Not null here: entries are put in USER_MAP only after a non-empty
                // authentication, which has already set principalSet through markRefresh.
                return finalEntry.principalSet;
            } else {
                return entry.principalSet; // It's not yet time to refresh the password
            }
        }

        // Entry is not found, new entry
        if (LdapUserCache.logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Did not find cached entry.");
        }

        // The constructor sets refreshTime to now; it is overwritten by markRefresh if
        // authentication succeeds.
        Entry newEntry = new Entry(lowerCaseUser, encryptedPassword);
        Set<Principal> set = authenticateWithLDAP(newEntry);

        /*
         * If the authentication succeeded, drop any cached entry of this user (stored under a different password) before caching the new one.
         */
        if (!set.isEmpty()) {
            // After a successful login, the first cached entry for this user under another
            // password is removed, so the old password's cached login stops matching.
            for (Entry e : USER_MAP.values()) {
                if (e.user.equals(lowerCaseUser)) {
                    USER_MAP.remove(getKey(e.user, e.password));
                    break;
                }
            }
            USER_MAP.put(key, newEntry);
            return set;
        }

        // A failed new login is never cached; the user's DN is still passed to
        // removeUserDnFromCache, as removeEntryAndDn does.
        RainmakerLdapContext.removeUserDnFromCache(newEntry.user);
        return set;
    }

    /**
     * Try to authenticate the user and cache the credentials if the authentication was successful
     * 
     * @param entry the cached entry holding the user's credentials
     * @return A set of {@link Principal}. This set representing a set of allowed user groups.
     * 
     * @see javax.security.auth.spi.LoginModule
     */
    private static Set<Principal> authenticateWithLDAP(final Entry entry) {
        // Stays the shared empty set if login throws before assigning.
        Set<Principal> principalSet = EMPTY_PRINCIPAL_SET;
        final boolean logFine = logger.isLoggable(Level.FINE);

        try {
            // The stored password is decrypted on every attempt, and each attempt uses a new
            // RainmakerLdapLogin.
            principalSet = new RainmakerLdapLogin().login(entry.user, decrypt(entry.password));

            if (logFine) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "authenticateWithLDAP", "Principals: " + principalSet);
            }

            // Only a non-empty result moves refreshTime forward, so a failed attempt leaves the
            // entry's age growing toward the 30-minute cut-off.
            if (!principalSet.isEmpty()) {
                entry.markRefresh(principalSet); // update entry in cache
            }
        } catch (Throwable t) {
            // catch any errors to prevent the task from being interrupted
            principalSet = EMPTY_PRINCIPAL_SET;
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "authenticateWithLDAP", "Encountered unexpected error running LDAP user authentication for user " + entry.user + ": " + t);
        }

        if (logFine) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "authenticateWithLDAP", "Authentication for user " + entry.user + " resulted in the following principals: " + principalSet);
        }

        return principalSet;
    }

    private static String decrypt(String encryptedPassword) {
        return PasswordEncryption.decrypt(encryptedPassword, PASSWORD, SALT);
    }

    private static String encrypt(String password) {
        return PasswordEncryption.encrypt(password, PASSWORD, SALT);
    }

    /**
     * The user name is lowercased again here, so entries built from already-lowercased names still
     * produce the same key; getKey("Bob", "xyz") gives "bob:xyz".
     */
    private static String getKey(String user, String password) {
        return user.toLowerCase() + ":" + password;
    }

    /**
     * Reports only the entry count, so diagnostic dumps show no user names or credentials.
     */
    public String[] introspectSelf() {
        return new String[] { "USER_MAP.size()=" + USER_MAP.size() };
    }

    /**
     * Shared by the failed-refresh paths in login and by CleanCacheTask; the key is rebuilt the
     * same way login built it.
     */
    private static void removeEntryAndDn(Entry entry) {
        if (LdapUserCache.logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeEntryAndDn", "Removing entry: " + entry);
        }
        USER_MAP.remove(getKey(entry.user, entry.password));
        RainmakerLdapContext.removeUserDnFromCache(entry.user);
    }

    private static class Entry implements FFDCSelfIntrospectable {
        /**
         * Drives every age decision in login and CleanCacheTask; it is reset only at construction
         * and by markRefresh.
         */
        private long refreshTime;
        private final String password;
        private final String user;

        /**
         * Null until the first successful markRefresh.
         */
        private Set<Principal> principalSet = null;

        Entry(String user, String password) {
            this.refreshTime = System.currentTimeMillis();
            this.user = user;
            this.password = password;
        }

        void markRefresh(Set<Principal> principalSet) {
            this.refreshTime = System.currentTimeMillis();
            this.principalSet = principalSet;
        }

        /**
         * Leaves out the password field on purpose, like toString.
         */
        public String[] introspectSelf() {
            return new String[] { "user=" + user, "refreshTime=" + refreshTime, "principalSet=" + principalSet };
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            // The password is left out, so the log lines in login and removeEntryAndDn do not
            // include it.
            buf.append("[user=").append(user).append(", refreshTime=").append(refreshTime).append(", principalSet=").append(principalSet).append(']');
            return buf.toString();
        }
    }

    private static class CleanCacheTask implements Runnable {
        @Override
        public void run() {
            if (LdapUserCache.logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CleanCacheTask.class.getName(), "run", "Cleaning the cache...");

            try {
                // Iterating a ConcurrentHashMap's values while removing entries does not throw
                // ConcurrentModificationException.
                for (Entry entry : USER_MAP.values()) {
                    // Example: an entry last refreshed 31 minutes ago is removed, so the next
                    // login for it re-authenticates as a new entry.
                    if (System.currentTimeMillis() - entry.refreshTime > THIRTY_MINUTES_MS) {
                        removeEntryAndDn(entry);
                    }
                }
            } catch (Throwable t) {
                if (LdapUserCache.logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, "CleanCacheTask", "run", "Unexpected exception while running CleanCacheTask: " + t);
                }
            }
        }
    }
}
