/*
 * Rebuilds the task parameters from the mergedProperties and newProperties maps, PUTs them to the
 * grid resource path on the admin endpoint, and records the grid capacity in the global context
 * whatever the response code. Success means a code below 300, which adds an info message and posts
 * an audit entry that compares the two original property maps. Failure adds error messages, using
 * the server's own error text when the response body provides one. When the assimilation flag is
 * false, nothing is sent and the task completes as failed.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.datacaches.resources.BaseResource;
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
 * 
 * UpdateDataGridTask pushes the updated data grid configuration of a resource,
 * built from the merged and new properties in the task parameters, to the
 * admin endpoint.
 *
 */
public class UpdateDataGridTask extends BaseDataCacheTask {

    private static final String CLASS_NAME = UpdateDataGridTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Type and label keys applied in the constructor.
     */
    private static final String TASK_TYPE = "update_dg";
    private static final String TASK_LABEL_KEY = "tasks.datagrid.update";

    public UpdateDataGridTask() {
        super();

        // Initiate variables
        setType(TASK_TYPE);
        setLabel(TASK_LABEL_KEY);
    }

    @Override
    public void execute() {
        final String methodName = "execute";
        // Fallbacks used when /config/xs/admin is not configured: http, localhost, port 9080.
        int ver = 9080;
        String protocol = "http";
        String host = "localhost";
        String path = "/resources/grid/" + resourceName + "." + template;
        Task.Status status = Task.Status.failed;

        addMessage(new Message(Message.Type.info, "datacaches.base.info.updateDataGrid", Arrays.asList(new String[] { resourceName, template })));

        // Both maps are captured before the branch because they are removed from parameters later,
        // yet are still needed for the audit on success. With assimilation enabled,
        // mergedProperties must be non-null, since its entries are read below.
        Map<String, Object> mergedProperties = (Map<String, Object>) parameters.get("mergedProperties");
        Map<String, Object> newProperties = (Map<String, Object>) parameters.get("newProperties");
        
        // If false, no request is sent and status stays failed; only the closing log and
        // setCompleted run.
        if ((Boolean) GlobalContext.zget("/config/assimilation/enabled", true)) {
            if (logger.isLoggable(Level.INFO)) {
                // Logged before the rebuild below, so it shows the parameters still holding the
                // two nested property maps.
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "parameters is {0}", new Object[] { parameters });
            }
            // fetch server, port, protocol of admin endpoint
            Map<String, String> adminConfigs = (Map<String, String>) GlobalContext.zget("/config/xs/admin");
            if (adminConfigs != null) {
                // Integer.decode accepts decimal, 0x hex or leading-zero octal. A null or
                // malformed port propagates out of execute, because only the URL exceptions are
                // caught.
                ver = Integer.decode((String) adminConfigs.get("port"));
                protocol = adminConfigs.get("protocol");
                host = adminConfigs.get("host");
            }

            URL url = null;
            try {
                url = new URL(protocol, host, ver, path);
                String adminUrl = url.toURI().toASCIIString();

                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "adminUrl.toURI().toASCIIString() is {0}", new Object[] { adminUrl });
                }

                Map<String, Object> connectionProps = new HashMap<String, Object>();
                // Scale established and read timeout to represent more
                // realistic time-outs for different task types
                final int waitTime = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_UPDATE);
                // One scaled value serves as both connect and read timeout.
                connectionProps.put("connectionTimeout", waitTime);
                connectionProps.put("readTimeout", waitTime);
                Map<String, String> headerFields = new HashMap<String, String>();
                headerFields.put("Content-Type", "text/json; charset=\"UTF-8\"");
                
                // Prepare the parameters map from the merged and new properties received in the original task parameters.
                Map<String, Object> gridcap = (Map<String, Object>)mergedProperties.get("gridcap");
                // The parameters map is changed in place: five entries come from mergedProperties,
                // with external-ttl sent as ttl, and type comes from newProperties. Keys missing
                // from a source map become null values. The two nested maps are then removed so
                // they are not part of the PUT body, while other keys such as id and table stay.
                parameters.put("gridcap", gridcap);
                parameters.put("security", mergedProperties.get("security"));
                parameters.put("ttl", mergedProperties.get("external-ttl"));
                parameters.put("replication", mergedProperties.get("replication"));
                parameters.put("timeouts", mergedProperties.get("timeouts"));
                parameters.put("type", newProperties.get("type"));
                parameters.remove("mergedProperties");
                parameters.remove("newProperties");
                
                // The response map must hold an Integer under "code", or the unboxing below fails.
                Map<String, Object> resp = HTTPUtils.putRequest(adminUrl, headerFields, parameters, connectionProps);
                int code = ((Integer) resp.get("code"));
                if (logger.isLoggable(Level.INFO)) {
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status from put is {0}", new Object[] { code });
                }
                
                // Set the gridcap values into the global context immediately
                if(gridcap != null) {
                    // Written before the success check, so the gridcap is stored even on a failed
                    // PUT; the response code is passed along with it.
                    BaseResource.setGlobalContextGridCap(resourceName, code, gridcap);
                }

                // Any code below 300, for example 200 or 204, is treated as success.
                if (code < 300) {
                    status = Task.Status.success;
                } else {
                    String message = null;
                    // If the body map has an "error" entry, that text is added as a message with
                    // no arguments, followed by the generic cantUpdate message, so a failure
                    // yields one or two error messages.
                    if (resp.containsKey("body")) {
                        Map<String,Object> body = (Map<String,Object>) resp.get("body");
                        if (body.containsKey("error")) {
                            message = (String) body.get("error");
                            addMessage(new Message(Message.Type.error, message, null));
                        }                          
                    }
                    addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdate", Arrays.asList(new String[] { resourceName })));
                }

            } catch (MalformedURLException e) {
                // Raised when the URL cannot be formed, for example from an unsupported protocol
                // in the admin config.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "error updating replicas on grid for {0}", new Object[] { resourceName }, e);
                addMessage(new Message(Message.Type.error, "datacaches.base.error.cantUpdate", Arrays.asList(new String[] { resourceName })));
            } catch (URISyntaxException e) {
                // Only logged; no message is added and status remains failed.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Could not convert URL to URI", e);
                e.printStackTrace();
            }
        } 

        // Task Status updated
        if (status == Task.Status.success) {
            addMessage(new Message(Message.Type.info, "datacaches.base.info.updateSuccessful", Arrays.asList(new String[] { resourceName })));
            // id and table survive the parameter rebuild above. The audit receives the property
            // maps captured before they were removed from parameters.
            String resourceId = (String) parameters.get("id");
            String tableName = (String) parameters.get("table");
            BaseResource.postTaskAudit(tableName, newProperties, resourceId, mergedProperties, "data grid configuration");
        }

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Completing the update of data grid {0}", new Object[] { resourceId });
        }
        // Called last, after every message has been added.
        setCompleted(status);
    }
}
