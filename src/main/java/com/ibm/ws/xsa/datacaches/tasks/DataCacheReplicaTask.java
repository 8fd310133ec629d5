/*
 * Pushes new replication settings for one grid to the admin REST endpoint with a PUT, building the
 * address and timeouts the same way the delete task does and treating any code below 300 as
 * success. The whole parameters map from onCreateTask is sent as the body; its replication entry
 * is read only to be logged. When assimilation is disabled, no request is made and only the
 * replication map is logged. The task always completes through setCompleted, as failed unless the
 * PUT succeeded.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TasksUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class DataCacheReplicaTask extends BaseDataCacheTask {
	private static final String CLASS_NAME = DataCacheReplicaTask.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected static final String REPLICA_DC = "replica_dc";

	public DataCacheReplicaTask() {
		super();

		setType(REPLICA_DC);
		setLabel("tasks.datacache.replica");
	}

	@SuppressWarnings("unchecked")
	public void execute() {
		String methodName = "excute";
		int defaultPort = 9080;
		String defaultProtocol = "http";
		String defaultHost = "localhost";
		String resourcePath = "/resources/grid/" + this.resourceName + "." + this.template;
		Status returnStatus = Status.failed;

		// issue a progress message
		addMessage(new Message(Message.Type.info, "datacaches.base.info.updateReplica", Arrays.asList(this.resourceName, this.template)));

		// The flag defaults to true when the setting is absent, so the REST call is made unless
		// assimilation is stored as false. The cast throws if the stored value is not a Boolean.
		boolean useAssim = ((Boolean) GlobalContext.zget("/config/assimilation/enabled", Boolean.TRUE)).booleanValue();

		if (useAssim) {
			// establish the endpoint for communicating with the admin REST endpoint
			Map<?, ?> adminConfig = (Map<?, ?>) GlobalContext.zget("/config/xs/admin");
			if (adminConfig != null) {
				// use the configuration values
				defaultPort = Integer.decode((String) adminConfig.get("port")).intValue();
				defaultProtocol = (String) adminConfig.get("protocol");
				defaultHost = (String) adminConfig.get("host");
			}

			// update the grid and populate the status based on the response from the PUT call
			URL adminUrl = null;
			try {
				adminUrl = new URL(defaultProtocol, defaultHost, defaultPort, resourcePath);

				String urlInASCII = adminUrl.toURI().toASCIIString();
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "url is {0}", new Object[] { adminUrl });
				}

				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "adminUrl.toURI().toASCIIString() is {0}", new Object[] { urlInASCII });
				}

				// establish the timeout for the connect and read operations
				Map<String, Object> timeouts = new HashMap<String, Object>();
				// The connect limit and the read limit both use the single value scaled for the
				// grid update task type.
				int timeoutValue = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_UPDATE);
				timeouts.put("connectionTimeout", timeoutValue);
				timeouts.put("readTimeout", timeoutValue);

				// establish headers for the put command
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "text/json; charset=\"UTF-8\"");

				// log the replication settings
				Map<String, Object> replicaMap = (Map<String, Object>) this.parameters.get(REPLICATION);
				if (logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "replica map is {0}", new Object[] { replicaMap });
				}

				// call HTTPUtils to perform the PUT
				Map<?, ?> results = HTTPUtils.putRequest(urlInASCII, headers, this.parameters, timeouts);
				// A runtime exception from putRequest, or a result with no Integer code, is not
				// caught by the handlers below and leaves execute before setCompleted.
				int status = ((Integer) results.get("code")).intValue();
				if (logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status from put is {0}", new Object[] { status });
				}

				if (status < 300) {
					returnStatus = Status.success;
				} else {
					addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdateReplica", Arrays.asList(this.resourceName)));
				}
			} catch (MalformedURLException mue) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "error updating replicas on grid for {0}", new Object[] { this.resourceName }, mue);
				addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdateReplica", Arrays.asList(this.resourceName)));
			} catch (URISyntaxException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not convert URL to URI", e);
				e.printStackTrace();
			}
		} else {
			// On this path returnStatus is never set to success, so the task completes as failed
			// after logging the settings.
			Map<String, Object> replicaMap = (Map<String, Object>) this.parameters.get(REPLICATION);
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "replica map is {0}", new Object[] { replicaMap });
			}
		}

		if (returnStatus == Status.success) {
			// issue a basic success message
			addMessage(new Message(Message.Type.info, "datacaches.base.info.replicaSuccessful", Arrays.asList(this.resourceName)));
		}

		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Completing the replica update of datacache {0}", new Object[] { this.resourceId });
		}
		setCompleted(returnStatus);
	}
}
