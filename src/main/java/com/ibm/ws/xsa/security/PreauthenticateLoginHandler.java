/*
 * Before a login, replaces the postLoginTargetURI request parameter with the value returned by
 * SecurityUtils.cleansePostLoginTargetURI, which receives the raw value together with the
 * request's Host header and scheme.
 */
package com.ibm.ws.xsa.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class PreauthenticateLoginHandler {
	
    private final static String CLASS_NAME = PreauthenticateLoginHandler.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger("SECURITY");
    
    public static void onPreauthenticate(){
    	
    	final String methodName="onPreauthenticate";
    	
        LogHelper.log(logger,Level.FINER,CLASS_NAME, methodName, "Enter");
        
    	// Requests without the parameter pass through with nothing changed.
    	if(GlobalContext.zcontains("/request/params/postLoginTargetURI")){
    		String postLoginTargetURI = (String) GlobalContext.zget("/request/params/postLoginTargetURI");

            LogHelper.log(logger,Level.FINER,CLASS_NAME, methodName, "Found postLoginTargetURI: "+postLoginTargetURI);

            String cleansed_postLoginTargetURI=SecurityUtils.cleansePostLoginTargetURI(postLoginTargetURI,(String)GlobalContext.zget("/request/headers/in/Host"),(String) GlobalContext.zget("/request/scheme"));
            // The context is written only when the cleansed value differs from the raw one. Later
            // steps then read the cleansed value from the same parameter path, and an unchanged
            // target is left as it was.
            if (!postLoginTargetURI.equals(cleansed_postLoginTargetURI)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Resetting postLoginTargetURI because it contained a possible Link Injection, XSS or Phishing attack.");
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Updating Global Context with postLoginTargetURI="+cleansed_postLoginTargetURI);
                GlobalContext.zput("/request/params/postLoginTargetURI",cleansed_postLoginTargetURI);
            }
    	}

        LogHelper.log(logger,Level.FINER,CLASS_NAME, methodName, "Exit");

    }

}
