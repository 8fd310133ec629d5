/*
 * Removes this appliance from its collective by sending an HTTP DELETE to the collective admin
 * service, then checks that the removal took effect before it completes the task. execute drives
 * the whole run: it raises a global disconnect-mode flag and stops early when assimilation is
 * disabled. Otherwise it builds the request URL from admin settings held in the global context,
 * maps error replies to action messages, then waits for a restart and polls the appliance list
 * through checkForRemovedAppliance. The outcome is audited by logAuditEvent, and the URL is logged
 * only after takeOutSecretKeyFromURL masks its secret key.
 */
package com.ibm.ws.xsa.tasks.collective;

import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.ws.xsa.common.ErrorUtils;
import com.ibm.ws.xsa.common.HostUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.tasks.Task;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * disconnect a appliance.
 * remove the appliance from the collective.
 */

public class DisconnectTask extends BaseCollectiveTask
{
    private static final String CLASS_NAME = DisconnectTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Sets the task type to the DISCONNECT constant and the label to a message key; the static
     * constant is usable here even though it is declared below the constructor.
     */
    public DisconnectTask() {
        setType(DISCONNECT);
        setLabel("tasks.collective.delete");
    }

    protected static final String DISCONNECT = "disconnect";
         
    /**
     * Asks the collective admin service to remove this appliance, then waits for
     * the appliance to disappear from the collective.
     */
    @Override
    @SuppressWarnings({ "serial", "unchecked" })
    public void execute()
    {
        String methodName = "execute";

        int status = 200;
        Task.Status taskStatus = Task.Status.failed;
        // Set before anything else and cleared on every exit (the early returns and the end of the
        // method), so other code can see that a disconnect is in progress.
        GlobalContext.zput("/tmp/xsa/disconnectMode", true);
        // Indicate that we are starting now.
        addMessage(new Message(Message.Type.info, DisconnectTasksConstants.Info.started,
                               Arrays.asList(new String[] {hostAddress})));

        // The flag defaults to true when unset, so only an explicit false takes this path: the
        // task completes as failed, with an informational message, and no request is sent.
        if (!(Boolean) GlobalContext.zget("/config/assimilation/enabled", Boolean.valueOf(true))) {
            Boolean force = (Boolean) parameters.get("force");
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "disconnect with {0}, force is {1}",
                          new Object[] {hostAddress, force});

            status = 200;
            addMessage(new Message("Real disconnect not enabled"));
            setCompleted(taskStatus);
            GlobalContext.zput("/tmp/xsa/disconnectMode", false);
            return;
        }

        int xsaPort = 9080;
        String xsaProtocol = "http";
        String xsaHost = "localhost";
        String host = hostAddress;
        String resourceUri = "/resources/collective/";
        
        Map<String, String> adminMap = (Map<String, String>) GlobalContext.zget("/config/xs/admin");
        if (adminMap != null) {
            // Integer.decode also accepts "0x1F90" or a leading 0 for octal. A missing or
            // non-numeric port completes the task as failed and clears the mode flag.
            try {
                xsaPort = Integer.decode(adminMap.get("port"));
            } catch (RuntimeException e) {
                addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                       Arrays.asList(new String[] {e.getLocalizedMessage()})));
                setCompleted(taskStatus);
                GlobalContext.zput("/tmp/xsa/disconnectMode", false);
                return;
            }
            xsaProtocol = adminMap.get("protocol");
            xsaHost = adminMap.get("host");
        }        
        
        try {
            // The query is the task info's own query string, plus "&force=true" only when the
            // force parameter is Boolean true; a null or false force adds nothing.
            String params = getTaskInfo().asQueryString();
            Boolean force = (Boolean) parameters.get("force");
            if (force != null && force.booleanValue()) {
                params += "&force=true";
            }
            StringBuilder query = new StringBuilder(64);
            // The host is encoded for use as a path segment, giving a path such as
            // /resources/collective/<encoded host>?<params>.
            query.append(resourceUri).append(HostUtils.encodeURIHost(host));
            query.append('?').append(params);

            URL url = new URL(xsaProtocol, xsaHost, xsaPort, query.toString());
            if (logger.isLoggable(Level.INFO))
            {
                // The URL carries the secret key in its query, so it is masked before it goes to
                // the log.
                String newUrl = takeOutSecretKeyFromURL(url.toString());
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "disconnect appliance, invoking url {0}, values are {1}",
                                new Object[] { newUrl, resource });
            }

            Connection connection = null;
            try {
                connection = new Connection(url.toExternalForm(), Connection.Operation.DELETE);
                connection.addRequestHeader("Content-Type","text/json; charset=\"UTF-8\"");
                Connection.Response response = connection.getResponse();
                // Only a response actually read replaces status; if an exception stops the request
                // first, status keeps its starting value of 200.
                status = Integer.valueOf(response.getResponseStatus());
                // Check to see if we get an error back.
                if ( status >= 300 ) {
                    // The error key read from the response picks an action message; a null key or
                    // "unknown" adds no action, and an unmatched key is only logged.
                    String reason = ErrorUtils.getErrorKey(response);
                    String errorMsgKey = null;
                    if((reason == null) || reason.equals("unknown")){
                        // No specific reason to map to an action.
                    } else if("keys.do.not.match".equals(reason)){
                        errorMsgKey = "tasks.assimilation.action.keysDoNoMatch";
                        addMessage(new Message(Message.Type.action, errorMsgKey,null));
                    } else if("invalid.catalog.servers".equals(reason)){
                        errorMsgKey = "tasks.assimilation.action.invalidCatalogServers";
                        addMessage(new Message(Message.Type.action, errorMsgKey,null));
                    } else if("assimilation.failed.not.standalone".equals(reason)){
                        errorMsgKey = "tasks.assimilation.action.notStandalone";
                        java.util.List<String> replacements = new ArrayList();
                        replacements.add(hostAddress);
                        addMessage(new Message(Message.Type.action, errorMsgKey,replacements));
                    } else {
                        // The error reason has no matching action, only log it.
                        if(logger.isLoggable(Level.INFO)){
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The error reason {0} could not be mapped to an action.",
                                      new Object[] { reason });
                        }                        
                    }                	
                	
                    if(logger.isLoggable(Level.INFO)){
                      LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Could not determine a more specific error");
                    }
                }
            } finally {
                // Closing in finally releases the connection even when getResponse or header
                // handling throws.
                if (connection != null) {
                    connection.close();
                }
            }
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status is {0}", new Object[] {status});
            }
        } catch ( SocketTimeoutException e ) {
            // this is somewhat expected
            
            status = Integer.MAX_VALUE;
            // A read timeout is treated as the likely result of the appliance going down to
            // restart, so the Integer.MAX_VALUE marker set above lets the task go on to wait for
            // the restart rather than fail.
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                                "some what expected socket Timed out waiting for disconnect",
                                new Object[] { status });
            }
        } catch ( MalformedURLException e ) {
            // MalformedURLException and SocketTimeoutException are both IOExceptions, so they must
            // be caught before the general IOException handler below.
            addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                   Arrays.asList(new String[] {e.getLocalizedMessage()})));
        } catch ( IllegalArgumentException e ) {
            addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                   Arrays.asList(new String[] {e.getLocalizedMessage()})));
        } catch (ConnectionException e) {
            // Connection and I/O failures add both the error text and an action message naming
            // this host.
            addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                   Arrays.asList(new String[] {e.getLocalizedMessage()})));
            java.util.List<String> replacements = new ArrayList();
            replacements.add(hostAddress);
            addMessage(new Message(Message.Type.action, "tasks.assimilation.action.communicationFailure",replacements));
        } catch (IOException e) {
            addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                   Arrays.asList(new String[] {e.getLocalizedMessage()})));
            java.util.List<String> replacements = new ArrayList();
            replacements.add(hostAddress);
            addMessage(new Message(Message.Type.action, "tasks.assimilation.action.communicationFailure",replacements));
        }
        
        // Indicate either success or failure from our disconnection...
        try  {
        	// Any status of 300 or more fails, except the timeout marker; a status below 300
        	// (including the untouched 200) leads to the wait for restart.
        	if (status >= 300 && status != Integer.MAX_VALUE) {
        		/*
        		 * The request failed; the task stays marked as failed.
        		 */
        	} else {
	            // If the restart wait reports false, taskStatus stays failed and no further
	            // message is added.
	            boolean disconnectOK = waitForRestart(getTaskInfo());
	            if (disconnectOK) {
	            	// The appliance still being listed after polling gives a warning rather than a
	            	// failure.
	            	if(checkForRemovedAppliance()){
	                    if (logger.isLoggable(Level.INFO)) {
	                        LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The assimilation completed succesfully");
                        }                    
	                    taskStatus = Task.Status.success;
	                }else{
                        if (logger.isLoggable(Level.INFO)) {
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The number of appliance did not change, return a failure for the assimilation");
                        }	                    
	                    addMessage(new Message(Message.Type.warning, DisconnectTasksConstants.error.notRemoved, null));
	                    taskStatus = Task.Status.warning;
	                }
	            }             	
             }        	      
        } catch (Throwable e) {
            addMessage(new Message(Message.Type.error, "tasks.assimilation.error",
                                   Arrays.asList(new String[] {e.getLocalizedMessage()})));
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, e.getMessage(), e);
            taskStatus = Task.Status.failed;
        }
        
        // Every run that reaches this point is audited, whatever its outcome; the early returns
        // above skip the audit.
        logAuditEvent(taskStatus);

        // Let the user know the disconnect succeeded.
        if (taskStatus == Task.Status.success)
        {
            addMessage(new Message(Message.Type.info, DisconnectTasksConstants.Info.success, null));        	
        }        
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Calling DaemonManager.requestRecycle");
        }
        // The task is marked complete and the flag cleared before the recycle is requested, and
        // the recycle is requested for failures as well as successes.
        setCompleted(taskStatus);
        GlobalContext.zput("/tmp/xsa/disconnectMode", false);
        DaemonManager.requestRecycle();
        return;
    }
    /*
     * The current host address should no longer be in the list of appliances
     */
    protected boolean checkForRemovedAppliance(){
        // Polls the appliance list until this host no longer appears or the attempts run out,
        // returning true only when the host was seen to be absent.
        String methodName = "checkForRemovedAppliance";
        boolean success = false;
        /*
         * how long to wait for the host to disappear. 
         */
        int timeToWait = 300 * 1000; // 5 minutes
        /*
         * how long to wait before redoing the query
         */
        int sleepTime = 5 * 1000;
        // 300000 / 5000 gives 60 attempts, so the wait is about five minutes of sleeping plus the
        // time spent on each query.
        int attempts = timeToWait / sleepTime;

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Check for removed appliance {0}",
                          new Object[] {hostAddress});
        }
        List<String> appliances = null;
        while(attempts > 0){
            try {
                // When this call throws, appliances keeps the list from the previous attempt (or
                // null on the first), so that older list is checked again.
                appliances = getAppliances();
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, ex.getMessage(), ex);
            }
            if(appliances != null){
                if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The appliances are {0}",
                                    new Object[] {appliances});                    
                }
                // Matching uses List.contains, so the entry must equal hostAddress exactly as a
                // string.
                if(!appliances.contains(hostAddress)){
                    success = true;
                    if(logger.isLoggable(Level.INFO)){
                        LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "the removed appliance is gone, success");                        
                    }
                    break;
                }
            }
            // The appliance is still listed, have to try again.
            try {
                if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Wait for 5 seconds, then look for the new appliance again");                    
                }
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, ex.getMessage(), ex);
            }finally{
                // Decrementing in finally counts each pass as one attempt even when the sleep is
                // interrupted; an interrupt does not end the loop.
                attempts--;
            }
        }
        // A success exits by break before the decrement, leaving attempts above zero, so this log
        // appears only when all 60 attempts ran out.
        if(attempts == 0){
            if(logger.isLoggable(Level.INFO)){
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "timed out looking for the new appliance to show up",
                                new Object[0]);                    
            }
        }

        return success;
    }

    /**
     * Log an audit event.
     * 
     * @param taskStatus - the task status to log with the event
     */
    private void logAuditEvent(Task.Status taskStatus) {
        // Each resource entry with a non-null value is copied as its string form; null values are
        // left out of the audit data.
        HashMap auditData = new HashMap();
        for (String key : resource.keySet()) {
            Object val = resource.get(key);
            if (val != null) {
                auditData.put(key, val.toString());
            }
        }
        // The task status is added under "taskStatus" last, so it replaces any resource entry with
        // that key.
        auditData.put("taskStatus", taskStatus.toString());

        AuditDataHelper.audit("Delete", "Assimilation", "Appliance was disconnected.", auditData);
    }
    
    /**
     * Replaces the value after "secretKey" with xxxxx, keeping the rest from the next "&" on.
     */
    private String takeOutSecretKeyFromURL(String theUrl) {
        String returnUrl = theUrl;
        
        // Only the first occurrence is masked, e.g. "...?a=1&secretKey=abc&b=2" becomes
        // "...?a=1&secretKey=xxxxx&b=2".
        int secretKeyIndex = theUrl.indexOf("secretKey");
        if(secretKeyIndex < 0) {
            //no change needed
            return returnUrl;
        }
        
        int andIndex = theUrl.indexOf("&",secretKeyIndex);
        String firstPart = "";
        if(secretKeyIndex > 0) {
            firstPart = theUrl.substring(0, secretKeyIndex);
        }
        
        firstPart += "secretKey=xxxxx";
        
        // When no "&" follows, everything after the key is dropped, so "...&secretKey=abc" becomes
        // "...&secretKey=xxxxx".
        if (andIndex > 0) {
            firstPart +=  theUrl.substring(andIndex);
        }
        
        return firstPart;
    }

}
