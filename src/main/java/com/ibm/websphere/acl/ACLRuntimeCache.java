/*
 * Caches permission results per user or group under keys "user:<id>" or "group:<id>"; each key
 * holds an admin flag stored under IS_ADMIN and entries stored under "collection/resourceId".
 * Callers read with isAdmin or getPermission, which return RESULT_UNKNOWN when nothing is cached,
 * and fill the cache with setAdmin and setPermission. A single scheduled task, started in the
 * static initializer, runs every four minutes and reloads rows from the AccessControls resource.
 * It builds a replacement map that reuses existing entry objects and carries over some unmatched
 * entries that were read within the last day. Each read refreshes an entry's access time, and that
 * time decides whether an unmatched entry survives the rebuild.
 */
package com.ibm.websphere.acl;

import com.ibm.websphere.users.Users;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class ACLRuntimeCache
{
    private static final String CLASSNAME = ACLRuntimeCache.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * A lookup returns -1 when no entry is cached; 0 and 1 match what setAdmin stores for false
     * and true.
     */
    public static final int RESULT_UNKNOWN = -1;
    public static final int RESULT_AUTH_FAIL = 0;
    public static final int RESULT_AUTH_SUCCESS = 1;

    /**
     * Holder for one user or group: a single map from hash IDs to entries, where the admin flag
     * sits under IS_ADMIN and resource entries sit under hashid(collection, resourceId).
     */
    private static class CachedPermissions {
        private static final String IS_ADMIN_KEY = "IS_ADMIN";

        private Map <String, ResourcePermission> permissions = new ConcurrentHashMap<>();
        private final String key;

        private CachedPermissions(String key) {
            this.key = key;
        }

        /**
         * Gives back the cached admin flag (0 or 1) and stamps it as read, or gives RESULT_UNKNOWN
         * when no admin entry exists.
         */
        private int isAdmin() {
            final ResourcePermission rc = permissions.get(IS_ADMIN_KEY);
            if (rc==null) {
                permissions.remove(IS_ADMIN_KEY);
                return RESULT_UNKNOWN;
            }
            rc.setAccessed();
            return rc.permission;
        }

        private void setAdmin(boolean isAdmin) {
            permissions.put(IS_ADMIN_KEY, new ResourcePermission(key, IS_ADMIN_KEY, isAdmin ? 1 : 0));
        }

        /**
         * Replaces any earlier entry for the same pair, so the new entry's access time starts at
         * now.
         */
        private void setPermission(Object collection, Object resourceId, int permission) {
            final String hashId = hashid(collection, resourceId);
            permissions.put(hashId, new ResourcePermission(key, hashId, permission));
        }

        /**
         * A hit stamps the entry's access time, and that stamp lets an entry with no matching
         * AccessControls row survive the periodic rebuild.
         */
        private int getPermission(Object collection, Object resourceId) {
            final String hashId = hashid(collection, resourceId);
            final ResourcePermission rc = permissions.get(hashId);
            if (rc==null) {
                permissions.remove(hashId);
                return RESULT_UNKNOWN;
            }
            rc.setAccessed();
            return rc.permission;
        }

        /**
         * Joins the two parts with a slash, e.g. collection "docs" and id 7 give "docs/7"; a null
         * part becomes "null".
         */
        private static String hashid(Object collection, Object resourceId) {
            return collection + "/" + resourceId;
        }

        @Override
        public String toString() {
            return "{key=" + key + ", permissions=" + permissions.toString() + "}";
        }

        private static class ResourcePermission {
            private static final String CLASSNAME = ResourcePermission.class.getName();
            private static final Logger logger = Logger.getLogger(CLASSNAME);

            private final String hashId, key;
            private int permission;
            /**
             * Wall-clock milliseconds of creation or last read, compared against
             * AUTHENTICATE_LIFETIME.
             */
            private long accessTime;

            private ResourcePermission(String key, String hashId, int permission) {
                this.key = key;
                this.hashId = hashId;
                this.permission = permission;

                this.accessTime = System.currentTimeMillis();
            }

            void setAccessed() {
                this.accessTime = System.currentTimeMillis();
            }

            /**
             * True while the entry was read within AUTHENTICATE_LIFETIME, meaning it may be
             * carried into the next map. E.g. a last read 25 hours ago gives a delta above
             * 86,400,000 and returns false, and only that false case is logged.
             */
            boolean shouldUpdate() {
                final long delta = System.currentTimeMillis()-accessTime;
                final boolean val = delta>AUTHENTICATE_LIFETIME;
                if (val && logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASSNAME, "shouldUpdate", "Cached entry for key " + key + " and hash ID " + hashId + " should no longer be updated (last access was " + delta + " ms ago).");

                return !val;
            }

            @Override
            public String toString() {
                return "{hashId=" + hashId + ", key=" + key + ", permission=" + permission + ", accessTime=" + accessTime + "}";
            }
        }
    }

    /**
     * Not final, because clear() and the update task swap in a whole new map; readers use
     * whichever map the field holds at that moment.
     */
    private static Map <String, CachedPermissions> permissionMap;

    /**
     * One thread, so runs of the update task do not overlap one another.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    /**
     * Minutes between runs of the update task.
     */
    private static final long UPDATE_INTERVAL = 4;

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final long AUTHENTICATE_LIFETIME = 24*60*60*1000L;

    static {
        // The map must exist before the first task run, which starts at once with an initial delay
        // of 0.
        clear();

        SCHEDULER.scheduleAtFixedRate(new UpdateACLsTask(), 0, UPDATE_INTERVAL, TimeUnit.MINUTES);
    }

    public static void clear() {
        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "clear", "clearing cache");

        // Swaps in a fresh empty map rather than emptying the old one.
        permissionMap = new ConcurrentHashMap<>();
    }

    /**
     * Drops every cached entry for one user or group, admin flag included, so its next lookup
     * gives RESULT_UNKNOWN.
     */
    public static void clear(Integer id, boolean group) {
        final String key = getKey(id, group);

        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "clear", "clearing cache for {0}", key);

        permissionMap.remove(key);
    }

    /**
     * Gives RESULT_UNKNOWN when the principal has no holder or the holder has no admin entry;
     * otherwise gives 0 or 1 and refreshes that entry's access time.
     */
    public static int isAdmin(Integer id, boolean group) {
        final String key = getKey(id, group);
        final CachedPermissions cp = permissionMap.get(key);
        final int rc = cp==null ? RESULT_UNKNOWN : cp.isAdmin();

        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "isAdmin", "return value for {0} is {1}", new Object[] { key, rc });

        return rc;
    }

    /**
     * Same two-step lookup as isAdmin, with the entry found under hashid(collection, resourceId).
     */
    public static int getPermission(Integer id, boolean group, Object collection, Object resourceId) {
        final String key = getKey(id, group);
        final CachedPermissions cp = permissionMap.get(key);
        final int rc = cp==null ? RESULT_UNKNOWN : cp.getPermission(collection, resourceId);

        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "getPermission", "return value for ID {0} collection {1} resourceid {2} is {3}", new Object[] { key, collection, resourceId, rc });

        return rc;
    }

    public static void setAdmin(Integer id, boolean group, boolean isAdmin) {
        final String key = getKey(id, group);

        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "setAdmin", "setting {0} to {1}", new Object[] { key, isAdmin });

        // The holder for a user or group is created on its first write.
        CachedPermissions cp = permissionMap.get(key);
        if (cp==null) {
            cp = new CachedPermissions(key);
            permissionMap.put(key, cp);
        }

        cp.setAdmin(isAdmin);
    }

    public static void setPermission(Integer id, boolean group, Object collection, Object resourceId, int permission) {
        final String key = getKey(id, group);

        if (LOGGER.isLoggable(Level.FINER))
            LOGGER.logp(Level.FINER, CLASSNAME, "setPermission", "setting permission for ID {0} collection {1} resourceid {2} to {3}", new Object[] { key, collection, resourceId, permission });

        CachedPermissions cp = permissionMap.get(key);
        if (cp==null) {
            cp = new CachedPermissions(key);
            permissionMap.put(key, cp);
        }

        cp.setPermission(collection, resourceId, permission);
    }

    /**
     * Overload for Integer resource ids; the cast makes it call the Object version.
     */
    public static void setPermission(Integer id, boolean group, Object collection, Integer resourceId, int permission) {
        setPermission(id, group, collection, (Object)resourceId, permission);
    }

    /**
     * The Long permission is narrowed with intValue before it is stored.
     */
    public static void setPermission(Integer id, boolean group, Object collection, Integer resourceId, Long permission) {
        setPermission(id, group, collection, (Object)resourceId, permission.intValue());
    }

    /**
     * E.g. id 42 with group false gives "user:42"; the update task parses ids back out of this
     * prefix format.
     */
    private static String getKey(int id, boolean group) {
        return (group ? "group:" : "user:")+id;
    }

    /**
     * Periodic rebuild of the whole cache; it assigns the finished map to permissionMap in one
     * step, so readers never see a half-built map.
     */
    private static class UpdateACLsTask implements Runnable {
        private static final String CLASS_NAME = UpdateACLsTask.class.getCanonicalName();

        @Override
        public void run() {
            final boolean isLoggable = LOGGER.isLoggable(Level.FINE);
            if (isLoggable) LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, "run", "Running ACL update task.", permissionMap);

            try
            {
                // Fetches every AccessControls row, with empty filter and option arguments.
                final List rows = ApplianceZoneResource.getResources("AccessControls", Collections.emptyMap(), null, Collections.emptyList());

                if (isLoggable) LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, "run", "Found the following ACLs: " + rows);

                // Create new map with all users/groups with permissions defined in the AccessControls resource.
                final Map <String, CachedPermissions> newMap = new ConcurrentHashMap<>();

                if (rows!=null) {
                    for (Map row : (List<Map>)rows)
                    {
                        // An isgroup value of 1 marks a group row; any other value marks a user.
                        final boolean isGroup = Users.castAsInteger(row.get("isgroup")).intValue()==1;
                        final Integer id = Users.castAsInteger(row.get("userid"));
                        if (row.get("resourcename")==null)
                            continue;
                        final String resourcename = row.get("resourcename").toString();
                        // A null resourcename row is skipped. A null resourceid becomes "null",
                        // matching the key that hashid builds for a null resource id.
                        final String resourceId = String.valueOf(row.get("resourceid"));
                        final Integer permissions = Users.castAsInteger(row.get("permissions"));

                        // Retrieve the permissions for the matching row in the existing map.
                        final String key = getKey(id, isGroup);
                        final String hashId = CachedPermissions.hashid(resourcename, resourceId);

                        // Several rows for the same user or group share one holder in the new map.
                        CachedPermissions useMap = newMap.get(key);
                        if (useMap==null) {
                            useMap = new CachedPermissions(key);
                            newMap.put(key, useMap);
                        }

                        // If the old map already holds this entry, the same object is moved across
                        // with its permission updated.
                        final CachedPermissions existingPermissions = permissionMap.get(key);
                        if (existingPermissions!=null) {
                            final CachedPermissions.ResourcePermission permission = existingPermissions.permissions.get(hashId);
                            if (permission!=null) {
                                // Retain the last access time of the existing permission.
                                permission.permission = permissions;
                                // Because the object is reused, its access time carries over
                                // rather than being reset.
                                useMap.permissions.put(hashId, permission);
                                continue;
                            }
                        }

                        // A row with no cached counterpart becomes a new entry whose access time
                        // starts at now.
                        useMap.setPermission(resourcename, resourceId, permissions);
                    }
                }

                // Entries with no matching row are carried over only if read within the lifetime.
                // User admin flags are looked up again, group admin flags are dropped, denials (0)
                // are kept, and other granted entries are dropped.
                if (permissionMap!=null && !permissionMap.isEmpty()) {
                    for (CachedPermissions cachedPermissions : permissionMap.values()) {
                        //Copy any permissions that have not expired.
                        for (CachedPermissions.ResourcePermission rp : cachedPermissions.permissions.values()) {
                            final String key = cachedPermissions.key;
                            final String hashId = rp.hashId;

                            CachedPermissions useMap = newMap.get(key);
                            // Entries already rebuilt from a row take precedence over the cached
                            // copy.
                            if (useMap!=null && useMap.permissions.containsKey(hashId))
                                continue;

                            // Skip entries that have not been accessed within the lifetime.
                            if (!rp.shouldUpdate())
                                continue;

                            if (useMap==null) {
                                useMap = new CachedPermissions(key);
                                newMap.put(key, useMap);
                            }

                            // Refresh cached admin entries with a new admin lookup.
                            if (CachedPermissions.IS_ADMIN_KEY.equals(hashId)) {
                                if (key.startsWith("group:"))
                                    continue;
                                // From "user:42" this takes 42 for the user lookup.
                                rp.permission = AccessControls.isAdminLookup(Integer.valueOf(Integer.valueOf(key.split(":")[1]))) ? 1 : 0;
                                // The existing object is reused, so the admin entry keeps its last
                                // access time.
                                useMap.permissions.put(hashId, rp);
                            }
                            else if (rp.permission==0) {
                                // Keep cached denials that have no matching row.
                                useMap.permissions.put(hashId, rp);
                            }
                        }
                    }

                    // Assignment happens only inside this branch, so when the old map is empty the
                    // rows loaded in this run are not installed.
                    permissionMap = newMap;
                }
            }
            catch (Throwable t) {
                // Catching everything keeps the current map in place and stops the exception from
                // leaving run, so the scheduler keeps running the task.
                LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "run", "Encountered unexpected error running ACL update task.", t);
            }

            if (isLoggable) LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, "run", "Finished ACL update task.", permissionMap);
        }
    }
}
