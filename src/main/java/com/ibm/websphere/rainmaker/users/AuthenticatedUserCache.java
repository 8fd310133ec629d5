/*
 * Keeps an in-memory, process-wide record of users who recently passed a registry login, so later
 * calls with the same user and password can skip the registry for up to five minutes. cache stores
 * an Entry under a key that getKey builds from the user name and a salted SHA-256 hash of the
 * password. isAuthenticated rebuilds that key and accepts only an entry that is present and not
 * expired. All state is static and shared: the map, the salt made once per class load, and the
 * timer task that sweeps out expired entries.
 */
package com.ibm.websphere.rainmaker.users;

import com.ibm.ws.ffdc.FFDCSelfIntrospectable;

import java.security.MessageDigest;
import java.util.Base64;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Internal cache of authenticated users. After a user is authenticated against the configured security user registry (e.g. local or LDAP), his unique identifier and a
 * salted hash of his password are cached. Subsequent API calls are authenticated against this cache, using the unique identifier and password submitted with the API call.
 */
public class AuthenticatedUserCache implements FFDCSelfIntrospectable {

    private static final String CLASS_NAME = AuthenticatedUserCache.class.getName();

    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Keyed by "user:hash", so one user can own several entries, one for each distinct password
     * cached. A concurrent map lets the sweep, remove and lookups run on different threads.
     */
    private static final Map<String, Entry> AUTHENTICATION_MAP = new ConcurrentHashMap<String, Entry>();

    /**
     * In milliseconds, 5 * 60 * 1000 = 300000. An entry aged exactly 300000 ms is still fresh,
     * because isExpired tests strictly greater than.
     */
    static final long FRESHNESS_LIFETIME = 5 * 60 * 1000; // 5 minute lifetime between user authentication against the security registry

    private static final long TWELVE_HOURS = 12 * 60 * 60 * 1000; // 12 hour delay before the cache is swept for expired entries

    private static final Timer TIMMY = new Timer(); // timer that runs the sweep of old entries

    /**
     * Random for each class load, so keys from one JVM run never match those of another; the
     * static map also starts empty on each run.
     */
    private static final String SALT;

    static {
        // this is used when hashing passwords
        SecureRandom random = new SecureRandom();
        // 32 random bytes encode to a 44-character Base64 string, which getKey appends to each
        // password before hashing.
        byte[] temp = new byte[32];
        random.nextBytes(temp);
        SALT = Base64.getEncoder().encodeToString(temp);

        // The task is scheduled 43200000 ms (12 hours) after class initialisation and drops every
        // entry that isExpired reports as stale.
        TIMMY.schedule(new TimerTask() {

            @Override
            public void run() {
                int removed = 0;
                // Removing keys while iterating a ConcurrentHashMap key set does not throw
                // ConcurrentModificationException; keys added during the loop may or may not be
                // visited.
                for (String key : AUTHENTICATION_MAP.keySet()) {
                    if (AUTHENTICATION_MAP.get(key).isExpired()) {
                        AUTHENTICATION_MAP.remove(key);
                        removed++;
                    }
                }
                if (LOGGER.isLoggable(Level.FINER)) {
                    LogHelper.log(LOGGER, Level.FINER, CLASS_NAME, "run", "Removed " + removed + " expired authenticated user cache entries. Cache size = "
                            + AUTHENTICATION_MAP.size());
                }
            }
        }, TWELVE_HOURS);
    }

    /**
     * Caching the same user and password again replaces the entry under the same key, which
     * restarts its five-minute lifetime. If hashing fails nothing is stored, so the next check for
     * that user misses the cache.
     */
    public static void cache(String inUser, String inPassword) {
        String key = getKey(inUser, inPassword);
        if (key == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, "cache", "User password could not be hashed therefore it cannot be stored or retrieved.");
            }
            return;
        }
        AUTHENTICATION_MAP.put(key, new Entry(inUser, inPassword));
        if (LOGGER.isLoggable(Level.FINER)) {
            LogHelper.log(LOGGER, Level.FINER, CLASS_NAME, "cache", "Cached entry for user " + inUser + ". Cache size = " + AUTHENTICATION_MAP.size());
        }
    }

    /**
     * Walks every key instead of building one, because the password part of each key is not known
     * here. With LDAP enabled the name match ignores case; otherwise it must be exact.
     */
    public static void remove(String inUser) {
        for (String key : AUTHENTICATION_MAP.keySet()) {
            Entry entry = AUTHENTICATION_MAP.get(key);
            if (RainmakerLdapService.isLdapEnabled()) {
                if (entry.user.equalsIgnoreCase(inUser)) {
                    AUTHENTICATION_MAP.remove(key);
                }
            } else if (entry.user.equals(inUser)) {
                AUTHENTICATION_MAP.remove(key);
            }
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LogHelper.log(LOGGER, Level.FINER, CLASS_NAME, "remove", "Removed all entries for user " + inUser + ". Cache size = " + AUTHENTICATION_MAP.size());
        }
    }

    /**
     * Returns user + ':' + Base64(SHA-256(password + SALT)) hashed over UTF-8 bytes, or null if
     * the digest or the encoding fails. cache, isAuthenticated and Entry all call it, and because
     * SALT stays fixed for the run, the same input always gives the same key.
     */
    private static String getKey(String inUser, String inPassword) {
        String hashedPassword = null;
        try {
            String password = inPassword + SALT;
            hashedPassword = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")));
        } catch (Exception e) {
            LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "getKey", "Unable to hash input password for user " + inUser + ".", e);
            return null;
        }
        return new StringBuffer(inUser).append(':').append(hashedPassword).toString();
    }

    /**
     * An unknown key and an expired entry both return false. isExpired also removes a stale entry
     * as a side effect, so the cache does not wait for the sweep to clear it.
     */
    public static boolean isAuthenticated(String inUser, String inPassword) {
        String key = getKey(inUser, inPassword);
        if (key == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, "isAuthenticated", "User password could not be hashed therefore it cannot be stored or retrieved.");
            }
            return false;
        }
        Entry entry = AUTHENTICATION_MAP.get(key);

        boolean isAuthenticated = entry != null && !entry.isExpired();

        if (LOGGER.isLoggable(Level.FINER)) {
            LogHelper.log(LOGGER, Level.FINER, CLASS_NAME, "isAuthenticated", "Is user " + inUser + " authenticated? " + isAuthenticated);
        }

        return isAuthenticated;
    }

    /**
     * Holds the user name so remove can match it, the storage time for expiry, and its own key so
     * it can delete itself from the map.
     */
    private static class Entry implements FFDCSelfIntrospectable {

        final String key;
        final String user;
        final Long storageTime;

        Entry(String inUser, String inPassword) {
            user = inUser;
            key = getKey(inUser, inPassword);
            storageTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            // Example: an entry stored at 1000 ms and checked at 301000 ms has age 300000 and is
            // not expired; checked at 301001 ms, its age is 300001, so it expires and is removed.
            long age = System.currentTimeMillis() - storageTime;
            boolean expired = (age > FRESHNESS_LIFETIME);
            if (expired) {
                AUTHENTICATION_MAP.remove(key);
                if (LOGGER.isLoggable(Level.FINER)) {
                    LogHelper.log(LOGGER, Level.FINER, Entry.class.getName(), "isExpired", "Authenticated cache entry for user " + user
                            + " has expired (age=" + age + " ms).");
                }
            }
            return expired;
        }

        /**
         * Reports the user and storage time for diagnostics; the key is left out because it
         * contains the password hash.
         */
        @Override
        public String[] introspectSelf() {
            return new String[] { "user=" + user, "storageTime=" + storageTime };
        }
    }

    @Override
    public String[] introspectSelf() {
        return new String[] { "AUTHENTICATION_MAP.size()=" + AUTHENTICATION_MAP.size(), "FRESHNESS_LIFETIME=" + FRESHNESS_LIFETIME };
    }

}
