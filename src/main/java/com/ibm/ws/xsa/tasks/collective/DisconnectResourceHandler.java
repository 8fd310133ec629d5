package com.ibm.ws.xsa.tasks.collective;

import com.ibm.websphere.rest.RenderUtils;

/**
 * Preauthenticate always answers 503, so no request reaches the resource.
 */
public class DisconnectResourceHandler {

    public static void onPreauthenticate() {
        // reject the request with 503 while a disconnect task is in progress
        RenderUtils.renderError(503, "tasks.disconnect.in.progress");
    }

}
