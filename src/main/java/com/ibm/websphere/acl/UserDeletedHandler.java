/*
 * Hands every resource of five types owned by a deleted user to the user whose session raised the
 * event, then removes the deleted user's ACL entries. For each resource it rewrites the owner id,
 * and for non-group types it gives the new owner an ACL entry with value 4, updating an existing
 * entry or creating one.
 */
package com.ibm.websphere.acl;

import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class UserDeletedHandler {

	private static final String CLASS_NAME = UserDeletedHandler.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	/**
	 * Resource types are processed in this order, filled once by the static block.
	 */
	private static final List<String> RESOURCE_TYPES = new ArrayList<String>();

	static {
		RESOURCE_TYPES.add("groups");
		RESOURCE_TYPES.add("templates");
		RESOURCE_TYPES.add("patterns");
		RESOURCE_TYPES.add("instances");
		RESOURCE_TYPES.add("scripts");
	}

	public void onUser_deleted() throws Exception {

		// The deleted user's id comes from the event, while the new owner and username come from
		// the session that raised it.
		final Integer userId = (Integer) GlobalContext.zget("/event/id");
		final Integer newOwnerId = (Integer) GlobalContext.zget("/event/session#id");
		final String username = (String) GlobalContext.zget("/event/session#username");

		LOGGER.fine("Changing ownership of resources created by the deleted user (id: " + userId + ")...");

		for (String resourceType : RESOURCE_TYPES) {

			LOGGER.fine("Looking for " + resourceType + " owned by the user...");

			// Fetches resources of this type owned by userId, passing an empty map and an empty
			// list.
			final List<Map> resources = (List<Map>) (List) ApplianceZoneResource.getResources(resourceType, new HashMap(), userId, Collections.emptyList());

			for (Map resource : resources) {
				resource.put("ownerid", newOwnerId);
				// ownerid is the only attribute named as changed for updateResource.
				final List changedAttributes = new ArrayList();
				changedAttributes.add("ownerid");
				ApplianceZoneResource.updateResource(resourceType, resource, changedAttributes);
				// Groups get no ACL entry for the new owner.
				if (!resourceType.equals("groups")) {
					final Object resourceId = resource.get("id");
					// A value of 0 means the new owner has no ACL entry for this resource yet
					if (AccessControls.getAccessControl(resourceType, resourceId, newOwnerId).intValue() != 0) {
						AccessControls.updateAccessControl(resourceType, resourceId, newOwnerId, false, 4);
					} else {
						AccessControls.createAccessControl(resourceType, resourceId, newOwnerId, false, Integer.valueOf(4));
					}
				}
			}
		}

		LOGGER.fine("All resources were given to user '" + username + "'.");
		LOGGER.fine("Deleting all ACL entries for the deleted user (id: " + userId + ")...");

		// This runs only after every type is reassigned, so an exception thrown in the loop leaves
		// the deleted user's entries in place.
		AccessControls.deleteAccessControls(userId);

		LOGGER.fine("All of the  ACL entries for the user were deleted.");

	}
}
