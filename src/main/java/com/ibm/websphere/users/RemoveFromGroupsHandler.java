/*
 * Handles the deletion of a user by reading the deleted user's ID from /event/id. It then removes
 * that user from every internal group Groups lists for them.
 */
package com.ibm.websphere.users;

import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class RemoveFromGroupsHandler {
    private static final String CLASS_NAME = RemoveFromGroupsHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
    

    public void onUser_deleted() throws Exception {
        Integer userId = (Integer) GlobalContext.zget("/event/id");

        LOGGER.finest("Removing deleted user (id: " + userId + ") from user groups...");

        // The memberships are read once before any removal. An exception from one removal ends the
        // loop and leaves the later groups untouched.
        for (Map<String, Object> group : Groups.getUserGroups(userId)) {
            Integer groupId = (Integer) group.get("id");
            LOGGER.finest("Removing deleted user (id: " + userId + ") from user group (id: " + groupId + ")");
            Groups.removeGroupMember(groupId, userId);
        }

        LOGGER.finest("User was successfully removed from user groups.");
    }

}
