/*
 * Manages groups, group membership and group roles as records in three store tables accessed
 * through ApplianceZoneResource, auditing each change through AuditDataHelper. Group creation,
 * deletion and update also refresh LDAP state and fire events. Role lookups go through the shared
 * ROLES_MAP cache. getGroupRoles fills it on demand, addGroupRole and deleteGroupRole edit it in
 * place, and on an appliance UpdateRolesTask rebuilds it every four minutes. Most changes look the
 * group or user up again after writing, only to put readable names into the audit text.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rainmaker.users.RainmakerLdapService;
import com.ibm.ws.xsa.common.Utility;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.groovy.bindings.EventUtilsBindings;

public class Groups {
	
	private static final String CLASS_NAME = Groups.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Fires the 'group-created', 'group-updated' and 'group_deleted' events; listeners must use
     * these exact names, separators included.
     */
    private static final EventUtilsBindings EVENT_BINDINGS = new EventUtilsBindings();
    
    /**
     * These names serve both as record field names and as keys in search maps passed to the store.
     */
    public class GroupsKeys {
    	public static final String TABLE = "Groups";
    	
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
    }
    
    public static class GroupRolesKeys {
        public static final String TABLE = "GroupRoles";
        
        public static final String GROUP_ID = "groupid";
        public static final String ROLES_ID = "roleid";
    }
    
    public static class GroupsUsersKeys {
    	public static final String TABLE = "GroupsUsers";
    	
    	public static final String GROUP_ID = "groupid";
    	public static final String USER_ID = "userid";
    }
    
    /**
     * A single-thread pool, so refresh runs happen one after another and never in parallel.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);
    /**
     * Counted in minutes, matching the TimeUnit passed to scheduleAtFixedRate.
     */
    private static final long UPDATE_INTERVAL = 4;
    
    
    /**
     * Maps a group id to its role ids. The map is concurrent, but the lists are plain ArrayLists
     * that callers of getGroupRoles share and that addGroupRole and deleteGroupRole change in
     * place.
     */
    private static final Map<Integer, List<Integer>> ROLES_MAP = new ConcurrentHashMap<Integer, List<Integer>>();
    
    static {
        // Runs once when the class loads. The initial delay of 0 starts a refresh at once. Off an
        // appliance no refresh ever runs, and getGroupRoles caches empty lists.
        if (Utility.isAppliance()) {
            // appliance mode, start up background task that refreshes the cached group roles
            SCHEDULER.scheduleAtFixedRate(new UpdateRolesTask(), 0, UPDATE_INTERVAL, TimeUnit.MINUTES);
        }
    }
    
	/**
	 * Checks and then creates, so adding (1, 7) a second time returns at the membership check with
	 * no audit entry. Success is judged by a non-null createResource result; the group and user
	 * names fall back to "UNKNOWN" when their lookups return null.
	 */
	public static void addGroupMember(Integer groupId, Integer userId)
			throws Exception {
		// this check prevents duplicate memberships
		if (isUserInGroup(groupId, userId)) {
			return;
		} else {
			Map<String, Object> membership = new HashMap<String, Object>();
			membership.put(GroupsUsersKeys.GROUP_ID, groupId);
			membership.put(GroupsUsersKeys.USER_ID, userId);
			// Passes null for the id, where createGroup passes the caller's id.
			Map<String, Object> result = ApplianceZoneResource.createResource(
					GroupsUsersKeys.TABLE, membership, null,
					Collections.emptyList());
			
			String groupName = "UNKNOWN";
			Map<String, Object> group = getGroup(groupId);
			if (group != null) {
			    groupName = (String) group.get(GroupsKeys.NAME);
			}
			
			String userName = "UNKNOWN";
			Map<String, Object> user = Users.getUser(userId);
			if (user != null){
			    userName = (String) user.get("username");
			}
			
			if (result != null) {
			    AuditDataHelper.audit("Create", "Group",
                        "Added user " + userName +  " [id: " + userId + "] to group " + groupName + " (id=" + groupId + ")");
			} else {
                // the call did not succeed, auditing failure
                String errMsg = "Failed to add user " + userName + " [id: " + userId  
                        + "] to group " + groupName + " [id: " + groupId + "]";
                logger.warning(errMsg);
                AuditDataHelper.audit("Create", "Group", errMsg);
            }
		}
	}
	
	/**
	 * Creates the group with id 1, the id that the user-created handler passes to addGroupMember.
	 * Its name and description are message texts in the current user's language.
	 */
	public static void createEveryoneGroup() throws Exception {
		// creates the default Everyone group
        String _language = Users._getLanguage();
    	// A fresh map, because createGroup reads the name from it and hands it on to the store and
    	// the event.
    	Map<String, Object> groupMap = new HashMap<String, Object>();
    	groupMap.put(GroupsKeys.NAME,MessageUtils.message(_language, "RM02014"));
    	groupMap.put(GroupsKeys.DESCRIPTION,MessageUtils.message(_language, "RM02015"));
    	Groups.createGroup(groupMap, 1);
	}
	
	/**
	 * Steps run in order: LDAP name check, duplicate name check, insert, audit, LDAP filter
	 * refresh, then event. Either validation failure throws before anything is written.
	 */
	public static void createGroup(Map<String, Object> map, Integer id)
			throws Exception {
        // server-side validation of the group name
        String group = (String) map.get(GroupsKeys.NAME);
        
        String _language = Users._getLanguage();
        
        if (RainmakerLdapService.isLdapEnabled()) {
            if (!RainmakerLdapService.isValidGroup(group)) {
                throw new Exception(MessageUtils.message(_language, "RM02026"));
            }
            // Clears the LDAP group cache before the insert, and only when LDAP is enabled.
            LdapGroupCache.clear();
        }
        
        // Duplicate test uses getGroupByName, so under LDAP "Admins" and "admins" count as the
        // same name.
        if (Groups.getGroupByName(group) != null) {
            List<String> args = new ArrayList<String>();
            args.add(group);
            throw new Exception(MessageUtils.message(_language, "RM02021", args));
        }
		ApplianceZoneResource.createResource(GroupsKeys.TABLE, map, id,
				Collections.emptyList());
		
		// Reads the id from the caller's map after createResource, so the audit lookup finds the
		// group only if that map holds an id by then.
		Integer groupId = Users.castAsInteger(map.get(GroupsKeys.ID));
        Map<String, Object> groupMap = getGroup(groupId);
        if (groupMap != null) {
            AuditDataHelper.audit("Create", "Group", "Group " + groupMap.get(GroupsKeys.NAME) + " [id: " 
                        + groupMap.get(GroupsKeys.ID) + "] is added.", groupMap);
        } else {
            // the call did not succeed, auditing failure
            String errMsg = "Group " + map.get(GroupsKeys.NAME) + " [id: " 
                    + map.get(GroupsKeys.ID) + "] is added.";
            logger.warning(errMsg);
            AuditDataHelper.audit("Create", "Group", errMsg, groupMap);
        }
        
        // The LDAP group filter is recomputed after every create here and after every delete in
        // deleteGroup.
        RainmakerLdapService.updateGroupFilterPattern();
        
        Map<String, Map> eventContext = new HashMap<String, Map>();
        eventContext.put("group", map);
		// The event carries the caller's map, not the record read back from the store.
		EVENT_BINDINGS.fire("group-created", eventContext, false);
	}
	
	/**
	 * Reads the group before deleting it so the audit can still name it. The audit, filter
	 * refresh, cache clear and event all run whatever the delete returned.
	 */
	public static boolean deleteGroup(Integer groupId) throws Exception {
        Map<String, Object> groupMap = getGroup(groupId);
		boolean result = ApplianceZoneResource.deleteResource(GroupsKeys.TABLE, groupId.longValue());
        if (groupMap != null) {
            AuditDataHelper.audit("Delete", "Group", "Group " + groupMap.get(GroupsKeys.NAME) + " [id: " 
                        + groupId + "] is deleted.", groupMap);
        } else {
            // the group was not found, auditing with unknown name
            String errMsg = "Group UNKNOWN [id: " + groupId + "] is deleted.";
            logger.warning(errMsg);
            AuditDataHelper.audit("Delete", "Group", errMsg, groupMap);
        }
        
        RainmakerLdapService.updateGroupFilterPattern();
        // Cleared after every delete, whether or not LDAP is enabled, unlike createGroup.
        LdapGroupCache.clear();
        
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("id", groupId);
        EVENT_BINDINGS.fire("group_deleted", dataMap, false);
        
        return result;
	}
	
	/**
	 * Returns a single record by id; callers treat a null result as "not found".
	 */
	public static Map<String, Object> getGroup(Integer groupId) throws Exception {
		Map<String, Object> searchTerms = new HashMap<String, Object>();
		searchTerms.put(GroupsKeys.ID, groupId);
		return ApplianceZoneResource.getResource(GroupsKeys.TABLE, searchTerms,
				Collections.emptyList());
	}
	
    /**
     * A null restrictions map is how UpdateRolesTask asks for every group.
     */
    public static List<Map<String, Object>> getGroups(Map<String, Object> restrictionsMap) throws Exception {
        return ApplianceZoneResource.getResources(GroupsKeys.TABLE, restrictionsMap, null, Collections.emptyList());
    }
	
	/**
	 * The ignoreCase flag goes to the store as the string "true" or "false", and is true only when
	 * LDAP is enabled.
	 */
	public static Map<String, Object> getGroupByName(String groupname) throws Exception {
	    Map<String, Object> restrictions = new HashMap<String, Object>();
	    restrictions.put(GroupsKeys.NAME, groupname);
	    if (RainmakerLdapService.isLdapEnabled()) {
	        restrictions.put("ignoreCase", Boolean.TRUE.toString());
	    } else {
	        restrictions.put("ignoreCase", Boolean.FALSE.toString());
	    }
	    return ApplianceZoneResource.getResource(GroupsKeys.TABLE, restrictions, Collections.emptyList());
	}

	/**
	 * Makes one Users.getUser call per membership row, so three members cost four store reads. A
	 * user lookup that returns null adds a null entry.
	 */
	public static List<Map<String, Object>> getGroupMembers(Integer groupId)
			throws Exception {
		Map<String, Object> searchTerms = new HashMap<String, Object>();
		searchTerms.put(GroupsUsersKeys.GROUP_ID, groupId);
		List<Map<String, Object>> memberships = ApplianceZoneResource
				.getResources(GroupsUsersKeys.TABLE, searchTerms, null,
						Collections.emptyList());
		List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
		
		// A null result from the store yields an empty list, not null.
		if (memberships != null) {
		    for (Map<String, Object> membership : memberships) {
		        members.add(Users.getUser(Users
		                .castAsInteger(membership.get(GroupsUsersKeys.USER_ID))));
		    }
        }
		
		return members;
	}

	/**
	 * Mirrors getGroupMembers: one getGroup call per membership row, and a null store result gives
	 * an empty list.
	 */
	public static List<Map<String, Object>> getUserGroups(Integer userId)
			throws Exception {
		Map<String, Object> searchTerms = new HashMap<String, Object>();
		searchTerms.put(GroupsUsersKeys.USER_ID, userId);
		List<Map<String, Object>> memberships = ApplianceZoneResource
				.getResources(GroupsUsersKeys.TABLE, searchTerms, null,
						Collections.emptyList());
		List<Map<String, Object>> userGroups = new ArrayList<Map<String, Object>>();
		
		if (memberships != null) {
            for (Map<String, Object> membership : memberships) {
                userGroups.add(Groups.getGroup(Users.castAsInteger(membership.get(GroupsUsersKeys.GROUP_ID))));
            }
        }
		
		return userGroups;
	}

	/**
	 * A membership exists when one record matches both the group id and the user id.
	 */
	public static boolean isUserInGroup(Integer groupId, Integer userId) throws Exception {
	    Map<String, Object> membership = new HashMap<String, Object>();
        membership.put(Groups.GroupsUsersKeys.GROUP_ID, groupId);
        membership.put(Groups.GroupsUsersKeys.USER_ID, userId);
        Map<String, Object> result = ApplianceZoneResource.getResource(Groups.GroupsUsersKeys.TABLE, membership, 
                Collections.emptyList());
        if (result != null) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Returns whether the store reported the removal. Names are looked up after the delete, which
	 * removes only the membership row, so both records can still be found.
	 */
	public static boolean removeGroupMember(Integer groupId, Integer userId)
			throws Exception {
		Map<String, Object> membership = new HashMap<String, Object>();
		membership.put(GroupsUsersKeys.GROUP_ID, groupId);
		membership.put(GroupsUsersKeys.USER_ID, userId);
		// Deletes every row matching the pair, so repeated membership rows are all removed at
		// once.
		boolean result = ApplianceZoneResource.deleteAllResources(GroupsUsersKeys.TABLE, membership);
		
        String groupName = "UNKNOWN";
        Map<String, Object> group = getGroup(groupId);
        if (group != null) {
            groupName = (String) group.get(GroupsKeys.NAME);
        }
        
        String userName = "UNKNOWN";
        Map<String, Object> user = Users.getUser(userId);
        if (user != null){
            userName = (String) user.get("username");
        }
		
		if (result) {
            AuditDataHelper.audit("Delete", "Group",
                    "Removed user " + userName + " [id: " + userId + "] from group " + groupName +  " [id: " + groupId + "]");
		} else {
		    // the call did not succeed, auditing failure
            String errMsg = "Failed to remove user " + userName + " [id: " + userId  
                    + "] to group " + groupName + " [id: " + groupId + "]";
            logger.warning(errMsg);
            AuditDataHelper.audit("Delete", "Group", errMsg);
		}
		
        return result;
    }
	
	/**
	 * Returns the store's update result. The event and the audit happen regardless of it, and the
	 * audit uses the record read back after the update.
	 */
	public static boolean updateGroup(Map<String, Object> map) throws Exception {
		boolean result = ApplianceZoneResource.updateResource(GroupsKeys.TABLE, map,
				Collections.emptyList());
		
        // The event fires before the re-read, carrying the caller's map.
        Map<String, Map> eventContext = new HashMap<String, Map>();
        eventContext.put("group", map);
        EVENT_BINDINGS.fire("group-updated", eventContext, false);
		
        Map<String, Object> groupMap = getGroup(Users.castAsInteger(map.get(GroupsKeys.ID)));
        if (groupMap != null) {
            AuditDataHelper.audit("Update", "Group", "Group " + groupMap.get(GroupsKeys.NAME) + " [id: " 
                    + groupMap.get(GroupsKeys.ID) + "] is updated.", groupMap);
        } else {
            // the call did not succeed, auditing failure
            String errMsg = "Failed to update group " + map.get(GroupsKeys.NAME) + " [id: " 
                    + map.get(GroupsKeys.ID) + "]";
            logger.warning(errMsg);
            AuditDataHelper.audit("Update", "Group", errMsg, groupMap);
        }
		
		return result;
	}

	/**
	 * Read-through cache. On a miss on an appliance, rows (5,2) and (5,3) make group 5 map to [2,
	 * 3], which is stored and returned. The caller receives the cached list itself, not a copy.
	 */
	public static List<Integer> getGroupRoles(Integer groupId) throws Exception {
	    // A group present in the cache with an empty list counts as a hit and never reaches the
	    // store.
	    List<Integer> userRoles = ROLES_MAP.get(groupId);
	    if (userRoles == null) {
	        userRoles = new ArrayList<Integer>();
	        
	        if (Utility.isAppliance()) {
	        	// only active on appliances
	            Map<String, Object> restrictions = new HashMap<String, Object>();
	            restrictions.put(GroupRolesKeys.GROUP_ID, groupId);
	            List<Map<String, Object>> results = ApplianceZoneResource.getResources(GroupRolesKeys.TABLE, 
	                restrictions, null, Collections.emptyList());
	            
	            if (results != null) {
	                for (Map<String, Object> result : results) {
	                    userRoles.add(Users.castAsInteger(result.get(GroupRolesKeys.ROLES_ID)));
	                }
	            }
	        }
	        
	        // Empty lists are cached too, so a group without roles is queried at most once until
	        // the next refresh.
	        ROLES_MAP.put(groupId, userRoles);
	    }
        return userRoles;
    }

    /**
     * Does nothing off an appliance. On success it appends to the cached list, creating one if the
     * group has no entry yet.
     */
    public static void addGroupRole(Integer groupId, Integer roleId) throws Exception {
        
        if (Utility.isAppliance()) {
        	// only active on appliances
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(GroupRolesKeys.GROUP_ID, groupId);
            properties.put(GroupRolesKeys.ROLES_ID, roleId);
            Map<String, Object> result = ApplianceZoneResource.createResource(GroupRolesKeys.TABLE, 
                    properties, null, Collections.emptyList());
            
            // The group is read only for the audit text, after the insert has already been
            // attempted.
            String groupName =(String) getGroup(groupId).get(GroupsKeys.NAME);

            if (result != null) {
            	AuditDataHelper.audit("Create", "Group",
                        "Granted group " + groupName +  " [id: " + groupId + "] role " + Permissions.getStringValue(roleId), result);
                List<Integer> roles = ROLES_MAP.get(groupId);
                if (roles == null) {
                    roles = new ArrayList<Integer>();
                    ROLES_MAP.put(groupId, roles);
                }
                // Appends in place, so a list returned earlier by getGroupRoles sees the new role
                // as well.
                roles.add(roleId);
            } else {
            	// the call did not succeed, auditing failure
                String errMsg = "Failed to grant group " + groupName +  " [id: " + groupId  
                		+ "] role " + Permissions.getStringValue(roleId);
                logger.warning(errMsg);
                AuditDataHelper.audit("Create", "Group", errMsg);
            }
        }
    }

    /**
     * Removes every row matching the group and role pair. Off an appliance it returns true without
     * touching the store or the cache.
     */
    public static boolean deleteGroupRole(Integer groupId, Integer roleId) throws Exception {
        if (Utility.isAppliance()) {
        	// only active on appliances
            Map<String, Object> deleteMap = new HashMap<String, Object>();
            deleteMap.put(GroupRolesKeys.GROUP_ID, groupId);
            deleteMap.put(GroupRolesKeys.ROLES_ID, roleId);
            boolean result = ApplianceZoneResource.deleteAllResources(GroupRolesKeys.TABLE, deleteMap);
            
            String groupName =(String) getGroup(groupId).get(GroupsKeys.NAME);

            if (result) {
            	AuditDataHelper.audit("Delete", "Group",
                        "Removed role " + Permissions.getStringValue(roleId) + " from group " + groupName +  " [id: " + groupId + "]");
                List<Integer> roles = ROLES_MAP.get(groupId);
                if (roles != null) {
                    // Since roleId is an Integer, this calls remove(Object) and deletes by value:
                    // [2, 3] with roleId 3 becomes [2]. An int argument would remove by index
                    // instead.
                    roles.remove(roleId);
                }
            } else {
            	// the call did not succeed, auditing failure
                String errMsg = "Failed to remove role " + Permissions.getStringValue(roleId) + " from group " 
            		+ groupName + " [id: " + groupId + "]";
                logger.warning(errMsg);
                AuditDataHelper.audit("Delete", "Group", errMsg);
            }
            return result;
        }
        
        // Reached only off an appliance.
        return true;
    }

    /**
     * Rebuilds the whole role cache from the store into a separate map, then swaps it in. This
     * drops stale entries left by direct edits or by other servers writing the same tables.
     */
    private static class UpdateRolesTask implements Runnable {

        private static final String CLASS_NAME = UpdateRolesTask.class.getCanonicalName();
        
        @Override
        public void run() {
            // The level is checked once per run so that no log text is built when FINE is off.
            final boolean loggable = logger.isLoggable(Level.FINE);
            if (loggable) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "Running group roles update task.");
            }
            
            try {
                // An empty restrictions map fetches every GroupRoles row in one call.
                List<Map<String, Object>> results = ApplianceZoneResource.getResources(GroupRolesKeys.TABLE, 
                        Collections.<String, Object>emptyMap() , null, Collections.emptyList());
                
                if (loggable) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", 
                            "Found the following group roles: " + results);
                }
                
                // Built apart from ROLES_MAP so readers keep the old cache while rows are grouped.
                // Rows (1,3), (2,4), (2,5) give {1=[3], 2=[4,5]}.
                Map<Integer, List<Integer>> roleMap = new HashMap<Integer, List<Integer>>();
                
                if (results != null) {
                    for (Map<String, Object> result : results) {
                        Integer groupId = Users.castAsInteger(result.get(GroupRolesKeys.GROUP_ID));
                        Integer roleId = Users.castAsInteger(result.get(GroupRolesKeys.ROLES_ID));
                        List<Integer> roleList = roleMap.get(groupId);
                        if (roleList == null) {
                            roleList = new ArrayList<Integer>();
                            roleMap.put(groupId, roleList);
                        }
                        roleList.add(roleId);
                    }
                }
               
                // Now make sure all groups are represented in the role map.
                List<Map<String, Object>> groups = Groups.getGroups(null);
                // Each group without role rows gets an empty list, so getGroupRoles treats it as
                // cached instead of querying the store.
                if (groups != null) {
                    for (Map<String, Object> group : groups) {
                        Integer groupId = Users.castAsInteger(group.get(GroupsKeys.ID));
                        if (!roleMap.containsKey(groupId)) {
                            // mutable, since addGroupRole appends to cached lists
                            roleMap.put(groupId, new ArrayList<Integer>());
                        }
                    }
                }
                
                // Then just remove all the old information in one fell swoop.
                ROLES_MAP.clear();
                // And put in all the new information.
                ROLES_MAP.putAll(roleMap);
            } catch (Throwable t) {
                // An exception before the swap leaves the previous cache untouched until the next
                // scheduled run.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", 
                        "Encountered unexpected error running group roles update task.", t);
            }
            
            if (loggable) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "Finished group roles update task.");
            }
        }
    }
}
