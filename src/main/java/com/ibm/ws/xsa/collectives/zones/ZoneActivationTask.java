/*
 * Sends the current zone-to-member mapping to a zone-mapping REST resource as a background task
 * and records how it went. onCreateTask runs first: it captures the mapping from the event
 * parameters, registers the task with TaskManager and writes the created flag and the task id back
 * into the event context. execute then builds the target URL from the admin config or local
 * defaults, POSTs the mapping as JSON, adds start and result messages, and ends with setCompleted.
 * The mapping is kept in a field so it stays with the serializable task until execute uses it.
 */
package com.ibm.ws.xsa.collectives.zones;

import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/* Task object representing the activation of the zone */
public class ZoneActivationTask extends Task implements Serializable {
    private static final long serialVersionUID = 7278272444555473685L;

    private static final String CLASS_NAME = ZoneActivationTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Zoneactivations asks TaskManager for a task with this same literal type.
     */
    protected static final String ZONE_ACTIVATION = "zoneactivation";

    /**
     * Maps zone names to member names, e.g. {"zoneA": ["app1","app2"]}, and is null until
     * onCreateTask has run.
     */
    private Map<String, List<String>> zones;

    public ZoneActivationTask() {
        super();
        setZone(Zone.storage);
        setType(ZONE_ACTIVATION);
        setLabel("collective.zone.activation.label");
    }

    @Override
    public void onCreateTask() {
        // get the zone to member mapping passed with the event
        this.zones = (Map<String, List<String>>) GlobalContext.zget("/event/parms");

        // register the task with the task manager
        TaskManager.registerTask(this);
        // Lets the event's caller know the task exists and where it is: the location is this
        // task's id.
        GlobalContext.zput("/event/isCreated", true);
        GlobalContext.zput("/event/location", getId());
    }

    @Override
    public void execute() {
        final String methodName = "execute";

        int successCode = 200;

        // The status starts as failed and changes only on a response below 300, so every exception
        // path completes as failed.
        Status status = Status.failed;

        // get the admin config parameters from the context
        int port = 9080;
        // These defaults apply only when no admin config is found; when one is found, all three
        // values are taken from it.
        String protocol = "http";
        String host = "localhost";
        String resourcePath = "/resources/zoneMapping/";
        Map<String, Object> adminConfig = (Map<String, Object>) GlobalContext.zget("/config/xs/admin");
        if (adminConfig != null) {
            // Integer.decode accepts decimal, 0x hex or leading-zero octal text, e.g. "9443" gives
            // 9443. This runs outside the try block, so a parse failure leaves execute before any
            // message or setCompleted.
            port = Integer.decode((String) adminConfig.get("port"));
            protocol = (String) adminConfig.get("protocol");
            host = (String) adminConfig.get("host");
        }

         Message msg = null;

        try {
            addMessage(new Message(Message.Type.info, ZoneTasksConstants.Info.started, null));

            // post the zone mapping to the REST API
            URL url = new URL(protocol, host, port, resourcePath);
            Connection connection = new Connection(url.toExternalForm(), Connection.Operation.POST);

            // configure the connection protocol
            String connectionProtocol = url.getProtocol();
            // The connection and read timeouts are both 600 and are registered under the URL's
            // protocol, so they apply to that scheme.
            Map<String, Object> connectionConfig = new HashMap<String, Object>();
            connectionConfig.put("connectionTimeout", 600);
            connectionConfig.put("readTimeout", 600);
            connection.setProtocolConfiguration(connectionProtocol, connectionConfig);

            // add the request headers
            connection.addRequestHeader("Content-Type", "text/json; charset=\"UTF-8\"");
            // add the body
            connection.setRequestBody(Json.encode(this.zones));

            // The status comes back as text and is parsed here; a non-numeric value throws and is
            // reported through the catch block.
            int responseStatus = Integer.valueOf(connection.getResponse().getResponseStatus());

            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The post to {0} returned status {1}", new Object[] { url.toString(), Integer.valueOf(responseStatus) });
            }

            // Any status below 300 counts as success, e.g. 200 or 204. A 404 or 500 adds the
            // zoneActivationFailed error and leaves the task failed.
            if (responseStatus < 300) {
                status = Status.success;
                msg = new Message(Message.Type.info, ZoneTasksConstants.Info.success, null);
                addMessage(msg);
            } else {
                addMessage(new Message(Message.Type.error, ZoneTasksConstants.error.zoneActivationFailed, null));
            }
        }
        catch (Exception e) {
            // The exception's localized message becomes the single parameter of the exception
            // message key.
            msg = new Message(Message.Type.error, ZoneTasksConstants.error.exception, Arrays.asList(new String[] { e.getLocalizedMessage() }));
            addMessage(msg);
        }

        // record the final status
        setCompleted(status);
    }
}
