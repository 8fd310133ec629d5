package com.ibm.ws.xsa.tasks.collective;

import com.ibm.websphere.rest.RenderUtils;

/**
 * Preauthenticate always answers 503, so no request reaches the resource.
 */
public class CollectiveSettingsResourceHandler {

    public static void onPreauthenticate() {
        // reject the request with 503 while a collective settings task is in progress
        RenderUtils.renderError(503, "tasks.collectivesettings.in.progress");
    }

}
