/*
 * Builds and reads JSON error payloads keyed by "error". addError writes a status, the JSON view
 * and a one-entry map into the request context and renders it; the getErrorKey overloads pull such
 * a key back out of a decoded map or an HTTP response, yielding "unknown" when none is found.
 */
package com.ibm.ws.xsa.common;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.json.Json;

public class ErrorUtils {

	private final static String CLASS_NAME = ErrorUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public static final String ERROR_KEY = "error";
	public static final String BAD_SECRETE_KEY    = "keys.do.not.match";
	public static final String ASSIMILATION_FAILED = "assimilation.failed";
	public static final String INVALID_CATALOG_SERVERS = "invalid.catalog.servers";
	public static final String ASSIMILATION_FAILED_NOT_STANDALONE = "assimilation.failed.not.standalone";
	public static final String ASSIMILATION_FAILED_STANDALONE = "assimilation.failed.standalone";
	public static final String NOT_AUTHORIZED = "assimilation.not.authorized";
	public static final String ASSIMILATION_FAILED_VERSION_MISMATCH = "assimilation.failed.version.mismatch";
	public static final String UNKNOWN_KEY = "unknown";


	public static void addError(int status, String keyValue) {
		GlobalContext.zput("/request/status", status);
		GlobalContext.zput("/request/view", "JSON");
		Map<String, Object> jsonOutput = new HashMap<String, Object>();
		jsonOutput.put(ERROR_KEY, keyValue);
		GlobalContext.zput("/request/json/output", jsonOutput);
		ViewEngine.render();
	}

	/**
	 * A top-level "error" entry wins over one nested in a "body" map; for {"body": {"error":
	 * "keys.do.not.match"}} the result is "keys.do.not.match", and a body that is not a map gives
	 * "unknown".
	 */
	public static String getErrorKey(Map<String,Object> errorDetails) {
		String errorKey = UNKNOWN_KEY;
		if (errorDetails.containsKey(ERROR_KEY)) {
			// if key is at the top level, this is the key we want
			errorKey = (String) errorDetails.get(ERROR_KEY);
		} else if (errorDetails.containsKey("body")) {
			// get body
			Object valueObject = errorDetails.get("body");
			if (valueObject instanceof Map) {
				// we have a body, now try to get the key
				Map<String, Object> body = (Map<String, Object>) valueObject;
				if (body.containsKey(ERROR_KEY)) {
					errorKey = (String) body.get(ERROR_KEY);
				}
			}
		}

		return errorKey;
	}

    /**
     * Any failure while reading or decoding the body, including text that is not JSON, is logged
     * at FINE and yields "unknown", as do an empty body and JSON whose top level is not an object.
     */
    public static String getErrorKey(Connection.Response response) {
    	final String methodName = "getErrorKey";
		String errorKey = UNKNOWN_KEY;
		try {
	        // Is this JSON? If so, find the error key in it
	        String responseBody = response.getResponseBodyAsString();
			if (responseBody != null && responseBody.length() > 0) {
				Object content = Json.decode(responseBody);
				if (content instanceof Map) {
					Map<String, Object> body = (Map<String, Object>) content;
					errorKey = getErrorKey(body);
				}
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Could not determine the error key", e);
			}
		}

		return errorKey;
		
    }
}
