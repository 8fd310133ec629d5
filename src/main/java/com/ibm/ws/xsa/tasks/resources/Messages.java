/*
 * Keeps each task's messages as a list in the global context under a path built from the task id.
 * createMessage appends one message to that list, stamping it with the time; the getMessages
 * overloads read the list back; and deleteMessage removes the list as a whole. getMessageUri turns
 * a task id, optionally prefixed with a zone and an underscore, into the appliance or storage path
 * that all of these share.
 */
package com.ibm.ws.xsa.tasks.resources;

import com.ibm.ws.xsa.tasks.Task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Rainmaker messages.
 */
public class Messages {
    private static final String CLASS_NAME = Messages.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Lock object that serializes the read, append and write-back in createMessage within this
     * class.
     */
    private static final Object UPDATE = new Object();
    
    @SuppressWarnings("unchecked")
    public static Object getMessages(Object parent, Object msgs) {
        String methodName = "getMessages";
        // filters are read but not applied
        Object ret = null;
        int offset = 0;
        if (parent instanceof Map) {
            Map<String,Object> data = (Map<String,Object>) parent;
            for(Map.Entry<String,Object> entry : data.entrySet()) {
                String key = entry.getKey();
                if (key.equals("name")) {
                    String name = "null";
                    if (entry.getValue() != name) {
                        name = (String) entry.getValue();
                    }
                }
                else if (key.equals("exactMatch")) {
                    boolean exact = true;
                }
                
            }
        }
        // The result depends only on the taskId request parameter; the values read from parent
        // above do not change it.
        String id = (String) GlobalContext.zget("/request/params/taskId");
        ret = getMessages(id);
        return ret;
    }

    public static Boolean createMessage(Map<String, Object> resource, Integer id, String taskId) {
        // The number becomes its decimal string form, and a null Integer becomes the string
        // "null".
        return createMessage(resource, String.valueOf(id), taskId);
    }

    @SuppressWarnings("unchecked")
    public static Boolean createMessage(Map<String, Object> resource, String id, String taskId) {
        String methodName = "createMessage";
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
                "Create message resource={0} id={1} taskId={2}", new Object[] {
                    resource, id, taskId });
        }

        // Taken outside the lock, since building the path touches no shared state.
        String taskIdUri = getMessageUri(taskId);
        synchronized (UPDATE) {
            // The list is read, extended and stored back under the lock, so two concurrent appends
            // within this class cannot each overwrite the other's entry.
            List<Map<String, Object>> messages = (List<Map<String, Object>>) GlobalContext.zget(taskIdUri);
            if (messages == null) {
                messages = new ArrayList<Map<String, Object>>();
            }

            // The caller's map is itself changed: a "time" entry in milliseconds since the epoch
            // is added before the map is stored.
            resource.put("time",  new Date().getTime());
            messages.add(resource);
            GlobalContext.zput(taskIdUri, messages);
        }

        // The result is true on every path that returns normally.
        return true;
    }

    public static Object deleteMessage(String taskId) {
        String methodName = "deleteMessage";
        String taskIdUri = getMessageUri(taskId);
        // Removes the task's whole message list; the result is true whatever was stored.
        GlobalContext.zdelete(taskIdUri);

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "delete messages {0}", new Object[] { taskIdUri });
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String,Object>> getMessages(String taskId) {
        // Returns whatever is stored at the task's path, which is null when no message was ever
        // created or the list was deleted.
        return (List<Map<String,Object>>) GlobalContext.zget(getMessageUri(taskId));
    }

    // ***************************************************************************
    // Protected methods
    // ***************************************************************************

    protected static String getMessageUri(String taskId) {
        // Only the first underscore splits the id: "storage_42" gives the storage zone and id
        // "42", "storage_a_b" gives id "a_b", and "17" keeps the appliance zone with id "17"; a
        // null taskId fails here.
        int i = taskId.indexOf("_");
        Task.Zone zone = Task.Zone.appliance;
        String id = taskId;
        if (i != -1) {
            zone = Task.Zone.valueOf(taskId.substring(0, i));
            id = taskId.substring(i + 1);
        }

        // The appliance path is the default, so a zone other than appliance or storage still maps
        // under /appliance/messages/messages/.
        String taskIdUri = MessageFormat.format("/appliance/messages/messages/{0}", id);
        if (zone == Task.Zone.appliance) {
            taskIdUri = MessageFormat.format("/appliance/messages/messages/{0}", id);
        }
        else if (zone == Task.Zone.storage) {
            taskIdUri = MessageFormat.format("/storage/messages/messages/{0}", id);
        }
        return taskIdUri;
    }
}
