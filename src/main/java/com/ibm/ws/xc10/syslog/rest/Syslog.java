/*
 * Pushes syslog handler settings to each local server process by PUTting the same JSON map to
 * /resources/syslogHandlerConfig on a series of ports. getNumberOfContainers derives the container
 * count from total memory and bit mode. The loop covers consecutive ports from 8000, and then the
 * same request goes to ports 9080 and 7000. A failed request logs a localized warning and renders
 * an error page, but the remaining ports are still tried.
 */
package com.ibm.ws.xc10.syslog.rest;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.AppUtils;
import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.ServerUtilsHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static zero.core.context.GlobalContext.zget;
import static zero.core.logging.LogHelper.log;

public class Syslog {
	private static final String CLASS_NAME = Syslog.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger("SYSLOG");
	
	
	/**
	 * Sends the syslog settings to every container and to ports 9080 and 7000.
	 * 
	 * @param json
	 */
	@SuppressWarnings("unchecked")
	public static void updateSyslogSettings(Map<String, String> json) {
		final String methodName = "updateSyslogSettings";
		if (logger.isLoggable(Level.FINE)) log(logger, Level.FINE, CLASS_NAME, methodName, "entry json Map is: {0}", new Object[] { json });

		int port = 8000;
		int firstJettyPort = 8000;

		int noOfContainers = 0;
		
		// Computed before the null check, so it runs even when json is null.
		noOfContainers = getNumberOfContainers();		
		
		// Every request goes to the local host over plain HTTP; only the port changes.
		String protocol = "http"; 
		String hostname = "localhost";
		String contextRoot = "/resources/syslogHandlerConfig"; 
		
		URL url = null;

		try {
			// A null map is rejected before any request is sent, with a 500 error page for
			// RM08002.
			if (json == null) {
				log(logger, Level.SEVERE, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08002"));
				RenderUtils.renderError(500, "RM08002");
				return;
			}
			
			
			// loop thru all the JVMs
			Map cmdMap = null;

			// The bound is inclusive, so n containers give n + 1 requests. With n = 3, the ports
			// are 8000, 8001, 8002 and 8003.
			for (int i=0; i<= noOfContainers; i++) {

				port = firstJettyPort + i;
				String suffixStr = null;

				if (i < 10) 
					suffixStr = "0" + Integer.toString(i);
				else
					suffixStr = Integer.toString(i);

				url = null;

				try {
					url = new URL(protocol, hostname, port, contextRoot);
					String resource = url.toExternalForm();

					if (logger.isLoggable(Level.FINE)) log(logger, Level.FINE, CLASS_NAME, methodName, "url is " + resource);

					// Each PUT waits for its response before the next port is tried, and the body
					// of a successful response is not used.
					Map response = HTTPUtils.putRequest(resource, null, json, null);					
					Integer responseCode = (Integer) response.get("code");
					if (responseCode.intValue() < 300) {
						Object messageBody = response.get("body");
					} else {
						log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08091", Arrays.asList(new String[] {Integer.toString(responseCode)})));
						// renderError runs once for each failed port, so each failure sets the
						// status and message again and renders again.
						RenderUtils.renderError(500, "RM08091", null, Arrays.asList(new String[] {Integer.toString(responseCode)}));
					}
				}  catch (MalformedURLException e) {
					log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08092", Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot})));
					RenderUtils.renderError(500, "RM08092", e, Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot}));
				}
			}


			// send request to admin context root
			url = null;
			try {
				// 9080 is the same default admin port that the SNMP REST calls use.
				url = new URL(protocol, hostname, 9080, contextRoot);
				String resource = url.toExternalForm();

				if (logger.isLoggable(Level.FINE)) log(logger, Level.FINE, CLASS_NAME, methodName, "url is " + resource);

				Map response = HTTPUtils.putRequest(resource, null, json, null);					
				Integer responseCode = (Integer) response.get("code");
				if (responseCode.intValue() < 300) {
					Object messageBody = response.get("body");
				} else {
					log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08091", Arrays.asList(new String[] {Integer.toString(responseCode)})));
					RenderUtils.renderError(500, "RM08091", null, Arrays.asList(new String[] {Integer.toString(responseCode)}));
				}
			}  catch (MalformedURLException e) {
				log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08092", Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot})));
				RenderUtils.renderError(500, "RM08092", e, Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot}));
			}

			// send request to port 7000
			url = null;
			try {
				url = new URL(protocol, hostname, 7000, contextRoot);
				String resource = url.toExternalForm();

				if (logger.isLoggable(Level.FINE)) log(logger, Level.FINE, CLASS_NAME, methodName, "url is " + resource);

				Map response = HTTPUtils.putRequest(resource, null, json, null);					
				Integer responseCode = (Integer) response.get("code");
				if (responseCode.intValue() < 300) {
					Object messageBody = response.get("body");
				} else {
					log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08091", Arrays.asList(new String[] {Integer.toString(responseCode)})));
					RenderUtils.renderError(500, "RM08091", null, Arrays.asList(new String[] {Integer.toString(responseCode)}));
				}
			}  catch (MalformedURLException e) {
				log(logger, Level.WARNING, CLASS_NAME, methodName, MessageUtils.message((String)zget("/user/lang"), "RM08092", Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot})));
				RenderUtils.renderError(500, "RM08092", e, Arrays.asList(new String[] {protocol, hostname, Integer.toString(port), contextRoot}));
			}

		} catch (IOException e) {
			// An IOException raised anywhere in the outer block ends the update there and skips
			// the later ports. It is only logged, and no error page is rendered.
			log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @125 ", (Throwable)e);
		}		
	}
	
	
	/**
	 * Passes the bit mode and total memory to ServerUtilsHelper.getNumberToStart. The result is
	 * the loop's upper bound, not a port.
	 */
	private static int getNumberOfContainers() {
		long mem = AppUtils.getTotalMemory();
		int bitMode = ServerUtilsHelper.getBitMode();
		int noOfContainers = ServerUtilsHelper.getNumberToStart(bitMode, mem);
		return noOfContainers;
	}

}
