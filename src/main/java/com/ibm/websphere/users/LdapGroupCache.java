package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.users.RainmakerLdapContext;
import com.ibm.websphere.rainmaker.users.RainmakerLdapService;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.GroupImpl;
import zero.core.security.userservice.UserServiceException;

/**
 * LDAP groups cache.
 */
public class LdapGroupCache {
    /**
     * Shared by the nested classes, which log through this logger under their own class names.
     */
    private static final String CLASS_NAME = LdapGroupCache.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * The maximum duration in milliseconds since the last access of a cached entry for which the entry keeps being updated.
     */
    private static final long AUTHENTICATE_LIFETIME = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Interval between updates of group cache in minutes.
     */
    private static final long UPDATE_INTERVAL = 4;

    /**
     * Map of user IDs to {@link Entry} objects.
     */
    private static final Map<Integer, Entry> GROUP_MAP = new ConcurrentHashMap<Integer, Entry>();

    /**
     * Read once when the class loads, so a later change to this setting is not picked up by the
     * prefix check in queryLDAP.
     */
    private static final String GRID_USER_PREFIX = (String) GlobalContext.zget("/config/xsa/gridUserPrefix");

    /**
     * Java concurrency API scheduler for running various tasks.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    /**
     * The group list used when group principal resolution is skipped.<br>
     * The "Everyone" group is currently being used to make sure users are
     * still granted the default, bare minimum access.
     */
    private static final List<Integer> EVERYONE_GROUP_LIST;

    /**
     * PermissionUtils also treats group ID 1 as the Everyone group, so both places must keep the
     * same value.
     */
    private static final Integer EVERYONE_GROUP_ID = 1; // TODO: Put Everyone's id in the DB

    static {
        // The fallback list is unmodifiable because the same instance is returned to every caller
        // on every fallback path. The update task is scheduled next with no initial delay. Its
        // first run usually finds an empty map, so it does nothing unless LDAP is disabled.
        List<Integer> everyoneList = new ArrayList<Integer>();
        everyoneList.add(EVERYONE_GROUP_ID);
        EVERYONE_GROUP_LIST = Collections.unmodifiableList(everyoneList);

        // Set a scheduled task to update the group entries in the cache.
        SCHEDULER.scheduleAtFixedRate(new UpdateGroupsTask(), 0, UPDATE_INTERVAL, TimeUnit.MINUTES);
    }

    /**
     * Clear the groups cache. Recommended when roles are added/removed.
     */
    public static void clear() {
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "clear", "Clearing LDAP group cache.");
        }
        // Entries are rebuilt lazily, one user at a time, by later getUserGroups calls.
        GROUP_MAP.clear();
    }

    /**
     * Returns the user's LDAP domain groups.<br>
     * This method also calls the proper setter methods of the user's group principal cache objects.<br>
     * <p>
     * Note that the user's internal groups are not included with this method.
     * 
     * @param userId The user ID.
     * @return The list of the user's LDAP domain groups.
     */
    public static List<Integer> getUserGroups(int userId) {
        // User ID 1 never reaches LDAP or the cache and always gets only the Everyone group.
        if (userId == 1) {
            return EVERYONE_GROUP_LIST;
        }

        // A hit refreshes the access time, which keeps the background task refreshing this entry
        // for another day. The returned list is unmodifiable.
        Entry entry = GROUP_MAP.get(userId);
        if (entry != null) {
            // Set the principal cache object's access time.
            entry.setAccessed();
            return entry.groupIds;
        } else {
            // A miss queries LDAP synchronously. Only a successful lookup adds an entry.
            return queryLDAP(userId);
        }
    }

    /**
     * Queries LDAP for the user's group principals and returns the resulting list of group IDs.<br>
     * This method will create an {@link RainmakerLdapContext} internally and close it before returning.<br>
     * Also, the user cache will be updated with the group information if the user exists or the entry will be removed if the user does not
     * exist.<br>
     * <p>
     * Note that the returned list will contain one item - the ID of the "Everyone" group (currently 1) - if:
     * <ul>
     * <li>group principal resolution is disabled</li>
     * <li>the given user's username is null</li>
     * <li>the given user's username starts with the "grid user" prefix</li>
     * <li>any {@link NamingException} is thrown during the LDAP operations</li>
     * <li>any {@link UserServiceException} is thrown during the LDAP operations</li>
     * <li>an unexpected exception is thrown</li>
     * <li>the user was not found</li>
     * <li>the user's DN could not be obtained</li>
     * <li>the user's LDAP group subject could not be obtained</li>
     * <li>group principal parsing yielded no results</li>
     * </ul>
     *
     * @param userId The user ID.
     * @return The resulting list of group IDs.
     */
    private static List<Integer> queryLDAP(int userId) {
        return queryLDAP(userId, null);
    }

    /**
     * Queries LDAP for the user's group principals and returns the resulting list of group IDs.<br>
     * <p>
     * The LDAP context passed as an argument will be used if it is not null. Otherwise, an internal {@link RainmakerLdapContext} will be
     * created and closed. Also, the user cache will be updated with the group information if the user exists or the entry will be removed
     * if the user does not exist.<br>
     * <p>
     * Note that the returned list will contain one item - the ID of the "Everyone" group (currently 1) - if:
     * <ul>
     * <li>group principal resolution is disabled</li>
     * <li>the given user's username is null</li>
     * <li>the given user's username starts with the "grid user" prefix</li>
     * <li>any {@link NamingException} is thrown during the LDAP operations</li>
     * <li>any {@link UserServiceException} is thrown during the LDAP operations</li>
     * <li>an unexpected exception is thrown</li>
     * <li>the user was not found</li>
     * <li>the user's DN could not be obtained</li>
     * <li>the user's LDAP group subject could not be obtained</li>
     * <li>group principal parsing yielded no results</li>
     * </ul>
     *
     * @param userId The user ID.
     * @param ctx The {@link RainmakerLdapContext} to use for LDAP operations.
     * @return The resulting list of group IDs.
     */
    private static List<Integer> queryLDAP(int userId, RainmakerLdapContext ctx) {
        // The mere presence of this key disables resolution, whatever its value. Nothing is cached
        // in that case.
        if (GlobalContext.zcontains("/config/security/userservice/ldap#noGroupPrincipalResolution")) {
            return EVERYONE_GROUP_LIST;
        }

        NamingEnumeration<SearchResult> groupSubject = null;
        // A caller-supplied context is reused and left open. Only a context created here is closed
        // in the finally block.
        RainmakerLdapContext rainmakerLdapContext = ctx;
        if (rainmakerLdapContext == null) {
            rainmakerLdapContext = new RainmakerLdapContext();
        }
        try {
            Map<String, Object> user = Users.getUser(userId);
            String userName = null;
            if (user == null) {
                // Probably deleted...
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "queryLDAP",
                                    "User with user ID " + userId + " was not found. User may have been deleted.");
                }
                // Dropping the entry stops the update task from refreshing a user that no longer
                // exists.
                GROUP_MAP.remove(userId);
                return EVERYONE_GROUP_LIST;
            }
            userName = (String) user.get("username");
            // This check and the two below return the fallback without touching the cache, so any
            // existing entry for these users stays as it is.
            if (userName == null) {
                return EVERYONE_GROUP_LIST;
            }
            if (AdminCredential.ADMIN_IDENTITY.equals(userName)) {
                return EVERYONE_GROUP_LIST;
            }
            if (userName.startsWith(GRID_USER_PREFIX)) {
                return EVERYONE_GROUP_LIST;
            }

            String userDN = rainmakerLdapContext.getUserDn(userName);
            if (userDN == null) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "queryLDAP", "Unable to get user DN for user " + userName);
                }
                GROUP_MAP.remove(userId);
                return EVERYONE_GROUP_LIST;
            }

            groupSubject = rainmakerLdapContext.getGroupSubject(userDN);
            if (groupSubject == null) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "queryLDAP", "Unable to get group subject of user DN " + userDN);
                }
                GROUP_MAP.remove(userId);
                return EVERYONE_GROUP_LIST;
            }
        } catch (Exception e) {
            // Both expected and unexpected exceptions end the same way: the entry is dropped and
            // only Everyone is returned.
            if ((e instanceof NamingException) || (e instanceof UserServiceException)) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "queryLDAP", "Error accessing user's LDAP groups: " + e);
                }
            } else {
                // This is never expected.
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "queryLDAP", "Unexpected exception: " + e);
                }
            }
            GROUP_MAP.remove(userId);
            return EVERYONE_GROUP_LIST;
        } finally {
            // Closes only a context created in this call. The ctx == null test keeps a caller's
            // shared context open.
            if (rainmakerLdapContext.isOpen() && ctx == null) {
                try {
                    rainmakerLdapContext.close();
                } catch (NamingException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "queryLDAP", "Error closing LDAP context: " + e);
                    }
                }
            }
        }

        List<Integer> groupIds = new ArrayList<Integer>();
        NamingEnumeration<?> searchResultAttributes = null;
        Attributes attributes = null;
        Attribute attribute = null;
        Enumeration<?> allValues = null;
        GroupImpl groupPrincipal = null;
        Object attributeValue = null;

        try {
            // Every value of every attribute of every result is treated as a group name. Values
            // that match no known group are skipped.
            while (groupSubject.hasMore()) {
                SearchResult searchResult = groupSubject.next();
                attributes = searchResult.getAttributes();
                // TODO: Only get certain attributes?
                searchResultAttributes = attributes.getAll();
                while (searchResultAttributes.hasMore()) {
                    attribute = (Attribute) searchResultAttributes.nextElement();
                    allValues = attribute.getAll();
                    while (allValues.hasMoreElements()) {
                        attributeValue = allValues.nextElement();
                        groupPrincipal = new GroupImpl(attributeValue.toString());
                        Map<String, Object> group = Groups.getGroupByName(groupPrincipal.getName());
                        Integer groupId = (group == null) ? null : (Integer) group.get("id");
                        // Each group ID is kept once, even if several attribute values resolve to
                        // the same group.
                        if ((groupId != null) && !groupIds.contains(groupId)) {
                            // Group exists and was not yet added to groupIds...
                            groupIds.add(groupId);
                            if (logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "queryLDAP",
                                                "An attribute \"" + attributeValue.toString() + "\" was added to groups.");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            /*-
             * A SizeLimitExceededException may be caught which will result in
             * the loss of some of the user's LDAP groups, however as most of the
             * user's groups would still be available, it would be unwise to
             * disregard the entire list of groups and grant the bare minimum of
             * access (i.e. group ID 1).
             */
            final boolean partialResult = (e instanceof PartialResultException);
            // A PartialResultException is expected from some servers and is logged quietly. Other
            // errors are logged as severe.
            Level level = (partialResult) ? Level.FINEST : Level.SEVERE;
            if (logger.isLoggable(level)) {
                LogHelper.log(logger, level, CLASS_NAME, "queryLDAP", "Error parsing group principals: " + e);
            }
            // Anything resolved so far is kept on error. For example, a failure after groups 7 and
            // 9 were found caches [7, 9, 1]. Only a non-partial error with nothing resolved drops
            // the entry.
            if (!partialResult && groupIds.isEmpty()) {
                // Remove entry as the user groups are most likely incomplete...
                GROUP_MAP.remove(userId);
                return EVERYONE_GROUP_LIST;
            }
        }
        // Everyone is appended on every success path, so a cached list is never empty. A user with
        // no matching LDAP groups caches [1].
        groupIds.add(EVERYONE_GROUP_ID);

        // Update the user entry's groups or add a new one.
        Entry entry = GROUP_MAP.get(userId);
        // A new entry starts its access time now. An existing entry keeps its access time, so
        // refreshes by the update task never extend its lifetime. Only getUserGroups hits do.
        if (entry == null) {
            entry = new Entry(userId, groupIds);
        } else {
            entry.update(groupIds);
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "queryLDAP", "Caching the following groups for user ID " + userId + ": " + groupIds);
        }
        // The put also restores the entry if it was removed by another thread between the get
        // above and here.
        GROUP_MAP.put(userId, entry);
        return entry.groupIds;
    }

    /**
     * An entry of {@link LdapGroupCache#GROUP_MAP}
     */
    private static class Entry {
        private static final String CLASS_NAME = Entry.class.getCanonicalName();

        private List<Integer> groupIds;
        private final int userId;
        private long accessTime;

        /**
         * Copied into an unmodifiable list so that later changes to the caller's collection do not
         * show through.
         */
        Entry(int userId, Collection<Integer> groupIds) {
            this.accessTime = System.currentTimeMillis();
            this.userId = userId;
            this.groupIds = Collections.unmodifiableList(new ArrayList<Integer>(groupIds));
        }

        /**
         * Set the access time to now. This means new updates are allowed.
         */
        void setAccessed() {
            this.accessTime = System.currentTimeMillis();
        }

        /**
         * Wraps without copying, so the caller must not change the list afterwards. queryLDAP does
         * not touch it after this call.
         */
        void update(List<Integer> groupIds) {
            this.groupIds = Collections.unmodifiableList(groupIds);
        }

        /**
         * Allow the refresh if the last access was not more than {@link LdapGroupCache#AUTHENTICATE_LIFETIME} ms ago
         * 
         * @return whether the entry should still be updated
         */
        boolean shouldUpdate() {
            // Example: a last access 25 hours ago gives 90,000,000 ms, which exceeds the
            // 86,400,000 ms limit. The task then removes the entry instead of refreshing it.
            long inactivity = System.currentTimeMillis() - this.accessTime;
            boolean maxLifetimeReached = inactivity > AUTHENTICATE_LIFETIME;
            if (maxLifetimeReached && logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "shouldUpdate", "Cached entry for user ID " + this.userId
                                + " should no longer be updated (last access was " + inactivity + " ms ago).");
            }
            return !maxLifetimeReached;
        }
    }

    /**
     * Update the cached LDAP group lists.
     */
    private static class UpdateGroupsTask implements Runnable {
        private static final String CLASS_NAME = UpdateGroupsTask.class.getCanonicalName();

        @Override
        public void run() {
            boolean logFinest = logger.isLoggable(Level.FINE);
            if (logFinest) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "Running LDAP group update task.");
            }

            // While LDAP is disabled the cache is emptied on every run, so nothing stale is served
            // if LDAP is enabled again.
            if (!RainmakerLdapService.isLdapEnabled()) { // LDAP was disabled
                if (logFinest) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "LDAP is disabled - clearing cache.");
                }
                GROUP_MAP.clear();
            } else if (!GROUP_MAP.isEmpty()) {
                // One context serves every entry in this run and is closed once in the finally
                // block.
                RainmakerLdapContext ctx = new RainmakerLdapContext();
                try {
                    // ConcurrentHashMap iteration tolerates the puts and removes made by queryLDAP
                    // and by other threads during the loop.
                    for (Entry entry : GROUP_MAP.values()) {
                        if (entry.shouldUpdate()) {
                            try {
                                queryLDAP(entry.userId, ctx);
                            } catch (Throwable t) {
                                /*-
                                 * Protect the scheduled task from failing. The next task executions would
                                 * not be run if the current is thrown off by an uncaught exception.
                                 * Also, if the current task is still failing, running the next lines of
                                 * code may just cause even more problems.
                                 */
                                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run",
                                                "Encountered unexpected error running LDAP group update task for user " + entry.userId + ": " + t);
                            }
                        } else {
                            // A stale entry is dropped. The user's next getUserGroups call queries
                            // LDAP again.
                            GROUP_MAP.remove(entry.userId);
                        }
                    }
                } finally {
                    if (ctx.isOpen()) {
                        try {
                            ctx.close();
                        } catch (NamingException e) {
                            if (logger.isLoggable(Level.WARNING)) {
                                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "queryLDAP", "Error closing LDAP context: " + e);
                            }
                        }
                    }
                }
            }

            if (logFinest) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "Finished LDAP group update task.");
            }
        }
    }

}
