/*
 * Builds the admin REST address for one grid from defaults or the /config/xs/admin settings and
 * sends a DELETE with timeouts scaled for grid deletion. Any response code below 300 counts as
 * success. Only on success is the stored row removed through BaseResource, using the table and
 * resourceId fields that onCreateTask loaded. Failures add a cantDelete error message, and every
 * path ends in setCompleted.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Deletes a data cache through the admin REST endpoint and, on success, removes its entry from the database.
 */

public class DataCacheDeleteTask extends BaseDataCacheTask {
	private static final String CLASS_NAME = DataCacheDeleteTask.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected static final String DELETE_DC = "delete_dc";

	public DataCacheDeleteTask() {
		super();

		setType(DELETE_DC);
		setLabel("tasks.datacache.delete");
	}

	public void execute() {
		String methodName = "excute";
		int defaultPort = 9080;
		String defaultProtocol = "http";
		String defaultHost = "localhost";
		// The grid is addressed as name.template: a cache orders with template simple gives
		// /resources/grid/orders.simple.
		String resourcePath = "/resources/grid/" + this.resourceName + "." + this.template;
		Status returnStatus = Status.failed;

		// issue a progress message
		addMessage(new Message(Message.Type.info, "datacaches.base.info.deleteCache", Arrays.asList(this.resourceName, this.template)));

		// establish the endpoint for communicating with the admin REST endpoint
		Map<?, ?> adminConfig = (Map<?, ?>) GlobalContext.zget("/config/xs/admin");
		// When the config map exists, all three values come from it with no fallback per key. A
		// missing port makes Integer.decode throw before the try block, and decode also accepts
		// hex forms such as 0x2378 for 9080.
		if (adminConfig != null) {
			// use the configuration values
			defaultPort = Integer.decode((String) adminConfig.get("port")).intValue();
			defaultProtocol = (String) adminConfig.get("protocol");
			defaultHost = (String) adminConfig.get("host");
		}

		// delete the grid and populate the status based on the response from the DELETE call
		URL deleteUrl = null;
		try {
			deleteUrl = new URL(defaultProtocol, defaultHost, defaultPort, resourcePath);

			// toURI rejects addresses that are not valid URIs, and toASCIIString escapes any
			// non-ASCII characters in the name before the request is sent.
			String url = deleteUrl.toURI().toASCIIString();
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "url is {0}", new Object[] { url });
			}

			// establish the timeout for the connect and read operations
			Map<String, Object> timeouts = new HashMap<String, Object>();
			int timeoutValue = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_DELETE);
			timeouts.put("connectionTimeout", timeoutValue);
			timeouts.put("readTimeout", timeoutValue);

			// establish headers for the delete command
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "text/json; charset=\"UTF-8\"");

			// call HTTPUtils to perform the delete
			Map<?, ?> results = HTTPUtils.deleteRequest(url, headers, null, timeouts);
			int status = ((Integer) results.get("code")).intValue();
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status from delete is {0}", new Object[] { status });
			}

			// For example, 200 or 204 counts as success, while 404 or 500 does not; redirect codes
			// are also treated as failures.
			if (status < 300) {
				returnStatus = Status.success;

				// delete the grid from the database
				if (table != null) {
					BaseResource.deleteResource(table, resourceId);
				}
			} else {
				addMessage(new Message(Message.Type.error, "datacaches.base.error.cantDelete", Arrays.asList(this.resourceId)));
			}
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "error deleting grid for {0}", new Object[] { this.resourceId }, e);
			addMessage(new Message(Message.Type.error, "datacaches.base.error.cantDelete", Arrays.asList(this.resourceId)));
		}

		if (returnStatus == Status.success) {
			// issue a basic success message
			addMessage(new Message(Message.Type.info, "datacaches.base.info.deleteSuccessful", Arrays.asList(this.resourceName)));
		}

		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Completing the delete of datacache {0}", new Object[] { this.resourceId });
		}
		setCompleted(returnStatus);
	}
}
