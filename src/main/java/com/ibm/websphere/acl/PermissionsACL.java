/*
 * Maps HTTP methods to the access level each needs, and each level to the message key that names
 * it, both filled once when the class loads.
 */
package com.ibm.websphere.acl;

import com.ibm.ws.xsa.security.Permissions;

import java.util.HashMap;
import java.util.Map;

/**
 * Access levels of the access control lists: the level an HTTP method needs (GET read, PUT
 * update, POST create, DELETE delete) and the message key naming each level.
 */
public class PermissionsACL {

	/**
	 * Only GET, PUT, POST and DELETE have entries; for any other method a lookup returns null.
	 */
	public static final Map<String, Integer> METHODS = new HashMap<String, Integer>();
	/**
	 * Covers NONE and ADMIN as well, which no HTTP method maps to.
	 */
	public static final Map<Integer, String> NLS_KEYS = new HashMap<Integer, String>();

	static {
		METHODS.put("GET", Permissions.READ);
		METHODS.put("PUT", Permissions.UPDATE);
		METHODS.put("POST", Permissions.CREATE);
		METHODS.put("DELETE", Permissions.DELETE);

		NLS_KEYS.put(Permissions.NONE, "acl.level.none");
		NLS_KEYS.put(Permissions.READ, "acl.level.read");
		NLS_KEYS.put(Permissions.UPDATE, "acl.level.update");
		NLS_KEYS.put(Permissions.CREATE, "acl.level.create");
		NLS_KEYS.put(Permissions.DELETE, "acl.level.delete");
		NLS_KEYS.put(Permissions.ADMIN, "acl.level.admin");
	}
}
