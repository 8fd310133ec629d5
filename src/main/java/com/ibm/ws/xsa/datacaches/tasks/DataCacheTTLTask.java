/*
 * Sends the task parameters as an HTTP PUT to a grid resource path on an admin endpoint and
 * completes the task as success or failed depending on the response code. It relies on the fields
 * resourceName, template and parameters being set before execute runs. The endpoint comes from the
 * /config/xs/admin map in GlobalContext, or falls back to local defaults. When the assimilation
 * flag is false, no request is made: the ttl parameter is only logged and the task completes as
 * failed.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.tasks.Task;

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

/**
 * Handles modifying of the TTL for a datacache
 *
 */
public class DataCacheTTLTask extends BaseDataCacheTask {

	private static final String CLASS_NAME = DataCacheTTLTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Task type key given to setType in the constructor, so every instance reports this type.
     */
    protected static final String TTL_DC = "ttl_dc";
 			
    /**
     * Constructor.
     */
    public DataCacheTTLTask() {
        // Initiate variables
        super();
        setType(TTL_DC);
        setLabel("tasks.datacache.eviction");
    }

    @Override
    public void execute() {
        final String methodName = "excute";
        // Defaults used only when /config/xs/admin is absent: http on localhost, port 9080.
        int ver = 9080;
        String protocol = "http";
        String host = "localhost";

		// 'template' is part of the key so that delete/create on the same key works
        String path = "/resources/grid/" + resourceName + "." + template;
        // Starts as failed, and only a response code below 300 changes it, so exceptions and the
        // disabled branch all complete as failed.
        Task.Status status = Task.Status.failed;

        addMessage(new Message(Message.Type.info, "datacaches.base.info.updateEviction", Arrays.asList(new String[] { resourceName, template })));
		
		// Assimilation config is only consulted when assimilation is enabled
		if ((Boolean) GlobalContext.zget("/config/assimilation/enabled", true)) {
			Map<String, String> adminConfigs = (Map<String, String>) GlobalContext.zget("/config/xs/admin");
			if (adminConfigs != null) {
				// Integer.decode also accepts 0x hex or leading-zero octal strings. A missing or
				// non-numeric port throws out of execute, because only the URL exceptions below
				// are caught.
				ver = Integer.decode((String) adminConfigs.get("port"));
				protocol = adminConfigs.get("protocol");
				host = adminConfigs.get("host");
			}
			URL url = null;
			try {
					url = new URL(protocol, host, ver, path);
					String adminUrl = url.toURI().toASCIIString();
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "url is {0}", new Object[] { url });
					}
			
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "adminUrl.toURI().toASCIIString() is {0}", new Object[] { adminUrl });
					}

						Map<String, Object> connectionProps = new HashMap<String, Object>();
						// Scale established and read timeout to represent more realistic time-outs for different task types
						final int waitTime = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_UPDATE);
						// The same scaled value is used for both connect and read timeouts.
						connectionProps.put("connectionTimeout", waitTime);
						connectionProps.put("readTimeout", waitTime);
						Map<String, String> headerFields = new HashMap<String, String>();
						headerFields.put("Content-Type", "text/json; charset=\"UTF-8\"");
						// The whole parameters map is the request body, and the returned map must
						// carry an Integer under "code".
						Map<String, Object> resp = HTTPUtils.putRequest(adminUrl, headerFields, parameters, connectionProps);
						int code = ((Integer) resp.get("code"));
						if (logger.isLoggable(Level.INFO)) {
							LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status from put is {0}",new Object[] { code });
						}
						// Any code below 300 counts, so 204 gives success, while 404 adds the
						// cantUpdateEviction error and leaves status failed.
						if (code < 300) {
							status = Task.Status.success;
						} else {
							addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdateEviction", Arrays.asList(new String[] { resourceName })));
						}														
				
			} catch (MalformedURLException e) {
			    // Reached when the URL cannot be built, for example from an unrecognised protocol
			    // string in the admin config.
			    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,	"error updating eviction settings on grid for {0}", new Object[] { resourceName }, e);
				addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdateEviction", Arrays.asList(new String[] { resourceName })));
			} catch (URISyntaxException e) {
				// Only logged; no user-facing message is added here, and status stays failed.
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not convert URL to URI", e);
				e.printStackTrace();
			}
		} else {
		    // Assimilation is disabled so we will not issue a PUT to update the resource definition in assimilation
		    String ttl = (String) parameters.get("ttl");	
			// The ttl value is logged but not applied anywhere in this branch.
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "ttl is {0}", new Object[] { ttl }); 		
			}
		}

        // Task Status updated
        if( status == Task.Status.success )
        	addMessage(new Message(Message.Type.info, "datacaches.base.info.evictionSuccessful", Arrays.asList(new String[] { resourceName })));
        // Runs after all messages are added, so they are in place when the task is marked
        // complete.
        setCompleted(status);
    }
}
