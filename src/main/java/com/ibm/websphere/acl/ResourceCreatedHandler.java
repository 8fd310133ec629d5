/*
 * Gives the user behind a creation event level 4 (the createAccessControl default) on the new or
 * cloned resource. Each on*_created handler defers to execute. It derives the resource type from
 * the event name and reads the new id from the event. It then picks the session user or, when the
 * event has no session, the resource's owner.
 */
package com.ibm.websphere.acl;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Listens on resource created events.
 * When a resource is created, the user who created the resource is given admin authority for it.
 * 
 * @tag module.acl
 * @tag rainmaker.core
 */
public class ResourceCreatedHandler {

	private final static String CLASS_NAME = ResourceCreatedHandler.class.getCanonicalName();
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(CLASS_NAME);
	
	public void onTemplate_created() throws Exception {
		execute();
	}

	public void onPattern_created() throws Exception {
		execute();
	}

	public void onInstance_created() throws Exception {
		execute();
	}

	public void onScript_created() throws Exception {
		execute();
	}
	
	public void onPart2_created() throws Exception {
		execute();
	}

	public void onPart2_cloned() throws Exception {
		execute();
	}
	
	public void onFixe_created() throws Exception {
		execute();
	}
	
	
	
	/**
	 * Executor for the event handlers above/
	 * 
	 * @throws Exception
	 */
	private void execute() throws Exception {
		// Example: event template_created gives type template, id from /event/template#id and
		// table templates; part2_cloned maps to part2s, the same as part2_created.
		String type = (String) GlobalContext.zget("/event/_name");
		String resourceType = type.split("_")[0];
		Integer resourceId = (Integer) GlobalContext.zget("/event/"+ resourceType + "#id");
		Integer sessionId = (Integer) GlobalContext.zget("/event/session#id");
		if (sessionId != null){
			LOGGER.fine("Creating ACL for resource of type "+resourceType+" and ID "+resourceId+" for user ID "+sessionId+".");
			// The three-argument createAccessControl keeps the duplicate check, so an existing
			// entry for this user makes the handler throw.
			AccessControls.createAccessControl(resourceType+'s', resourceId, sessionId);
		} else {
			//No session user in the event; look for the user that owns the resource.
			Integer userId = (Integer) GlobalContext.zget("/event/"+ resourceType + "#ownerid");
			LOGGER.fine("Creating ACL for resource of type "+resourceType+" and ID "+resourceId+" for user ID "+userId+".");
			AccessControls.createAccessControl(resourceType+'s', resourceId, userId);
		}
	}
	
	
}
