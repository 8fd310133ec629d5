/*
 * Looks up user and group identifiers through ApplianceZoneResource. getUserId queries the "users"
 * table by username, asking for a case-insensitive match when a configured security flag is on. It
 * returns the id of the first row whose username equals the input ignoring case. getGroupIdsByUser
 * feeds that id into getGroupIdsByUserId, which collects the groupid of every "GroupsUsers" row
 * matching the id exactly.
 */
package com.ibm.ws.xsa.datastores.utils;

import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class UserUtils {

	static String CLASS_NAME = UserUtils.class.getName();
	static Logger log = Logger.getLogger(CLASS_NAME);
	
	public static Number getUserId(String username) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		// The query option is passed as the strings "true" or "false", not as a Boolean.
		params.put("ignoreCase", (isLdapEnabled() ? "true" : "false"));
		List<String> fields = new ArrayList<String>();
		fields.add("id");
		fields.add("username");
		List<Map<String, Object>> users =  ApplianceZoneResource.getResources("users", params, null, fields);
		if (users != null) {
			// The rows are checked again here, so only a username equal to the input ignoring case
			// yields an id; e.g. input "Admin" matches a row "admin".
			for (Map<String, Object> user : users) {
				String usernameResult = (String) user.get("username");
				if (usernameResult.equalsIgnoreCase(username)) {
					return (Number) user.get("id");
				}
			}
		}
		// Reached when the query returns null or no row matches.
		return null;
	}
	
	private static boolean isLdapEnabled() {
		// Reads the LDAP "enabled" entry under the default persistent zone
		String appliancePersistentZoneName = (String) GlobalContext.zget("/config/rainmaker/defaultPersistentZone");
		// Falls back to FALSE when the entry is absent.
		Object enabledLdap = GlobalContext.zget(appliancePersistentZoneName +"/rainmaker/security/enabled", Boolean.FALSE);
		boolean isEnabled = false;
		if (enabledLdap != null) {
			isEnabled = ((Boolean) enabledLdap).booleanValue();
		}
		return isEnabled;
	}
	
	public static List<Number> getGroupIdsByUser(String username) {
		// A null id from an unknown username is passed on unchanged.
		Number userId = getUserId(username);
		return getGroupIdsByUserId(userId);
	}

	@SuppressWarnings("unchecked")
	public static List<Number> getGroupIdsByUserId(Number userId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", userId);
		params.put("exactMatch", "true");
		List<Map<String, Object>> groupUsers =  ApplianceZoneResource.getResources("GroupsUsers", params, null, Collections.emptyList());
		// The result is an empty list, not null, when no rows come back.
		List<Number> groupIds = new ArrayList<Number>();
		if (groupUsers != null) {
			for (Map<String, Object> groupUser : groupUsers) {
				groupIds.add((Number) groupUser.get("groupid"));
			}
		}
		return groupIds;
	}
}
