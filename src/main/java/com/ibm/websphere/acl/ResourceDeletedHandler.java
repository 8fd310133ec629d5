/*
 * Removes every ACL row for a deleted resource. Each on*_deleted handler calls execute, which
 * turns the event name into the table name and reads the id from /event/id.
 */
package com.ibm.websphere.acl;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Listens on resource_deleted event, then removes all associated ACL entries
 * 
 * @tag module.acl
 * @tag rainmaker.core
 */
public class ResourceDeletedHandler {

	private final static String CLASS_NAME = ResourceDeletedHandler.class.getCanonicalName();
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(CLASS_NAME);
	
	public void onTemplate_deleted() throws Exception {
		execute();
	}

	public void onPattern_deleted() throws Exception {
		execute();
	}

	public void onInstance_deleted() throws Exception {
		execute();
	}

	public void onScript_deleted() throws Exception {
		execute();
	}
	
	public void onPart2_deleted() throws Exception {
		execute();
	}


	public void onFixe_deleted() throws Exception {
		execute();
	}
	
	
	
	/**
	 * Executor for the event handlers above/
	 * 
	 * @throws Exception
	 */
	private void execute() throws Exception {
		String type = (String) GlobalContext.zget("/event/_name");
		// Example: pattern_deleted becomes patterns and fixe_deleted becomes fixes, which must
		// match the table name used when the ACL rows were created.
		String resourceType = type.split("_")[0] + 's';
		Integer resourceId = (Integer) GlobalContext.zget("/event/id");
		LOGGER.fine("Deleting all ACL entries for deleted resource (type: "+resourceType+", id: "+resourceId+")...");
		AccessControls.deleteAllAccessControls(resourceType, resourceId);
		LOGGER.fine("The resource's ACL was deleted.");
	}
	
}
