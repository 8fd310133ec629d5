/*
 * Applies a JSON security settings update posted as the request body. Each top-level key is a
 * global context path that receives its value, except /adminAccess, which turns super user grid
 * access on or off through WXSConfig.
 */
package com.ibm.ws.xsa.security;

import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.wxs.og.WXSConfig;

/**
 * Handler for updating the Security Configuration.
 */
public class SecurityConfigHandler {
	private final static String CLASS_NAME = SecurityConfigHandler.class.getCanonicalName();

	static Logger logger = Logger.getLogger(CLASS_NAME);

	// POST performs the update
	public void onPOST() throws IOException {
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE,CLASS_NAME, "onPOST", "entry");
		}

		InputStream json = (InputStream) GlobalContext.zget("/request/input");
		// Use json lib to parse as Map
		Map payload = (Map) Json.decode(json);
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE,CLASS_NAME, "onPOST", "payload {0}", new Object[]{payload});
		}

		// each top-level key is a global context path; /adminAccess toggles super user grid access
		for (String key : (Set<String>) payload.keySet()) {
			Object value = payload.get(key);
			// Each key is handled in its own try, so a failing key is logged and reported while
			// the rest are still applied.
			try {
				if (key.equals("/adminAccess")) {
					if (value != null) {
						// Boolean.valueOf gives true only for the text "true" in any letter case,
						// so values such as "yes" or 1 disable access; a null value leaves the
						// setting unchanged.
						boolean enable = Boolean.valueOf(value.toString());
						if (enable){
							WXSConfig.enableSuperUserGridAccess();
						}
						else{
							WXSConfig.disableSuperUserGridAccess();
						}

					}
				} else {
					GlobalContext.zput(key, value);
				}
			} catch (Throwable e) {
				FFDCFilter.processException(e, this.getClass().getName() + ".onPOST()", "51");
				logger.log(Level.SEVERE, "Error processing security config.", e);
			}
		}

	}
}
