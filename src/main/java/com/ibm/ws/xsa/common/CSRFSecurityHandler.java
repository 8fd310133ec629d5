package com.ibm.ws.xsa.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class CSRFSecurityHandler {

	/*
	 * This method will check if the authentication tasks should consider CSRF
	 * 
	 * The flag is cached in the storage zone after it has been read once
	 * from the appliance zone
	 */
	public boolean isCSRFEnabled(Logger logger) {
		/*
		 * check if value within Rainmaker storage is set
		 * 
		 * This is done to avoid going to "/appliance" all the time.
		 */
		Boolean zoneCSRFFlag = (Boolean) GlobalContext
				.zget("/storage/rainmaker/security/enableRESTCSRFProtection");

		// Once stored, this cached value is used for the rest of the storage zone's life. Later
		// changes under /appliance are not seen.
		if (zoneCSRFFlag != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Getting REST CSRF flag from storage zone: "
						+ zoneCSRFFlag);
			}
			return zoneCSRFFlag.booleanValue();
		} else {
			/*
			 * CSRF has never been checked so value is initialized to false. In
			 * case we cannot access the appliance settings for any reason, CSRF
			 * will be disabled by default
			 */

			/* query CSRF Zone value from appliance persistence */
			boolean csrfEnabled = false;
			// If the appliance zone can't be read, csrfEnabled stays false, and that false is
			// cached below just like a real value.
			try {
				// If /appliance is not available, by default disable csrf
				csrfEnabled = (Boolean) GlobalContext.zget(
						"/appliance/enableRESTCSRFProtection", false);
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Cannot connect to appliance zone."
							+ e.getMessage());
				}
			}

			/* save value within Rainmaker storage */
			GlobalContext
					.zput("/storage/rainmaker/security/enableRESTCSRFProtection",
							csrfEnabled);

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Getting REST CSRF flag from appliance zone: "
						+ csrfEnabled);
			}
			return csrfEnabled;
		}
	}

	/**
	 * method is used as the source class name in the log records.
	 */
	protected void handleFailedTokenValidation(Logger logger, String method) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(method, "handleFailedTokenValidation");
		}
		TokenService.invalidateToken();
		// 302 is set early and is overwritten with 403 when the URI is not one of the redirect
		// cases.
		GlobalContext.zput("/request/status", 302);
		String URI = CSRFProtectorInternals.preparePostSuccessAuthURI();
		try {
			// The URI is encoded so it can be passed as a query value. If encoding fails, the raw
			// URI is used.
			URI = URLEncoder.encode(URI, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			LogHelper.log(
					logger,
					Level.SEVERE,
					method,
					"handleFailedTokenValidation",
					"cannot.encode.original.uri.error", e2);
		}

		// check if the process is ongoing trying to get the trace data
		if (URI.contains("trace.zip") || URI.contains("appTaskHelp")) {
			// redirect to the form login page for regenerating the valid token
			String loginPageURI = (String) GlobalContext
					.zget("/config/security/formLoginPage");
			// A blank or missing formLoginPage aborts the request with an exception instead of
			// redirecting nowhere.
			if (loginPageURI == null || "".equals(loginPageURI.trim())) {
				throw new RuntimeException(
						"Missing required configuration parameter formLoginPage");
			}
			GlobalContext
					.zput("/request/headers/out/Location",
							URIUtils.getAbsoluteUri(loginPageURI)
									+ "?postLoginTargetURI=" + URI);
			GlobalContext.zput("/request/view", "error");
			ViewEngine.render();
		} else {
			// On this path only the status is set; nothing is rendered here.
			GlobalContext.zput("/request/status", 403);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(method, "handleFailedTokenValidation");
		}
	}

}
