package com.ibm.ws.xsa.tasks.collective;

import com.ibm.bedrock.BedrockUtils;
import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.ws.xsa.common.ErrorUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.SSLUtils;
import com.ibm.ws.xsa.common.Utility;
import com.ibm.ws.xsa.common.tasks.TaskConstants;
import com.ibm.ws.xsa.tasks.Task;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Task for assimilating an Appliance.
 */
public class AssimilationTask extends BaseCollectiveTask implements Serializable{
	private static final long serialVersionUID = -3398699737612894937L;
	private static final String CLASS_NAME = AssimilationTask.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	protected static final String ASSIMILATION = "assimilation";
    

    /**
     * Constructor.
     */
    public AssimilationTask() {
    	super();
        setType(ASSIMILATION);
        setLabel("tasks.collective.assimilation");
    }

    /**
     * {@inheritDoc}
     * 
     */
    
    @Override
    public void execute() {
    	String methodName = "execute";
    	// Initialize status as success code with no error
        int status = HttpURLConnection.HTTP_OK;
       
        Object responseBody = null;
        // Marks assimilation as running. Every exit path from execute puts false back under this
        // key, so any new early return must do the same.
        GlobalContext.zput("/tmp/xsa/assimilationMode", true);
        // Create an info message saying assimilation has at started
        addMessage(new Message(Message.Type.info, AssimilationTasksConstants.Info.started, Arrays.asList(new String[] {hostAddress})));
        
        // Check if assimilation is enabled in the configuration. If not, we enter test mode.
        boolean assimilationEnabled = (Boolean)GlobalContext.zget("/config/assimilation/enabled", true);
        
        // if assimilation is disabled, we are in test mode 
    	if (!assimilationEnabled)
        {	
    		// we simulate assimilation by holding off for about two and a half minutes
    		int sleepyTime = HttpURLConnection.HTTP_OK;
    		try {
    			// loop five times, waiting 30 seconds each time
    	        int count =0;
    			// Five passes of 30 seconds each hold the task for about 150 seconds. The task
    			// then always completes as failed.
    			while (count < 5){
    				// show as appliance is being assimilated via the assimilation icon on the front page
    				addMessage(new Message("testing....."));
    				Thread.sleep(30*1000);
    				count++;
    			}
                
            } catch (InterruptedException intExc) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @79 ", intExc);
                
            }
            addMessage(new Message("Real assimilation not enabled"));
            Task.Status completionStatus = Task.Status.failed;        
            setCompleted(completionStatus);
            GlobalContext.zput("/tmp/xsa/assimilationMode", false);
	        return;
        }
        //this is a normal real assimilation
        Task.Status completionStatus = Task.Status.failed;        
    	
        // A failed ping only adds a warning and the assimilation carries on.
        if (!BedrockUtils.ping(hostAddress)) {
        	String msgKey = AssimilationTasksConstants.error.hostNamePingFailed;
        	String[] msgValues = new String[] {hostAddress};
   	        addMessage(new Message(Message.Type.warning, msgKey, Arrays.asList(msgValues)));
	    }
	
        // try to get the SSL properties from the collective
        String password = (String)resource.get("secretKey");
        Map sslProps = SSLUtils.getCollectiveSettings(hostAddress, password);
        // The map must carry an Integer under "code". Anything at or above 300, redirects
        // included, stops the task before any settings are changed.
        status = ((Integer)(sslProps.get("code"))).intValue();
        
        // check if we can get the response
        if (status >= 300) {
	        String msgKey = "tasks.assimilation.error.collecive.settings.unretrievable";
	        addMessage(new Message(Message.Type.error, msgKey, null));
	        setCompleted(completionStatus);
	        GlobalContext.zput("/tmp/xsa/assimilationMode", false);
	        return;	        
        }
     	// Now we need to check whether the target Appliance has a compatible SSL configuration in relation to this Collective 
        // look in the response body for the SSL property     
        responseBody = sslProps.get("body");
        // check if we could decode the body
    	try{ 
            // This also catches a null body, because instanceof is false for null.
            if (!(responseBody instanceof Map)) {
            	// if not present
    	        String msgKey = "tasks.assimilation.error.collecive.settings.unretrievable";
    	        addMessage(new Message(Message.Type.error, msgKey, null));
    	        setCompleted(completionStatus);
    	        GlobalContext.zput("/tmp/xsa/assimilationMode", false);
                return;
            }
            
            // read the settings from the body, these are the collective settings
            Map detailsMap = (Map)responseBody;
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Collective settings were: " + detailsMap);	                             
            // A missing or null setting here or below ends up in the generic catch, which reports
            // the settings as unretrievable.
            String tgtFipsSetting = (String)detailsMap.get(TaskConstants.CollectiveSettingsConstants.fipsAppliance);
            
            // get the FIPS setting of this appliance -- what we want to assimilate
            String srcFipsSetting = (String)GlobalContext.zget("/appliance/security/sslProps#fips");
            String tgtTransSetting = (String)detailsMap.get(TaskConstants.CollectiveSettingsConstants.transportAppliance);   		
            String srcTransSetting = (String)GlobalContext.zget("/appliance/security/sslProps#transport");
            String prettyTransport = Utility.getPrettyTransportName(srcTransSetting, (String)GlobalContext.zget("/appliance/security/sslProps#enableXM"));
                 
            // The message names the side that cannot follow. When this appliance has FIPS "true"
            // and the collective does not, the collective is reported as incompatible; in every
            // other mismatch the target is.
            if (!srcFipsSetting.equals(tgtFipsSetting)) {
    	        String msgKey = AssimilationTasksConstants.error.fipsTargetIncompatible;
                if (srcFipsSetting.equals("true")) {
                	msgKey = AssimilationTasksConstants.error.fipsCollectiveIncompatible;
                }
        	 	addMessage(new Message(Message.Type.error, msgKey, null));
     	        setCompleted(completionStatus);
     	        GlobalContext.zput("/tmp/xsa/assimilationMode", false);
     	        return;
            }
            
            // transport check
            //See if the transport settings match between collective and appliance
            if (!prettyTransport.equals(tgtTransSetting)) {
            	String  msgKey = AssimilationTasksConstants.error.transportIncompatible;        	    		
        	    addMessage(new Message(Message.Type.error, msgKey, null));
        	    setCompleted(completionStatus);
        	    GlobalContext.zput("/tmp/xsa/assimilationMode", false);
        	    return;
            }
            
		} catch (Exception e) {
			// error caught here, reading the collective settings from the body failed
			String msgKey = "tasks.assimilation.error.collecive.settings.unretrievable";
			addMessage(new Message(Message.Type.error, msgKey, null));
			setCompleted(completionStatus);
			GlobalContext.zput("/tmp/xsa/assimilationMode", false);
			return;
		}
        	
        try {
        	// update the SSL configuration for the assimilation
        	status = SSLUtils.updateConfigForAssimilation(hostAddress, password);
        	if (status >= 300) {
        		// The exception message is itself a message key, and the catch below passes it on
        		// as such.
        		throw new Exception (AssimilationTasksConstants.error.sslConfigCouldNotBeUpdated);
        	}
        } catch (Exception e) {
                String msg = e.getMessage();       
                if (msg != null) {
               	    addMessage(new Message(Message.Type.error, msg, null));
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, msg, e);
                } else {
                    // This branch is for exceptions with no message, so their toString fills the
                    // generic error key.
                    addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.toString()})));
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, e.toString(), e);
                }
                //we failed
                setCompleted(completionStatus);
     	        GlobalContext.zput("/tmp/xsa/assimilationMode", false);
     	        return;
        }
              
        // These defaults apply only when /config/xs/admin is absent. When it is present, port,
        // protocol and host all come from it. Integer.decode also accepts forms such as "0x1F90".
        int port = 9080;
        String protocol = "http";
        String hostName = "localhost";
        // set up the URL to contain he rest resource location on a collective initiator
        String path = "/resources/collective/";
        // if we have some admin config, get the details
        Map admin = (Map) GlobalContext.zget("/config/xs/admin");
        if(admin != null){
            try {
                port = Integer.decode((String)admin.get("port"));
            } catch (RuntimeException e) {
                addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.getLocalizedMessage()})));
                setCompleted(completionStatus);
                GlobalContext.zput("/tmp/xsa/assimilationMode", false);
                return;
            }
            protocol = (String)admin.get("protocol");
            hostName = (String)admin.get("host");		
        }
        URL url;
        status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        try {
            url = new URL(protocol, hostName, port, path);
            // Construct the appropriate assimilation request
            resource.put("action", "join");
            resource.put("hostName", hostAddress);
            // state that the new appliance is in the same zone as the initiator
            resource.put("zone", resource.get("zone"));
            // add the task information to the resource
            resource.put("taskInfo", getTaskInfo());
            
            if(logger.isLoggable(Level.INFO)){
    			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Starting the assimilation of {0}", new Object[] { hostAddress} );
            }
            // Log the request without the secret key
            if(logger.isLoggable(Level.INFO)){
                // Built before setRequestBody, so the masked copy must stay separate from the map
                // that is sent.
                Map printableResource = sanitizeResource(resource);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "create appliance, invoking url {0}, values are {1}", new Object[] { url.toString(), printableResource });
            }
            String msgKey = AssimilationTasksConstants.Info.verifySecretKey;
            String[] msgValues = new String[] {hostAddress};
	        addMessage(new Message(Message.Type.info, msgKey, Arrays.asList(msgValues)));
            
	        Connection con = null;
	        try {
	            con = new Connection(url.toExternalForm(), Connection.Operation.POST);
	            con.addRequestHeader("Content-Type", "text/json; charset=\"UTF-8\"");

	            // Set the connection timeout and read timeout to 300
	            Map<String, Object> connectionProperties = new HashMap<String, Object>();
	            // Both timeouts are given as 300. A read timeout here is the expected result when
	            // the target restarts, and it is handled below.
	            connectionProperties.put("connectTimeout", 300);
	            connectionProperties.put("readTimeout", 300);
	            con.setProtocolConfiguration(url.getProtocol(), connectionProperties);

	            con.setRequestBody(Json.encode(resource));

	            // Execute request
	            Connection.Response response = con.getResponse();
	            status = Integer.valueOf(response.getResponseStatus());
	            
	            Object respBody = response.getResponseBodyAsString();
	            
	            if (logger.isLoggable(Level.INFO)) {
	                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The post to {0} returned status {1} with body {2}", new Object[] {url.toString(), status, respBody });
	            }
	            
	            // If we have a body, check to see if it contains a hostId for an appliance that may have already been formed with the host
	            if(respBody!=null && respBody instanceof String){
                    Object result = Json.decode((String)respBody);

                    if (result instanceof String) {
                        String returnedHostId = (String)result;

                        // If the host ids do not match, use the returned one
                        if(!returnedHostId.equals(hostAddress)){
                            hostAddress = returnedHostId;

                            if(logger.isLoggable(Level.INFO)){
                                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Assimilation request returned with new hostId.  {0}", new Object[] { hostAddress });
                            }
                        }
                    }
                }
	            if(status >= 300){
	                String errorKey = ErrorUtils.getErrorKey(response);

	                // A null or "unknown" key adds no action message. Keys that are not listed are
	                // only logged.
	                if(errorKey!=null && !errorKey.equals("unknown")){
	                    // Determine what message to set based on error cause
	                	if ("keys.do.not.match".equals(errorKey)) {   	                		
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.keyDoNotMatch, null));
	                    } else if ("invalid.catalog.servers".equals(errorKey)) {
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.invalidCatalogServers, null));
	                    } else if ("assimilation.failed.not.standalone".equals(errorKey)){
	                        List<String> translationValues = new ArrayList<String>();
	                        translationValues.add(hostAddress);
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.notStandalone, translationValues));
	                    } else if ("assimilation.not.authorized".equals(errorKey)){
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.notAuthorized, null));
	                    } else if ("assimilation.failed".equals(errorKey)){
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.checkLogs, null));
	                    } else if ("assimilation.failed.version.mismatch".equals(errorKey)){
	                        addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.updateVersion, null));
	                    } else {
	                        if(logger.isLoggable(Level.INFO)){
	                            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The error reason {0} could not be mapped to an action.", new Object[] { errorKey });
	                        }
	                    }
	                }
                   
	                if(logger.isLoggable(Level.INFO)){
	                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Could not determine a more specific error");
	                }
	              
	            }
	        } finally {
	            // Closed on every path, including the exceptions handled below.
	            if (con != null) {
	                con.close();
	            }
	        }
	        if(logger.isLoggable(Level.INFO)){
	        	LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Status is {0}", new Object[] { status });
	        }
        // Since the target appliance recycles during the processing of this request, it will fail of a Socket timeout exception here.
        // This is expected and will be caught and suppressed. 
        } catch (SocketTimeoutException e) {
        	if(logger.isLoggable(Level.FINE)){
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Received expected SocketTimeoutException", new Object[] { e });
            }
        	// Integer.MAX_VALUE acts as a sentinel for "target is recycling". It is at or above
        	// 300, so the check below must allow it by name.
        	status = Integer.MAX_VALUE;
        } catch (MalformedURLException e) {
            addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.getLocalizedMessage()})));
        } 
        catch (IllegalArgumentException e) {
            addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.getLocalizedMessage()})));
        } catch (ConnectionException e) {
            addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.getLocalizedMessage()})));
            List<String> translationValues = new ArrayList<String>();
            translationValues.add(hostAddress);
            addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.communicationFailure, translationValues));
            
        } catch (IOException e) {
            addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {e.getLocalizedMessage()})));
            List<String> translationValues = new ArrayList<String>();
            translationValues.add(hostAddress);
            addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.communicationFailure, translationValues));
        }
        // Only a status below 300 or the timeout sentinel goes on to completion. Any other status
        // leaves completionStatus as failed.
        if(status<300 || status==Integer.MAX_VALUE){
        	// Execute the last portion of this task synchronously with the request
        	try {
        	    completionStatus = completeRequest(status);
            }catch (Throwable t) {
            	addMessage(new Message(Message.Type.error, AssimilationTasksConstants.error.exception, Arrays.asList(new String[] {t.getLocalizedMessage()})));
            	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, t.getMessage(), t);
            	completionStatus = Task.Status.failed;
            }

        }
        
        // log an audit event that an assimilation occured
        logAuditEvent(completionStatus);        
        // The administration logging levels are copied to the appliance only after a successful
        // assimilation.
        if (completionStatus == Task.Status.success) {
        	String msgKey = AssimilationTasksConstants.Info.success;
	        addMessage(new Message(Message.Type.info, msgKey, null));
	        
            //Once assimilation is successful, update the alias for logger and log level
            Map<String, String> assimLoggers = (Map<String, String>)GlobalContext.zget("/config/logging/levels");
            if(assimLoggers != null){
                if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Updating Administration loggers and log levels to: {0} across all Appliances", new Object[] { assimLoggers });
                }
                GlobalContext.zput("/appliance/logging/levels", assimLoggers);
            }

        }

        // The task is completed and the running flag is cleared before the recycle, so both are in
        // place when the restart happens.
        setCompleted(completionStatus);
        GlobalContext.zput("/tmp/xsa/assimilationMode", false);
        
        // Restart the appliance
        if(logger.isLoggable(Level.INFO)){
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Assimilation has completed, request a recycle, status is {0}", new Object[] { completionStatus });
        }
        // remember this task id just before we recycle (xsa.app is restarted via recycle),
		// so that the task can be picked up again after the restart
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
					"Setting " + this.getId() + " into /storage/xsa/assimilationTaskRestart key before xsa.app restart.");
		}
		// This must be stored after setCompleted and before requestRecycle, so the restarted
		// application can find this task id.
		GlobalContext.zput("/storage/xsa/assimilationTaskRestart", this.getId());        
		if(logger.isLoggable(Level.INFO)){
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Calling DaemonManager.requestRecycle");
        }	   
		DaemonManager.requestRecycle();
    }
    

    /**
     * Finishes the processing of this task.
     * @param status the resuls of the initial part of the task.
     * @return the status of processing of the task.
     */
    protected Task.Status completeRequest(int status){
        String methodName = "completeRequest";
        // Assume failure until something happens to indicate differently
        Task.Status completionStatus = Task.Status.failed;
        
        boolean transactionIsComplete = true;
        // a created response means we have to wait for the restart first
		if(status==HttpURLConnection.HTTP_CREATED) {
    	    // If waiting for the restart fails, completion processing does not occur here.
    	    transactionIsComplete = waitForRestart(getTaskInfo());
	    }
    	else{
    	    // If we did not wait for an appliance to restart then we need to wait for the zone to get updated with the new appliance
    	    if(logger.isLoggable(Level.INFO)){
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The catalog servers are not updated, so just waiting for the appliance zone to get updated with new appliance", new Object[] { });
            }
    	}
    	// Continue unless waiting for the restart failed
    	if (transactionIsComplete){
    	    boolean hasNewAppliance = checkForNewAppliances();
    	    if(hasNewAppliance){
    	        if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The assimilation completed succesfully");
                }
    	        // we had a new appliance, return success here
    	        completionStatus = Task.Status.success;
    		} else {
    			if(logger.isLoggable(Level.INFO)){
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The number of appliance did not change, return a failure for the assimilation");
                }
    			// the number of appliance were the same before and after assimilation, fail the task
    			addMessage(new Message(Message.Type.warning, AssimilationTasksConstants.error.noNewAppliances, null));
    			addMessage(new Message(Message.Type.action, AssimilationTasksConstants.actions.noNewAppliances, null));
    			// An unchanged appliance count gives warning rather than failed. The caller then
    			// skips the success message and the logging-level update.
    			completionStatus = Task.Status.warning;
    		}
    	}
		return completionStatus;
    }

    /**
     * Creates an audit trail event for this assimilation.
     * 
     * @param status the state of the task
     */
    private void logAuditEvent(Task.Status status) {
        // Each resource value is stored as its toString. Entries with null values are left out.
        HashMap<String, String> description = new HashMap<String, String>();
        Map<String,Object> auditResource = sanitizeResource(resource);
        Set<String> keys = auditResource.keySet();
        for (String k : keys) {
            Object val = auditResource.get(k);
            if (val != null) {
                description.put(k, val.toString());
            }
            //Status is a required audit event field. Add this here so that the summary field can be skipped.
            String st = status.toString();
            description.put("taskStatus", st);
        }
        AuditDataHelper.audit("Create", "Assimilation", "Appliance was assimilated.", description);
    }    
    
    /**
     * Remove the secret key info from being logged. 
     * @param originalResource - the resource to be used to create an appliance
     * @return  - a resource object with the secret key masked if it is present in the resource parameter.
     *
     */
    private Map<String,Object> sanitizeResource(Map<String,Object> originalResource){

        // Without a secretKey, the same map instance is returned unchanged.
        if(!originalResource.containsKey("secretKey")){
            return originalResource;
        }
        
        // The masking is done on a copy, so the caller's map keeps the real key.
        Map<String,Object> returnMap = new HashMap<String,Object>();
        returnMap.putAll(originalResource);
        returnMap.put("secretKey", "xxxxx");
        return returnMap;
    }
    
}
