/*
 * Reacts to a group_deleted event by reading the deleted group's id from /event/id and removing
 * every ACL row that group holds, which also clears its cached levels.
 */
package com.ibm.websphere.acl;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Listens on group_deleted events.
 * 
 * When a group is deleted this will clean up all the ACL entries related to the deleted group
 * 
 * @tag module.acl
 * @tag rainmaker.core
 */
public class GroupDeletedHandler {
	private final static String CLASS_NAME = GroupDeletedHandler.class.getCanonicalName();
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(CLASS_NAME);

	public void onGroup_deleted() throws Exception{
		Integer deletedGroupID = (Integer)GlobalContext.zget("/event/id");
		LOGGER.fine("Deleting all ACL entries for the deleted group (id: "+deletedGroupID+")...");
		// isGroup true limits the delete to group rows, so a user with the same id keeps their
		// access.
		AccessControls.deleteAccessControls(deletedGroupID, true);
		LOGGER.fine("All of the  ACL entries for the group were deleted.");
	}
}
