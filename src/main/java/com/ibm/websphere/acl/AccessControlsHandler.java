/*
 * Serves the access control list of one resource. Each handler first checks that the caller may
 * reach the resource the path names, and renders 403 when it may not. It then reads or adds
 * entries through AccessControls and renders the result as JSON.
 */
package com.ibm.websphere.acl;

import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.websphere.users.Users;

import java.io.InputStream;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.json.Json;

/**
 * The access control list of a resource, /resources/{collection}/{id}/acl: list its entries, and
 * grant a user or group a level (POST {"userid": id, "isgroup": false, "permissions": level}).
 * The caller needs the matching access to the resource itself.
 */
public class AccessControlsHandler {

	/**
	 * Judges the resource and not the acl path: "/resources/c/7/acl" is cut at its last "/acl",
	 * and RESTUtils.authorized checks "/resources/c/7".
	 */
	private static boolean authorized() {
		String path = (String) GlobalContext.zget("/request/path");
		return RESTUtils.authorized(path.substring(0, path.lastIndexOf("/acl")));
	}

	/**
	 * Numeric ids become Integer and all others stay String, so "42" gives 42 and "a1" gives "a1".
	 */
	private static Object resourceId() {
		String id = (String) GlobalContext.zget("/request/params/resourceId");
		try {
			return Integer.valueOf(id);
		} catch (NumberFormatException e) {
			return id;
		}
	}

	public void onList() throws Exception {
		if (!authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}
		render(200, AccessControls.getAccessControlList(GlobalContext.zget("/request/params/collection"), resourceId()));
	}

	public void onCreate() throws Exception {
		if (!authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}
		Map acl = (Map) Json.decode((InputStream) GlobalContext.zget("/request/input"));
		// Only a JSON true makes the entry a group's; a missing isgroup, or the string "true",
		// gives false.
		Map<String, Object> created = AccessControls.createAccessControl(GlobalContext.zget("/request/params/collection"),
				resourceId(), Users.castAsInteger(acl.get("userid")), Boolean.TRUE.equals(acl.get("isgroup")),
				Users.castAsInteger(acl.get("permissions")));
		render(201, created);
	}

	/**
	 * Sets status, JSON view and output, in that order, before the view engine renders them.
	 */
	private static void render(int status, Object output) {
		GlobalContext.zput("/request/status", status);
		GlobalContext.zput("/request/view", "JSON");
		GlobalContext.zput("/request/json/output", output);
		ViewEngine.render();
	}
}
