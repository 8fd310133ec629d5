/*
 * Runs a storage-zone task that sends a message center configuration to the admin service and then
 * starts or stops the management concentrator on each catalog server. onCreateTask must run before
 * execute: it loads configMap from the event parameters, registers the task and publishes its id,
 * and execute then reads and extends that map. execute fails early if an appliance lacks a running
 * catalog server or the admin request returns status 300 or higher. Otherwise it switches the
 * message subscription, calls each catalog server's MBean, writes an audit record and marks the
 * task complete.
 */
package com.ibm.ws.xsa.messagecenter;

import com.ibm.websphere.objectgrid.management.CatalogServiceManagementMBean;
import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xs.stats.client.routing.RouterHelperFactory;
import com.ibm.ws.xsa.common.HostUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.SSLUtils;
import com.ibm.ws.xsa.common.message.Utility;
import com.ibm.ws.xsa.connections.MBeanHelper;
import com.ibm.ws.xsa.security.og.AdminCredential;
import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.TaskManager;
import com.ibm.ws.xsa.tasks.collective.BaseCollectiveTask;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.remote.JMXConnector;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The task to update the message center configuration and enable or disable the management concentrator
 */
public class MessageCenterTask extends BaseCollectiveTask implements Serializable{
	private static final long serialVersionUID = 7278272444555473685L;
	
	private static final  String		CLASS_NAME = MessageCenterTask.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected static final String MC = "message_center";
	
	
	/**
	 * Event parameters filled in onCreateTask; execute adds taskInfo, then sends the map as the
	 * admin request and copies it into the audit record.
	 */
	private Map<String, Object> configMap;

	/**
	 * Create a task
	 */
	public MessageCenterTask()
	{
		String methodName = "<init>";
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "");
		}
		
		// Zone, type and label are fixed here, so every instance is a storage-zone message center
		// task.
		this.setZone(Task.Zone.storage);
		this.setType(MC);
		this.setLabel("message_center.task.label");
	}
	
	@Override
	public void onCreateTask() 
	{
		String methodName = "onCreateTask";
		
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "");
		}
		
		// When no event parameters are present, an empty map is used so that execute can still add
		// taskInfo.
		configMap = (Map)GlobalContext.zget("/event/parms");
		if (configMap == null)
			configMap = new HashMap<String, Object>();
        
		TaskManager.registerTask(this);
				
		// Tells the caller of the create event that the task was registered.
		GlobalContext.zput("/event/isCreated", true);
		// return the task name for the task to be located by the runner
		GlobalContext.zput("/event/location", getId());
	}
	
	@Override
	public void execute() {
				
		String methodName = "execute";
		
		final int success = 200;
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "task info->" + this.getTaskInfo());
		}
		configMap.put("taskInfo", this.getTaskInfo());
		
		Task.Status taskStatus = Task.Status.success;
		
		try {
			// A non-empty name means that appliance has no running catalog server, so the admin
			// service is never contacted.
			String nonRunningAppliance = SSLUtils.getNonRunningApplianceWithCatalogServer();
			if (nonRunningAppliance != null && !nonRunningAppliance.equals("")) {
				addMessage(new Message(Message.Type.error, "message_center.nonrunning.appliance", Arrays.asList(
						nonRunningAppliance)));
				taskStatus = Task.Status.failed;
			}
			if (taskStatus == Task.Status.success) {
				// The status code is unboxed from the response map; any value of 300 or more (for
				// example 404) fails the task, while 2xx leaves it successful.
				int code = (Integer) SSLUtils.sslRequestToXsaAdmin(configMap, "/resources/mc").get("code");
				if (code >= 300) {
					taskStatus = Task.Status.failed;
					addMessage(new Message(Message.Type.info, "message_center.update.error.status", Arrays.asList(
							String.valueOf(code))));
				}
			}
			
			if (taskStatus == Task.Status.success) {
				
				// The MBeans are driven by this stored state, not by the request. A request of
				// "false" unsubscribes, but a stored "true" still starts the concentrators.
				Object currentState = GlobalContext.zget("/storage/enableManagementConcentrator");
				// copy the current state of the management concentrator to the appliance context
				GlobalContext.zput("/appliance/enableManagementConcentrator", currentState);
				String enableRequest = (String)configMap.get("enableManagementConcentrator");
				
				if(enableRequest.equals("false")){
					Utility.unsubscribe();
				}else{
					Utility.subscribe();
				}				
				
				// Any stored value other than the string "true" stops the concentrators.
				boolean enable = currentState.equals("true");				
				try {
					enableDisabledMnaagementConcentratorMBean(enable);					
					// successful, remain success
					addMessage(new Message(Message.Type.info, "message_center.task.success", null));
					// write out the audit log
					logAuditEvent(taskStatus);
					setCompleted(taskStatus);
				} catch (Exception e) {
					if(logger.isLoggable(Level.FINER)){
						LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Caught exception while trying to invoke enableManagementConcentrator mbean: " + e);
					}
					addMessage(new Message(Message.Type.error, "message_center.task.error.updating.property",
							Arrays.asList(HostUtils.getHostNameFromProc())));	
					setCompleted(Task.Status.failed);
				}
			} else {
				// write out the audit log
				logAuditEvent(taskStatus);
				
				setCompleted(taskStatus);
			}
		} catch (MalformedURLException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "error updating message center property", e);
			addMessage(new Message(Message.Type.error,
					"error updating message center property", null));
			setCompleted(Task.Status.failed);
		} 
	}
	
	/**
	 * Performs an audit log event for the message center configuration update
	 * @param status - the task status
	 */
	private void logAuditEvent(Task.Status status){
		
		  // Values are stored as strings and null values are skipped. taskStatus is set inside the
		  // loop, but execute has already added the taskInfo key, so the status is always
		  // recorded.
		  HashMap auditInfo = new HashMap();
			for(String k : configMap.keySet()){
				Object value = configMap.get(k);
				if (value != null) {
					auditInfo.put(k, value.toString());
				}
				auditInfo.put("taskStatus", status.toString());
			}
	
		AuditDataHelper.audit("Update", 
												  "Message Center Config", 
												  "Message Center Config was updated", 
												  auditInfo);
	}
	
	/**
	 * Enable or Disable the management concentrator mbean method
	 * @param enable - true to enable, false to disable
	 * @throws Exception - if anything goes wrong
	 */
	private void enableDisabledMnaagementConcentratorMBean(boolean enable) throws Exception {
		
		String methodName = "enableDisabledMnaagementConcentratorMBean";
		
		Exception ex = null;
		CatalogServiceManagementMBean mbean = null;
		JMXConnector connector = null;
		
		String allCatalogs = RouterHelperFactory.getRouterHelper().getAllCatalogServersConnectionString();
		
		// A string such as "a:2809,b:2809" yields two servers, which are handled in list order.
		String[] catalogServers = allCatalogs.split(",");
		
		for(String catalogServer: catalogServers){
		
			try{
				// Connection and object-name failures are held in ex instead of being thrown here,
				// so the null-mbean check below decides the error to report.
				connector = MBeanHelper.getParticularCatalogServerConnector(catalogServer, AdminCredential.ADMIN_IDENTITY, AdminCredential.getAdminIdentityPassword());
				if (connector != null){
					mbean = MBeanHelper.getCatalogServiceManagementMBean(	connector);
				}
			} catch (MalformedObjectNameException e) {
				ex = e;			
			} catch (IOException e) {
				ex = e;			
			}
					
			// With no MBean, the held exception is rethrown, or else a localized error in the
			// user's language. The loop stops there, so later servers are left untouched.
			if(mbean == null){
				if(ex != null){
					throw ex;
				}else{				
					throw new Exception(MessageUtils.message((String)GlobalContext.zget("/user/lang"), "XSA_CON_CL03007E")); 
				}
			}
			
			Message m = null;
			if(enable){
				m = new Message(Message.Type.info, "message_center.task.enable.management.concentrator",  Arrays.asList(catalogServer));
			}else{
				m = new Message(Message.Type.info, "message_center.task.disable.management.concentrator", Arrays.asList(catalogServer));
			}
			// One message per server is recorded before its MBean is called.
			this.addMessage(m);
			
			if(logger.isLoggable(Level.FINER)){
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Invoking mbean to enable/disable the management concentrator on catalog server: " + catalogServer);
			}
		
			if(enable){
				mbean.startManagementConcentrator();
			}else{
				mbean.stopManagementConcentrator();
			}
		
			// The connection is closed only after the start or stop call returns normally.
			connector.close();
		}
		
	}// end method
	
	
}//end class
