/*
 * Manages a group's members. Every handler needs RESTUtils authorization and answers 403 without
 * it. Ids come from the groupsId and usersId path parameters.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;

import java.io.InputStream;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.json.Json;

/**
 * The members of a group, /resources/groups/{id}/users: list them, add one (POST {"id": userId})
 * and remove one (DELETE .../users/{userId}).
 */
public class GroupMembers {

	/**
	 * A non-numeric id throws NumberFormatException.
	 */
	private static Integer groupId() {
		return Integer.valueOf((String) GlobalContext.zget("/request/params/groupsId"));
	}

	public void onList() throws Exception {
		if (!RESTUtils.authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}
		render(200, Groups.getGroupMembers(groupId()));
	}

	public void onCreate() throws Exception {
		if (!RESTUtils.authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}
		Map member = (Map) Json.decode((InputStream) GlobalContext.zget("/request/input"));
		Integer userId = Users.castAsInteger(member.get("id"));
		// Adding needs both the user and the group to exist; otherwise the answer is 404 and
		// nothing changes.
		if (Users.getUser(userId) == null || Groups.getGroup(groupId()) == null) {
			RenderUtils.renderError(404, "RM08001");
			return;
		}
		Groups.addGroupMember(groupId(), userId);
		// Answers with the user record, read again after the add.
		render(201, Users.getUser(userId));
	}

	public void onDelete() throws Exception {
		if (!RESTUtils.authorized()) {
			RenderUtils.renderError(403, "RM08008");
			return;
		}
		Integer userId = Integer.valueOf((String) GlobalContext.zget("/request/params/usersId"));
		// A false result, as when the user is not a member, gives 404.
		if (!Groups.removeGroupMember(groupId(), userId)) {
			RenderUtils.renderError(404, "RM08001");
			return;
		}
		// Sets 204 with no body and does not call the view engine.
		GlobalContext.zput("/request/status", 204);
	}

	private static void render(int status, Object output) {
		GlobalContext.zput("/request/status", status);
		GlobalContext.zput("/request/view", "JSON");
		GlobalContext.zput("/request/json/output", output);
		ViewEngine.render();
	}
}
