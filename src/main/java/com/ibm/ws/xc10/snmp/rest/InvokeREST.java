/*
 * Turns SNMP on or off by sending a JSON map to a REST resource on the admin server, and reads its
 * state back. processPut calls enableSNMP or disableSNMP according to the "run" flag. Each builds
 * a one-entry map and passes it to putRESTResult, which POSTs it, while isEnabled reads the state
 * through a GET in getRESTResult. Both request methods build the same URL from /config/xs/admin,
 * defaulting to protocol http, host localhost and port 9080, and render a 500 error page
 * themselves on failure.
 */
package com.ibm.ws.xc10.snmp.rest;

import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.HTTPUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static zero.core.context.GlobalContext.zget;
import static zero.core.logging.LogHelper.log;

public class InvokeREST {
	private static final String CLASS_NAME = InvokeREST.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger("SNMP");
	
	
	/**
	 * sends put to restendpoint with json Map.
	 * 
	 * @param jsonMap
	 */
	public static void processPut(Map jsonMap) {
		// If the map has no "run" entry, this is null and unboxing it throws NullPointerException.
		Boolean value = (Boolean) jsonMap.get("run");
		if (value.booleanValue())
			enableSNMP();
		else
			disableSNMP();
	}
	public static void enableSNMP() {
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("enable", true);
		putRESTResult(jsonMap);
	}
	public static void disableSNMP() {
		HashMap<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("enable", false);
		putRESTResult(jsonMap);
	}
	
	/**
	 * Reads "enabled", while the writes send "enable". A null or Boolean result from getRESTResult
	 * reports false.
	 */
	public static boolean isEnabled() {	
		Object result = getRESTResult();
		if (!(result instanceof Map))
			return false;
		Map map = (Map) result;
		// A response map with no "enabled" entry throws NullPointerException when unboxed.
		return ((Boolean) map.get("enabled")).booleanValue();
	}
	
	public static Object getRESTResult() {
		final String methodName = "getRESTResult";
		if (logger.isLoggable(Level.INFO))
			log(logger, Level.INFO, CLASS_NAME, methodName, "entry");

		int port = 9080;
		String protocol = "http";
		String hostname = "localhost";

		Map xsConfig = (Map) zget("/config/xs/admin");
		String contextRoot = "/resources/snmp/foo";

		if (xsConfig != null) {
			// When the admin config exists, all three values come from it. Integer.decode also
			// accepts hex, so "0x2378" gives port 9080.
			port = Integer.decode((String) xsConfig.get("port"));
			protocol = (String) xsConfig.get("protocol");
			hostname = (String) xsConfig.get("host");
		}

		URL url = null;
		try {
			url = new URL(protocol, hostname, port, contextRoot);
		} catch (MalformedURLException e) {
			log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @68 ",
					e);
			RenderUtils.renderError(500, "XSA30004");
			// This path returns Boolean false, not null, and isEnabled treats that as not enabled.
			return false;
		}

		String resource = url.toExternalForm();
		if (logger.isLoggable(Level.INFO))
			log(logger, Level.INFO, CLASS_NAME, methodName, "url is " + resource);
		
		// Get the REST response
		Map response = HTTPUtils.getResource(resource, null, null);
		Object messageBody = null;
		Integer responseCode = (Integer) response.get("code");

		// Any code below 300, including 1xx, counts as success, and the body is returned
		// unchanged.
		if (responseCode.intValue() < 300) {
			messageBody = response.get("body");
		} else {
			log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not complete REST call, resule {0}", new Object[] { responseCode });
			RenderUtils.renderError(500, "XSA30004");
			return null;
		}

		return messageBody;
	}
	public static Object putRESTResult(Map<String, Object> jsonMap) {
		final String methodName = "putRESTResult";
		if (logger.isLoggable(Level.INFO))
			log(logger, Level.INFO, CLASS_NAME, methodName, " " + jsonMap);

		int port = 9080;
		String protocol = "http";
		String hostname = "localhost";

		Map xsConfig = (Map) zget("/config/xs/admin");
		String contextRoot = "/resources/snmp/foo";

		if (xsConfig != null) {
			port = Integer.decode((String) xsConfig.get("port"));
			protocol = (String) xsConfig.get("protocol");
			hostname = (String) xsConfig.get("host");
		}

		URL url = null;
		try {
			url = new URL(protocol, hostname, port, contextRoot);
		} catch (MalformedURLException e) {
			log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @116",
					e);
			RenderUtils.renderError(500, "XSA30004");
			return false;
		}

		String resource = url.toExternalForm();
		if (logger.isLoggable(Level.INFO))
			log(logger, Level.INFO, CLASS_NAME, methodName, "url is " + resource);
		
		// Unlike getRESTResult, this sends the map as a POST body. enableSNMP and disableSNMP
		// ignore the body that comes back.
		Map response = HTTPUtils.postRequest(resource, null, jsonMap);
		Object messageBody = null;
		Integer responseCode = (Integer) response.get("code");

		if (responseCode.intValue() < 300) {
			messageBody = response.get("body");
		} else {
			log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not complete REST call, result {0}", new Object[] { responseCode });
			RenderUtils.renderError(500, "XSA30004");
			return null;
		}

		return messageBody;
	}
}
