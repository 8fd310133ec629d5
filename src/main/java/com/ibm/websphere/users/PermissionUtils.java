/*
 * Computes a user's permission IDs by merging the roles granted through their groups with the
 * roles assigned to them directly. With LDAP enabled, group membership comes from LdapGroupCache;
 * otherwise it comes from the internal Groups membership. Group 1, "Everyone", is added if it is
 * absent. hasPermission applies this to the user ID stored in the current session. An exception is
 * logged and whatever was collected before it is returned, so results can be partial.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.users.RainmakerLdapService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class PermissionUtils {
    private static final String CLASS_NAME = PermissionUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static boolean hasPermission(int permissionId) {
        final int userId = (Integer) GlobalContext.zget("/user/session#id");
        List<Integer> permissionIds = getPermissionIds(userId);
        return permissionIds.contains(permissionId);
    }

    public static List<Integer> getPermissionIds(int userId) {
        return getPermissionIds(userId, true);
    }

    /**
     * The returned list can hold duplicates when a permission comes both from a group and from a
     * direct role; contains() in hasPermission is unaffected.
     */
    public static List<Integer> getPermissionIds(int userId, boolean useExternalAuth) {
        // TODO cacheable
        List<Integer> permissionIds = new ArrayList<Integer>();

        try {

            // Passing false skips group permissions entirely, leaving only the user's direct
            // roles.
            if (useExternalAuth)
                permissionIds.addAll(getUserGroupPermissionIds(userId).keySet());

            permissionIds.addAll(Users.getUserRoles(userId));
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING) && (permissionIds != null)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getPermissionIds", "Error calling groovy methods: " + e);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getPermissionIds", "userId=" + userId + " permissionIds=" + permissionIds);
        }
        return permissionIds;
    }

    /**
     * Maps each permission ID to the set of group maps that grant it. For example, groups 1 and 7
     * both holding role 3 give {3=[group 1, group 7]}.
     */
    public static Map<Integer, Set<Map<String, Object>>> getUserGroupPermissionIds(int userId) {
        // TODO cacheable
        Map<Integer, Set<Map<String, Object>>> permissionMap = new HashMap<Integer, Set<Map<String, Object>>>();
        try {
            List<Integer> groupIds = new ArrayList<Integer>();
            boolean isLdapEnabled = RainmakerLdapService.isLdapEnabled();
            List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();

            if (isLdapEnabled) {
                /*-
                 * LDAP enabled... Get LDAP groups only
                 * (internal groups can be bypassed as long as everyone is included).
                 */
                groupIds.addAll(LdapGroupCache.getUserGroups(userId));
                // TODO Optimize the number of calls to the DB...
                for (Integer groupId : groupIds) {
                    groups.add(Groups.getGroup(groupId));
                }
            } else { // IMPORTANT: Internal group membership is used for authorization.
                groups.addAll(Groups.getUserGroups(userId));
                for (Map<String, Object> group : groups) {
                    groupIds.add((Integer) group.get("id"));
                }
            }

            // Group ID 1 is the "Everyone" group.
            if (!groupIds.contains(1)) {
                groups.add(Groups.getGroup(1));
            }

            for (Map<String, Object> group : groups) {
                for (Integer permissionId : Groups.getGroupRoles((Integer) group.get("id"))) {
                    Set<Map<String, Object>> permissionSet = permissionMap.get(permissionId);

                    // Sets are created lazily the first time a permission ID is seen.
                    if (permissionSet == null) {
                        permissionSet = new java.util.HashSet<Map<String, Object>>();
                        permissionMap.put(permissionId, permissionSet);
                    }
                    permissionSet.add(group);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING) && permissionMap != null) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getUserGroupPermissionIds", "Error calling groovy methods: " + e);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getUserGroupPermissionIds", "userId=" + userId + " permissionMap=" + permissionMap);
        }
        return permissionMap;
    }
}
