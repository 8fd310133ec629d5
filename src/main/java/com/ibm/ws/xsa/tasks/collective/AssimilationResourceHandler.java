package com.ibm.ws.xsa.tasks.collective;

import com.ibm.websphere.rest.RenderUtils;

/**
 * Rejects requests while an assimilation is in progress.
 */
public class AssimilationResourceHandler {

	/**
	 * Answers 503 Service Unavailable. The second argument is a message key, not display text.
	 */
	public static void onPreauthenticate() {
		RenderUtils.renderError(503, "tasks.assimilation.in.progress");
	}
}
