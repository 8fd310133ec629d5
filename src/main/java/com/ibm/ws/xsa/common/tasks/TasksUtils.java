package com.ibm.ws.xsa.common.tasks;

import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class TasksUtils
{
    /** Logging */
    private final static String CLASS_NAME = TasksUtils.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    
    /** Key of the task info entry in a property map */
    public static final String  TASK_INFO = "taskInfo";
    
    /**
     *  Task types
     */
    public enum TaskType {
    	GRID_CREATE,
    	GRID_DELETE,
    	GRID_UPDATE,
    	ZONE_UPDATE
    };
    
    //
    // Map task type to task timeout string in global context
    // These timeouts are multiplied by the number of appliances to determine how long the task can run
    //

    protected static Map<TaskType,String> typeToGCString = new HashMap<TaskType, String>();
    
    /**
     * Every TaskType needs an entry here, or getScaledTimeout falls back to the default.
     */
    static 
    {
    	typeToGCString.put(TaskType.GRID_CREATE, "/config/wxs/timeouts/createGrid");
    	typeToGCString.put(TaskType.GRID_DELETE, "/config/wxs/timeouts/deleteGrid");
    	typeToGCString.put(TaskType.GRID_UPDATE, "/config/wxs/timeouts/updateGrid");
    	typeToGCString.put(TaskType.ZONE_UPDATE, "/config/wxs/timeouts/zoneUpdate");
    }
    
    /**
     * a mapped timeout calculation
     * @param type
     * @return mapped timeout
     */
	@SuppressWarnings("rawtypes") 
    public static int getScaledTimeout(TaskType type)
	{
		// Fallback used when the task type has no configured key; scaled by the appliance count
		// like any configured value.
		final long defaultTimeout = 482L;
		long timeout = defaultTimeout;
    	
		String reason = typeToGCString.get(type);
		
		// A null or unmapped type keeps the default and only logs a warning.
		if (reason != null)
			timeout = (Long)GlobalContext.zget(reason, (long)(defaultTimeout - 1)); // if not found, take fallback value
		else
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getScaledTimeout", 
					"Unable to find task type "+type+". Using default "+timeout);
		
    	List apps = null;
		// A failed appliance lookup is logged and leaves the timeout unscaled rather than failing
		// the caller.
		try {
			apps = (List)GlobalContext.zget("/appliance/appliances");
		} catch (Throwable dtling) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getScaledTimeout", "failed @55", dtling);
		}

    	// With no appliances listed the timeout stays per-appliance, e.g. 600 stays 600; with
    	// three appliances it becomes 1800.
    	if (apps != null && apps.size() > 0)
    	{   
    		timeout *= apps.size();
    	}
    	
    	if (logger.isLoggable(Level.FINER))   {
    		LogHelper.log(logger, Level.FINER, CLASS_NAME, "getScaledTimeout", "task timeout set to: "+timeout);
    	}
    	
    	// The narrowing cast wraps if the scaled value exceeds the int range.
    	return (int) timeout;
	}

    /**
     *  Adds a task message.
     *  
     *  @param   taskId     task id of the relevant task.
     *  @param   message    The message to persist.
     *  
     *  @return  true if message was successfully persisted, false if not.
     */
    public static boolean addMessage(String taskId, Message message)
    {
        return addMessage(taskId, message, "localhost", null);
    }

    /**
     * removes the TaskInformation object from the GlobalContext.
     */
    public static void removeTaskInfo() {
        // TASK_INFO is also the last path segment of the single stored task info, so only one is
        // kept at a time.
        GlobalContext.zdelete ("/storage/tasks/" + TASK_INFO);
    }
    
    /**
     * Sets the TaskInformation object into the GlobalContext
     * 
     * @param info to store in context
     */
    public static void saveTaskInfo(TaskInfo info)
    {
        GlobalContext.zput ("/storage/tasks/" + TASK_INFO, info);
    }

    /**
     * Gets the task info stored in the GlobalContext
     * 
     * @return stored task info, or null if none
     */
    public static TaskInfo getTaskInfo()
    {
        TaskInfo info = null;
        Object obj = GlobalContext.zget ("/storage/tasks/" + TASK_INFO, null);
        // Anything stored under the path that is not a TaskInfo is treated as absent.
        if (obj instanceof TaskInfo)
        {
            info = (TaskInfo) obj;
        }
        return info;
    }
    
    /**
     * Builds the task info from the task info entry of a property map
     * 
     * @param properties
     * @return task info, or null if the entry is missing or not a map
     */
    @SuppressWarnings ({"rawtypes", "unchecked"})
    public static TaskInfo getTaskInfo(final Map<String, Object> properties)
    {
        TaskInfo info = null;

        Object objValue = properties.get(TASK_INFO);
        if (objValue != null && objValue instanceof Map)
        {
            info = new TaskInfo((Map) objValue);
        }

        return info;
    }
    
    /**
     *  Adds a message indicating current state of the task.
     *  
     *  @param  info details of task.
     *  @param  message details of the task.
     *  
     *  @return true if successfully updated.
     */
    public static boolean addMessage(TaskInfo info, Message message)
    {
        // The info must not be null; its host and key decide where the message goes and how it is
        // authenticated.
        return addMessage(info.getTaskId(), message, info.getHostname(), info.getSecretKey());
    }
    
    /**
     *  Adds a message indicating current state of the task.
     *  
     *  @param  taskId
     *  @param  message
     *  @param  hostname
     *  @param  secretKey  - secret key for POST'ing over HTTPS
     *  
     *  @return true if successfully updated.
     */
    public static boolean addMessage(String taskId, Message message, String hostname, String secretKey)
    {
        final String METHOD_NAME = "addMessage";
        boolean isSuccessful = false;
        
        LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "add message, taskId {0}, message {1}, host {2}", new Object[] {taskId, message, hostname});
        
        // A null task id returns false without sending anything.
        if (taskId != null)
        {
            try
            {                
                if (hostname == null)
                {
                    hostname = "localhost";
                }
                
                // The local back end is reached at /config/xs/app when that is set, as TaskManager does.
                Map<String,String> app = (Map<String,String>) GlobalContext.zget("/config/xs/app");
                URL addMessageURL = "localhost".equals(hostname) && app != null
                        ? new URL(app.get("protocol"), app.get("host"), Integer.decode(app.get("port")), "/resources/tasks/" + taskId + "/messages")
                        : new URL("https", hostname, 443, "/resources/tasks/" + taskId + "/messages");
                
                // Set HTTPS credentials
                Map<String,Object> props = new HashMap<String,Object>();
                
                // The admin password is fetched only for the local host; a remote host with no key
                // gets a request without credentials.
                if (secretKey == null && "localhost".equals(hostname))
                {
                    secretKey = AdminCredential.getAdminIdentityPassword();
                }
                
                if (secretKey != null)
                {
                    props.put("userid", AdminCredential.ADMIN_IDENTITY);
                    props.put("password", secretKey);
                }
                
                // Post the message
                Map<String,Object> addMessageResponse = HTTPUtils.postRequest(addMessageURL.toExternalForm(), null, message, props);
               // Any status below 300 counts as success.
               if((Integer) addMessageResponse.get("code") < 300)
               {
                   isSuccessful = true;
               }
               else
               {
                   LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Could not add message");
               }  
            }
            catch (MalformedURLException e)
            {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Could not add message", e);
            }
        }
        
        return isSuccessful;
    }

}
