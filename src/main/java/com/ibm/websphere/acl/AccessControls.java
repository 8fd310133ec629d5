/*
 * Reads, writes and evaluates rows of the AccessControls table, where each row gives one user or
 * group (isgroup 1) a numeric permission level on one resource row, named by table name and id.
 * Permission checks go through isAuthorized. It tries, in turn, admin status, the highest level
 * from getAccessControl (the user's own row plus every group it belongs to, through LDAP or local
 * groups), local group rows again, ownership, and finally a resource id of 0. Lookups read and
 * fill ACLRuntimeCache, so every create, update and delete first clears the cached entries of the
 * user or group it touches. Each write is audited with readable user, resource and level names,
 * and each failed write is also logged as a warning.
 */
package com.ibm.websphere.acl;

import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rainmaker.users.RainmakerLdapService;
import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.LdapGroupCache;
import com.ibm.websphere.users.PermissionUtils;
import com.ibm.websphere.users.Users;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Acl functions. AccessControls is not a resource.
 * @tag module.acl
 */
public class AccessControls {

	private static final String CLASS_NAME = AccessControls.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Constants for AccessControls table
	 * @tag module.acl
	 */
	public class AccessControlsKeys {
		/**
		 * Table and column names shared by every query below; isgroup holds 1 for group rows and 0
		 * for user rows, and permissions holds the level that the can* methods compare against 1,
		 * 2 or 4.
		 */
		public static final String TABLE = "AccessControls";
		public static final String RESOURCENAME = "resourcename";
		public static final String RESOURCEID = "resourceid";
		public static final String USERID = "userid";
		public static final String ISGROUP = "isgroup";
		public static final String PERMISSIONS = "permissions";
		public static final String OWNERID = "ownerid";
	}
	
	/**
	 * Splits a REST path into the target resource and its parent, taking parts[1] as the parent
	 * table and parts[2] as its id. An odd segment count means the path ends in an id, so the last
	 * two segments give name and id; an even count leaves the id at 0. Example:
	 * /resources/patterns/3/parts/7 gives name parts, id 7 and parent patterns/3, while
	 * /resources/templates gives name templates, id 0 and parent templates/0. Ids that are neither
	 * numbers nor current stay as strings, because the parse exception is swallowed.
	 */
	public static Map<String, Object> parseResourcePath(String path){
		// for sub resources like CAs last part is resource id, not name
		int idxOfAclPath = path.indexOf("/acl/");
		// Everything from /acl/ onward is dropped, so /resources/templates/5/acl/9 resolves to
		// templates 5.
		if (idxOfAclPath >= 0){
			path = path.substring(0, idxOfAclPath);
		}
		
		// Removing the leading slash keeps split from producing an empty first segment; a path
		// with fewer than two segments makes parts[1] throw ArrayIndexOutOfBoundsException.
		if (path.startsWith("/")) path = path.substring(1);
		String[] parts = path.split("/");
		int idx = parts.length;
		String resourceName = parts[idx-1];
		Object resourceId = 0;
		
		String parentResourceName = parts[1];
		Object pid = parts.length>2 ? parts[2]: 0;
		try {
			pid = _parseID((String) pid);
		} catch (Exception e){}
		
		if (idx%2!=0){
			resourceName = parts[idx-2];
			resourceId = parts[idx-1];
			try {
				resourceId = _parseID((String) resourceId);
			} catch (Exception e){}
		}
		
		Map parent = new HashMap();
		parent.put("name", parentResourceName);
		parent.put("id", pid);
		
		Map aclr = new HashMap();
		aclr.put("name", resourceName);
		aclr.put("id", resourceId);
		aclr.put("parent", parent);
		
		return aclr;
	}
	
	/**
	 * The literal current stands for the session user's id; anything else goes through
	 * Integer.valueOf, which throws NumberFormatException for non-numeric text.
	 */
	private static Integer _parseID(String id){
		return "current".equals(id) ? (Integer) GlobalContext.zget("/user/session#id"):Integer.valueOf(id);
	}
	
	/**
	 * @param levelStr
	 * @return the access level as an int, or null if not valid
	 */
	public static Integer parseAccessLevel(String levelStr){
		// Maps a level name to its number through PermissionsACL.METHODS, giving null for names
		// that map lacks.
		return PermissionsACL.METHODS.get(levelStr);
	}
	
	/**
	 * 
	 * @param resourceName
	 * @param newResourceId
	 * @param resourceOwnerId
	 * @return Returns true if the current (session) user can read
	 *         the specified resource (i.e. owns or is in an authorized group)
	 *         False otherwise
	 */
	public static boolean isUserReader(Object resourceName, Object newResourceId, Object resourceOwnerId) {
		boolean canRead = false;
		// The session id and resourceOwnerId must both be set, since unboxing either one as null
		// throws NullPointerException before any ACL lookup.
		int currentUserId = (Integer) GlobalContext.zget("/user/session#id");
		if (currentUserId == ((Integer) resourceOwnerId).intValue())  // owner is always assigned read permission
			canRead = true;
		else{
		    // Any exception from the lookup is treated as no read access instead of being passed
		    // on.
		    try{
		    	if (canRead(resourceName, newResourceId, currentUserId))
		    		canRead = true;
		    }catch (Exception e1){
		    	// ignore
		    }
		}
		return canRead;
	}
	
	/**
	 * @param resourceName
	 * @param newResourceId
	 * @param resourceOwnerId
	 * @return Returns true if the current (session) user can update
	 *         the specified resource (i.e. owns or is in an authorized group)
	 *         False otherwise
	 */
	public static boolean isUserWriter(Object resourceName, Object newResourceId, Object resourceOwnerId) {
		boolean canWrite = false;
		int currentUserId = (Integer) GlobalContext.zget("/user/session#id");
		if (currentUserId == ((Integer) resourceOwnerId).intValue())  // owner is always assigned admin permission
			canWrite = true;
		else{
		    try{
		    	// Either level 2 or level 4 qualifies; because isAuthorized compares with >=, a
		    	// row at level 4 passes both checks.
		    	if (canUpdate(resourceName, newResourceId, currentUserId) || canDelete(resourceName, newResourceId, currentUserId))
		    		canWrite = true;
		    }catch (Exception e1){
		    	// ignore
		    }
		}
		return canWrite;
	}
	
	/**
	 * The three can* wrappers differ only in the minimum level they pass to isAuthorized: 1 for
	 * read, 2 for update, 4 for delete.
	 */
	private static boolean canDelete(Object resourceName, Object resourceId, Integer userId) throws Exception{
		return isAuthorized(resourceName, resourceId, userId, 4);
	}
	
	private static boolean canRead(Object resourceName, Object resourceId, Integer userId) throws Exception{
		return isAuthorized(resourceName, resourceId, userId, 1);
	}
	
	public static boolean canUpdate(Object resourceName, Object resourceId, Integer userId) throws Exception{
		return isAuthorized(resourceName, resourceId, userId, 2);
	}
	
	
	public static Map<String, Object> createAccessControl(Object resourceName, Object resourceId, Integer userId, boolean isGroup, Integer permissions) throws Exception{

		return createAccessControl(resourceName, resourceId, userId, isGroup, permissions, true);
	}

	/**
	 * Creates an ACL entry for the specified resource
	 * @param resourceName			name of the resource table, e.g. templates
	 * @param resourceId			the resource id
	 * @param userId				the id of the user
	 * @param isGroup				whether the user of the ACL is a group
	 * @return						a map of the new AccessControls db row
	 */
	public static Map<String, Object> createAccessControl(Object resourceName, Object resourceId, Integer userId, boolean isGroup) throws Exception{

		// Passing null permissions makes the six-argument form fall back to level 4.
		return createAccessControl(resourceName, resourceId, userId, isGroup, null, true);

	}
	public static Map<String, Object> createAccessControl(Object resourceName, Object resourceId, Integer userId) throws Exception{

		// Creates a user entry (isGroup false) at the default level 4 and fails if any access
		// already exists.
		return createAccessControl(resourceName, resourceId, userId, false, null, true);

	}
	/**
	 * Creates an ACL entry for the specified resource
	 * @param resourceName			name of the resource table, e.g. templates
	 * @param resourceId			the resource id
	 * @param userId				the id of the user
	 * @param isGroup				whether the user of the ACL is a group
	 * @param permissions			the desired permission level.  If set to null, default to Admin.
	 * @param checkIfEntryExists	whether to fail if an entry already exists
	 * @return
	 * @throws Exception
	 */
	public static Map<String, Object> createAccessControl(Object resourceName, Object resourceId, Integer userId, boolean isGroup, Integer permissions, boolean checkIfEntryExists) throws Exception{
		// Dropping this principal's cached levels first keeps later getAccessControl calls from
		// serving the answer from before the insert.
		ACLRuntimeCache.clear(userId, isGroup);
		
		if (checkIfEntryExists){
			// useUserName false skips reading the cache. For a user the lookup also folds in the
			// user's group rows, so access held only through a group also blocks creation with
			// RM12005.
			if (getAccessControl(resourceName, resourceId, userId, isGroup, false).intValue() != 0){
				List eVars = new ArrayList();
				eVars.add(userId.toString());
				eVars.add(Boolean.toString(isGroup));
				throw new Exception(MessageUtils.message("RM12005", eVars));  // Cannot create ACL for user (ID <userID>) since ACL (of any kind) for it already exists.
			}
		}
		
		Integer perm = 4;  //default (admin)
		if (permissions != null)
			perm = permissions.intValue();
		
		Map<String, Object> mapToCreate = new HashMap<String, Object>();
		mapToCreate.put(AccessControlsKeys.RESOURCENAME, resourceName);
		mapToCreate.put(AccessControlsKeys.RESOURCEID, resourceId);
		mapToCreate.put(AccessControlsKeys.USERID, userId); // can be user id or group id
		// Booleans are stored as 1 or 0, matching the isgroup criteria used by every lookup.
		mapToCreate.put(AccessControlsKeys.ISGROUP, (isGroup ? 1 : 0));
		mapToCreate.put(AccessControlsKeys.PERMISSIONS, perm); // defaults to admin (i.e. full permissions)
		
		// Returns the created row or null. Both outcomes are audited, and a null result is also
		// logged and handed back to the caller instead of being thrown.
		Map<String,Object> rval = ApplianceZoneResource.createResource(AccessControlsKeys.TABLE, mapToCreate, null, Collections.<String>emptyList());
		
		if (rval != null)
			AuditDataHelper.audit("Create", AccessControlsKeys.TABLE, "Access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup) + " was initialized to " + getAccessLevel(perm), rval);
		else{
			String msg = "Failed to initialize access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup) + " to " + getAccessLevel(perm);
			logger.warning(msg);
			AuditDataHelper.audit("Create", AccessControlsKeys.TABLE, msg, rval);
		}
		
		return rval;
	}
	
	public static boolean deleteAccessControl(Object resourceName, Object resourceId, Integer userId) throws Exception { 
		return deleteAccessControl(resourceName, resourceId, userId, false);
	}
	
	/**
	 * Deletes the ACL for the specified resource and user (or group)
	 * @param resourceName			see createAccessControl
	 * @param resourceId
	 * @param userId
	 * @param isGroup				see createAccessControl
	 * @return						see ApplianceZoneResource.deleteAllResources
	 * @throws Exception
	 */
	public static boolean deleteAccessControl(Object resourceName, Object resourceId, Integer userId, boolean isGroup) throws Exception {
		// All four columns are used as criteria, so only this principal's rows on this one
		// resource are removed.
		ACLRuntimeCache.clear(userId, isGroup);
		
		Map<String, Object> mapToDelete = new HashMap<String, Object>();
		mapToDelete.put(AccessControlsKeys.RESOURCENAME, resourceName);
		mapToDelete.put(AccessControlsKeys.RESOURCEID, resourceId);
		mapToDelete.put(AccessControlsKeys.USERID, userId); //can be user id or group id
		mapToDelete.put(AccessControlsKeys.ISGROUP, (isGroup ? 1 : 0));
		
		boolean rval = ApplianceZoneResource.deleteAllResources(AccessControlsKeys.TABLE, mapToDelete);
		
		if (rval)
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, "Access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup) + " was removed");
		else {
			String msg = "Failed to remove access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup);
			logger.warning(msg);
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, msg);
		}
		
		return rval;
	}
	
	/**
	 * Deletes all ACL entries of the specified user
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static boolean deleteAccessControls(Integer id) throws Exception{
		return deleteAccessControls(id, false);
	}
	/**
	 * called when user/group is deleted
	 * @param id
	 * @param isGroup
	 * @return
	 * @throws Exception
	 */
	public static boolean deleteAccessControls(Integer id, boolean isGroup) throws Exception{
		// Only userid and isgroup are matched, so every row of this user or group across all
		// resources is deleted; isgroup keeps a user and a group with the same numeric id apart.
		ACLRuntimeCache.clear(id, isGroup);
		
		Map<String, Object> mapToDelete = new HashMap<String, Object>();
		mapToDelete.put(AccessControlsKeys.USERID, id);
		mapToDelete.put(AccessControlsKeys.ISGROUP, (isGroup ? 1 : 0));
		
		boolean rval = ApplianceZoneResource.deleteAllResources(AccessControlsKeys.TABLE, mapToDelete);
		
		if (rval)
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, "Access to all resources for " + getAuditUser(id, isGroup) + " was removed");
		else{
			String msg = "Failed to remove access to all resources for " + getAuditUser(id, isGroup);
			logger.warning(msg);
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, msg);
		}
		
		return rval;
	}
	
	/**
	 * Deletes all of the ACLs for a resource.  Called when a resource is deleted.
	 * 
	 * @param resourceName
	 * @param resourceId
	 * @return
	 * @throws Exception 
	 */
	public static boolean deleteAllAccessControls(Object resourceName, Object resourceId) throws Exception {
		// The whole cache is cleared because any user or group may hold a cached level for this
		// resource.
		ACLRuntimeCache.clear();
		
		Map<String, Object> mapToDelete = new HashMap<String, Object>();
		mapToDelete.put(AccessControlsKeys.RESOURCENAME, resourceName);
		mapToDelete.put(AccessControlsKeys.RESOURCEID, resourceId);
		
		boolean rval = ApplianceZoneResource.deleteAllResources(AccessControlsKeys.TABLE, mapToDelete);
		
		if (rval)
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, "Access to all resources was removed for all groups and users");
		else {
			String msg = "Failed to remove access to all resources for all groups and users";
			logger.warning(msg);
			AuditDataHelper.audit("Delete", AccessControlsKeys.TABLE, msg);
		}
		
		return rval;
	}

	/**
	 * Gets the constant integer value of the ACL permission
	 * @param resourceName	see createAccessControl
	 * @param resourceId
	 * @param userId
	 * @return 0 if userId is neither owner nor in authorized group.
	 * @throws Exception
	 */
	public static Integer getAccessControl(Object resourceName, Object resourceId, Integer userId) throws Exception{
		return getAccessControl(resourceName, resourceId, userId, false, true);
	}
	
	public static Integer getAccessControl(Object resourceName, Object resourceId, Integer id, boolean isGroup) throws Exception{
		return getAccessControl(resourceName, resourceId, id, isGroup, true);
	}

	public static Integer getAccessControl(Object resourceName, Object resourceId, Integer userId, boolean isGroup, boolean useUserName) throws Exception{
		
		logger.fine("getAccessControl "+"/"+resourceName+"/"+resourceId+" and user "+userId+"... "+"group "+isGroup);
		

		// Group lookups go straight to the table with no caching; the user path below combines the
		// direct row with every group row and keeps the maximum.
		if (isGroup){
			return _getAccessControlByGroup(resourceName, resourceId, userId);
		}
		else { // user is either owner or permission is determined by ACL
			
		    Integer userLevel = null;
		    
		    // When useUserName is false the cache is not read, but levels found below are still
		    // written into it.
		    if(useUserName){
		    	//Check the runtime cache first (only for user-based lookups)
		    	int cachelevel = ACLRuntimeCache.getPermission(userId, false, resourceName, resourceId);
		    	logger.fine("Cached ACLRuntimeCache permission for user "+userId+" is "+cachelevel);
		    	// -1 from the cache means no entry; any other value, including 0, is a hit.
		    	if(cachelevel != -1){
		    		userLevel = cachelevel;
		    	}
		    }
		    
		    //If it wasn't in the cache, do the lookup
		    if(userLevel == null){
				Map<String, Object> searchCriteria = new HashMap<String, Object>();
				searchCriteria.put(AccessControlsKeys.RESOURCENAME, resourceName);
				searchCriteria.put(AccessControlsKeys.RESOURCEID, resourceId);
				searchCriteria.put(AccessControlsKeys.USERID, userId);
				searchCriteria.put(AccessControlsKeys.ISGROUP, (isGroup ? 1 : 0));
				
                logger.fine("Looking for ACL for "+"/"+resourceName+"/"+resourceId+" and user "+userId+"...");
				
                // A missing row yields null, which is not cached, so the next call queries the
                // table again.
                userLevel = Users.castAsInteger(ApplianceZoneResource.getResourceField(AccessControlsKeys.TABLE, searchCriteria, AccessControlsKeys.PERMISSIONS, Number.class));
                logger.fine("User-based ACL lookup result is: "+userLevel+".");
                //Now that the user-based ACL has been looked up, store it in the runtime cache (only store it if it's a user-based lookup)
				if(userLevel != null){
					ACLRuntimeCache.setPermission(userId, false, resourceName, resourceId, userLevel);
				}
		    }
			
			// Group membership comes from LdapGroupCache when LDAP is on and from the local Groups
			// table otherwise; both branches keep the highest level across the user and all of the
			// user's groups.
			if(RainmakerLdapService.isLdapEnabled()){
				logger.fine("LdapGroupCache.getUserGroups("+userId+")");
				List<Integer> ldapGroups = (List<Integer>) (List) LdapGroupCache.getUserGroups(userId);
				for(Integer curGroupID : ldapGroups){
					Integer groupLevel = null;
					if(useUserName){
						//Check the runtime cache first
				    	int cachelevel = ACLRuntimeCache.getPermission(curGroupID, true, resourceName, resourceId);
				    	logger.fine("Cached ACLRuntimeCache permission for group "+curGroupID+" is "+cachelevel);
				    	if(cachelevel != -1){
				    		groupLevel = cachelevel;
				    	}
					}
					if(groupLevel == null){
						logger.fine("_getAccessControlByGroup( "+resourceName+", "+resourceId+", "+curGroupID+")");
						// _getAccessControlByGroup returns 0 rather than null when no row exists,
						// so a group without access is cached as 0 and still makes userLevel
						// non-null.
						groupLevel = _getAccessControlByGroup(resourceName, resourceId, curGroupID);
						//Store the ACL in the runtime cache
						ACLRuntimeCache.setPermission(curGroupID, true, resourceName, resourceId, groupLevel);
					}
					
					// Example: a direct row of 1 and groups at 2 and 0 give 2.
					if(userLevel == null || groupLevel > userLevel){
						userLevel = groupLevel;
					}
				}
				logger.fine("LDAP group-based ACL lookup result is: "+userLevel);
			}
			else{
				logger.fine("getUserGroups("+userId+")");
				List<Map> userGroups = (List<Map>) (List) Groups.getUserGroups(userId);
				for (Map<?, ?> userGroup : userGroups){
					// Null group maps are skipped; each group's id is read from its map's id
					// field.
					if(userGroup != null){
						Integer curGroupID = (Integer) Users.castAsInteger(userGroup.get("id")); 
						Integer groupLevel = null;
						if(useUserName){
							//Check the runtime cache first
					    	int cachelevel = ACLRuntimeCache.getPermission(curGroupID, true, resourceName, resourceId);
					    	logger.fine("Cached ACLRuntimeCache permission for group "+curGroupID+" is "+cachelevel);
					    	if(cachelevel != -1){
					    		groupLevel = cachelevel;
					    	}
						}
						if(groupLevel == null){
							logger.fine("_getAccessControlByGroup( "+resourceName+", "+resourceId+", "+curGroupID+" )");
							groupLevel = _getAccessControlByGroup(resourceName, resourceId, curGroupID);
							//Store the ACL in the runtime cache
							ACLRuntimeCache.setPermission(curGroupID, true, resourceName, resourceId, groupLevel);
						}
						
						if(userLevel == null || groupLevel > userLevel){
							userLevel = groupLevel;
						}
					}
				}
				logger.fine("Group-based ACL lookup result is: "+userLevel+".");
			}

			// No user row and no groups gives 0, which the callers treat as no access.
			int result = (userLevel != null ? userLevel : 0);
			logger.fine("getAccessControl() result is: "+result+".");
			return result;
		}

	}
	
	/**
	 * Reads the permissions of this group's row on this resource, or 0 when there is none; no
	 * cache is read or filled here.
	 */
	private static Integer _getAccessControlByGroup(Object resourceName, Object resourceId, Integer groupID) throws Exception{
		Map<String, Object> searchCriteria = new HashMap<String, Object>();
		searchCriteria.put(AccessControlsKeys.RESOURCENAME, resourceName);
		searchCriteria.put(AccessControlsKeys.RESOURCEID, resourceId);
		searchCriteria.put(AccessControlsKeys.USERID, groupID);
		searchCriteria.put(AccessControlsKeys.ISGROUP, 1);
		Integer groupLevel = Users.castAsInteger(ApplianceZoneResource.getResourceField(AccessControlsKeys.TABLE, searchCriteria, AccessControlsKeys.PERMISSIONS, Number.class));
		return groupLevel != null ? groupLevel.intValue() : 0;
	}

	/**
	 * Get the full ACL db rows for the specified resource.
	 * @param resourceName
	 * @param resourceId
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, Object>> getAccessControlList(Object resourceName, Object resourceId) throws Exception{
		// Matches only resourcename and resourceid, so both user and group rows come back as
		// stored.
		Map<String, Object> searchCriteria = new HashMap<String, Object>();
		searchCriteria.put(AccessControlsKeys.RESOURCENAME, resourceName);
		searchCriteria.put(AccessControlsKeys.RESOURCEID, resourceId);
		
		return ApplianceZoneResource.getResources(AccessControlsKeys.TABLE, searchCriteria, null, Collections.<String>emptyList());
	}
	
	
	/**
	 * System users should not be shown in ACL panel.
	 * 
	 * @param resourceTable Name of the resource table (e.g. templates)
	 * @param resourceId
	 * @return
	 * @throws Exception 
	 */
	public static List<Map<String, Object>> getAccessControlListNoSystemUsers(Object resourceTable, Object resourceId) throws Exception{
		List<Map<String, Object>> acls = getAccessControlList(resourceTable, resourceId);
		
		// remove system users from acl list
		Map<String, Object> serachUserCriteria = new HashMap<String, Object>();
		
		// Collects the ids of all users flagged systemuser so that their rows can be filtered out
		// of the list.
		serachUserCriteria.put("systemuser", true);
		List<Map> users = (List<Map>) (List) Users.getUsers(serachUserCriteria);
		List<Integer> usersIds = new ArrayList<Integer>();
		for (Map m : users)
		{
			usersIds.add(Users.castAsInteger(m.get("id")));
		}
		List<Map<String, Object>> aclsToShow = new ArrayList<Map<String, Object>>();
		
		if (acls != null)
		{
			for (Map<String, Object> aclM : acls)
			{
				// Group rows are always kept; user rows are dropped when their userid is among the
				// system user ids. contains uses equals, so a row's userid must have the same
				// boxed type as the collected Integer ids.
				if (Users.castAsInteger(aclM.get("isgroup")).intValue() == 1)
				{
					aclsToShow.add(aclM);
				}
				else
				{
					if (!usersIds.contains(aclM.get("userid")))
					{
						aclsToShow.add(aclM);
					}
				}
			}
		}
		
		return aclsToShow;
	}

	/**
	 * @param level
	 * @return the NLS key of the access level, or null if the level is unknown
	 */
	public static String getAccessLevelKey(Integer level){
		// Looks the key up in PermissionsACL.NLS_KEYS, giving null for a level it doesn't map.
		return PermissionsACL.NLS_KEYS.get(level);
	}
	
	
	/**
	 * @param accessLevel
	 * @return the translated, upper case name of the access level
	 */
	private static String getAccessLevel(Integer accessLevel)
	{
		try {
			// Used only for audit text: an unmapped level prints UNKNOWN, and an IOException while
			// loading messages yields null, which string concatenation prints as null.
			String levelKey = getAccessLevelKey(accessLevel);
			if (levelKey == null) return "UNKNOWN";
			
			return MessageUtils.message(_getLanguage(), levelKey).toUpperCase();
			
		} catch (IOException e) {
			return null;
		}
	}
	
	
	/**
	 * @return the language from the current runtime context or the language of the local JVM
	 */
	static String _getLanguage() {
		// The session's /user/lang is used when set; otherwise the language is derived from the
		// JVM default locale.
		String lang = (String) GlobalContext.zget("/user/lang");
		return lang != null ? lang : MessageUtils.getLanguageFromLocale(Locale.getDefault());
	}
	
	public static List<Map<String, Object>> getResourcesByUserACL(String resourceType, Map<String, Object> searchCriteria, Integer currentUserId) throws Exception {
		logger.fine("getResourcesByUserACL( "+resourceType+", "+searchCriteria+", "+currentUserId+" )");
		// Collects ACL rows holding only resourceid, then loads the matching resources of
		// resourceType. Admins get every ACL row for the type whatever its user, so a resource
		// with no ACL row at all is still left out; other users get their own user rows plus the
		// rows of their groups.
		boolean isAdminUser = isAdmin(currentUserId);
		List<Map<String, Object>> userResources;
		
		//If the user is an admin, they have access to view all of the resources.
		if (isAdminUser)
		{
			Map<String, Object> resourcesCriteria = new HashMap<String, Object>();
			resourcesCriteria.put(AccessControlsKeys.RESOURCENAME, resourceType);
			
			List<String> includeFields = new ArrayList<String>();
			includeFields.add(AccessControlsKeys.RESOURCEID);
			
			userResources = ApplianceZoneResource.getResources(AccessControlsKeys.TABLE, resourcesCriteria, null, includeFields);
		}
		else
		{
			Map<String, Object> userCriteria = new HashMap<String, Object>();
			userCriteria.put(AccessControlsKeys.RESOURCENAME, resourceType);
			userCriteria.put(AccessControlsKeys.USERID, currentUserId);
			userCriteria.put(AccessControlsKeys.ISGROUP, 0);
	
			List<String> includeFields = new ArrayList<String>();
			includeFields.add(AccessControlsKeys.RESOURCEID);

			userResources = ApplianceZoneResource.getResources(AccessControlsKeys.TABLE, userCriteria, null, includeFields);
		}
		logger.fine("getResourcesByUserACL() - resourceIDs="+userResources);
		
		List<Map> groups = null;
		
		//Get the user's groups (including group by groupid from LDAP if it's enabled)
		if(RainmakerLdapService.isLdapEnabled()){
			groups = new ArrayList<Map>();
			List<Integer> userGroupsByID = (List<Integer>) (List) LdapGroupCache.getUserGroups(currentUserId);
			for(Integer groupID : userGroupsByID){
				groups.add(Groups.getGroup(groupID));
			}
		}
		else{
			groups = (List<Map>) (List) Groups.getUserGroups(currentUserId);
		}
		
		logger.fine("getResourcesByUserACL() - groups="+groups);
		
		if (groups != null && !groups.isEmpty())
		{
			Map<String, Object> groupCriteria = new HashMap<String, Object>();
			groupCriteria.put(AccessControlsKeys.RESOURCENAME, resourceType);
			// The list of group ids is passed as the userid criterion, so one query covers all
			// groups.
			groupCriteria.put(AccessControlsKeys.USERID, getKeyValues("id", (List) groups));
			groupCriteria.put(AccessControlsKeys.ISGROUP, 1);
			
			List<String> includeFields = new ArrayList<String>();
			includeFields.add(AccessControlsKeys.RESOURCEID);

			userResources.addAll(ApplianceZoneResource.getResources(AccessControlsKeys.TABLE, groupCriteria, null, includeFields));
			logger.fine("getResourcesByUserACL() - after adding groups, resourceIDs="+userResources);
		}

		// With no ACL rows the resource table is not queried, and an empty list is returned.
		if (userResources.isEmpty()) return new ArrayList<Map<String, Object>>();

		// The caller's searchCriteria map is changed here: its id entry is set to the collected
		// resource ids. The ids may repeat when a user row and a group row point at the same
		// resource.
		searchCriteria.put("id", getKeyValues(AccessControlsKeys.RESOURCEID, userResources));
		List<Map<String, Object>> resources = ApplianceZoneResource.getResources(resourceType, searchCriteria, null, Collections.<String>emptyList());
		
		
		
		return resources;
	}
	
	private static List<Object> getKeyValues(String keyName, List<Map<String, Object>> listOfMaps) {
		// A null list gives an empty result; maps lacking the key, or holding null for it, add
		// nothing.
		List<Object> rval = new ArrayList<Object>();
		if (listOfMaps != null) {
			for (Map<String, Object> map : listOfMaps) {
				Object value = map.get(keyName);
				if (value != null) rval.add(value);
			}
		}
		return rval;
	}


	public static boolean isAdmin(Integer id) throws Exception{
		// The cache answers -1 for unknown, 1 for admin and anything else for non-admin; a miss is
		// resolved by isAdminLookup and the result stored.
		int check = ACLRuntimeCache.isAdmin(id, false);
		if(check != -1){
			return check==1;
		}
		
		boolean isAdmin = isAdminLookup(id);
		
		ACLRuntimeCache.setAdmin(id, false, isAdmin);
		return isAdmin;
	}

	static boolean isAdminLookup(Integer id) {
		// A user is admin when permission id 2 is among the user's permission ids from
		// PermissionUtils.
		return PermissionUtils.getPermissionIds(id).contains(2);
	}

	public static boolean isAuthorized(Object resourceName, Object resourceId,
			Integer userId, Integer level) throws Exception{
		
		// The checks run in order and stop at the first true one: admin, the highest user or group
		// level through getAccessControl, local group rows, ownership when resourceId is a map,
		// and a numeric resource id of 0. Example: asking for level 2 with a user row of 1 and a
		// group row of 4 succeeds at the second check, since 4 >= 2.
		return (isAdmin(userId) || 
				getAccessControl(resourceName, resourceId, userId).intValue() >= level.intValue() ||
				_isAuthorizedByGroup(resourceName, resourceId, userId, level) ||
				isOwner(resourceId, userId) ||
				checkResource(resourceId));
	}
	
	private static boolean isOwner(Object resourceId, Integer userId){
		// Ownership is checked only when a resource row map is passed in place of an id;
		// Objects.equals counts a missing ownerid as a match only when userId is also null.
		if (resourceId instanceof Map<?,?>)
			return Objects.equals((Integer) ((Map<?, ?>)resourceId).get("ownerid"), userId);
		else
			return false; 
	}
	private static boolean checkResource(Object resourceId){
		if ((resourceId instanceof Number)){
			// Any Number equal to 0, such as the default id that parseResourcePath gives a
			// collection path, grants access and logs a warning.
			if (((Number)resourceId).intValue()==0){
				logger.warning ("AccessControls.isAuthorized resource is 0, allow listing");
				return true;
			}
		}
		return false;
	}
	
	private static boolean _isAuthorizedByGroup(Object resourceName, Object resourceId,
			Integer userId, Integer level) throws Exception{
		// Always uses the local Groups table, even when LDAP is enabled, and returns true at the
		// first group whose level reaches the requested one.
		List<Map> userGroups = (List<Map>) (List) Groups.getUserGroups(userId);
		Iterator<Map> iter = userGroups.iterator();
		
		while (iter.hasNext()){
			Map<?, ?> userGroup = iter.next();
			Integer groupId = (Integer)Users.castAsInteger(userGroup.get("id"));
			
			if (_getAccessControlByGroup(resourceName, resourceId,groupId) >= level)
				return true;	
		}
		return false;
	}
	
	public static boolean updateAccessControl(Object resourceName, Object resourceId,
			Integer userId, boolean isGroup, Integer permissions) throws Exception{
		// The cache is cleared before the row is read, so a changed level is never served from
		// stale entries.
		ACLRuntimeCache.clear(userId, isGroup);
		
		Map<String, Object> mapToGet = new HashMap<String, Object>();
		mapToGet.put(AccessControlsKeys.RESOURCENAME, resourceName);
		mapToGet.put(AccessControlsKeys.RESOURCEID, resourceId);
		mapToGet.put(AccessControlsKeys.USERID, userId); // can be user id or group id
		mapToGet.put(AccessControlsKeys.ISGROUP, (isGroup ? 1 : 0));
		
		// The stored row is fetched and only its permissions field replaced, so the other columns
		// keep their values in the update; a missing row returns false without auditing.
		Map<String, Object> oldRval = ApplianceZoneResource.getResource(AccessControlsKeys.TABLE, mapToGet, Collections.<String>emptyList());
		if (oldRval == null)
			return false; // fail to find the db row
		
		oldRval.put(AccessControlsKeys.PERMISSIONS, permissions);
		boolean newRval = ApplianceZoneResource.updateResource(AccessControlsKeys.TABLE, oldRval, Collections.<String>emptyList());
		if (newRval)
			AuditDataHelper.audit("Update", AccessControlsKeys.TABLE, "Access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup) + " was updated to " + getAccessLevel(permissions));
		else{
			String msg = "Failed to update access to resource " + getAuditResource(resourceName, resourceId) + " for " + getAuditUser(userId, isGroup) + " to " + getAccessLevel(permissions);
			logger.warning(msg);
			AuditDataHelper.audit("Update", AccessControlsKeys.TABLE, msg);
		}
		
		return newRval;
	}
	
	public static Integer getResourceOwnerId(String resourceType, Object resourceId) throws Exception{
		// take the property value if it's pre-set
		Number ownerId = (Number)getResourceField2(resourceType, resourceId, AccessControlsKeys.OWNERID, Integer.TYPE);
		return ownerId == null? null : ownerId.intValue();
	}
	
	private static Object getResourceField2(String resourceType, Object resourceId,
			String fieldName, Class<?> fieldClass) throws Exception{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("id", resourceId);
		return ApplianceZoneResource.getResourceField(resourceType, args, fieldName, fieldClass);
	}
	
	/**
	 * Builds a readable label for audit text. Any lookup failure, or a user or group that isn't
	 * found, leaves the label null, so building it never makes the audit throw.
	 */
	private static String getAuditUser(Integer userId, boolean isGroup){
		String user = null;
		if (isGroup) {
			try {
				Map group = Groups.getGroup(userId);
				if (group != null) user = "group " + (String) group.get("name") + " [id: " + group.get("id") + "]";
			} catch (Exception e) {
				//ignoring
			}
		} else {
			try {
				Map u = Users.getUser(userId);
				if (u != null) user = "user " + (String) Users.getUser(userId).get("username") + " [id: " + u.get("id") + "]";
			} catch (Exception e) {
				//ignoring
			}
		}
		return user;
	}
	
	private static String getAuditResource(Object resourceName, Object resourceId) {
		// Formats name:id and adds the row's name in parentheses when a row with that id exists in
		// the resourceName table, e.g. templates:5 (MyTemplate).
		Map criteria = new HashMap();
		criteria.put("id", resourceId);
		
		Map resource = ApplianceZoneResource.getResource(resourceName.toString(), criteria, (List<String>) null);
		String result = resourceName + ":" + resourceId;
		if (resource != null) result = result + " (" + resource.get("name") + ")";
		return result;
	}

}
