/*
 * Supplies the shared state and setup for the data cache tasks: onCreateTask copies the event
 * parameters into the protected fields and registers the task, and a subclass's execute then reads
 * those fields and reports through setCompleted. Every instance is placed in the appliance zone
 * when it is constructed. The string constants are the event parameter keys and task action names
 * that the subclasses share. getScaledTimeout multiplies a base timeout by the number of known
 * appliances.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class BaseDataCacheTask extends Task {
    /**
     * These stay null until onCreateTask runs, so any execute that reads them depends on
     * onCreateTask having been called first.
     */
    protected String template = null, resourceId = null, table = null, resourceName = null;
    protected Map<String, Object> parameters = null;

    public final static String TEMPLATE = "template", ID = "id", RESOURCE_NAME = "name", TABLE = "table";
    public final static String DELETE_DATA_CACHE = "deleteDataCache", CREATE_DATA_CACHE = "createDataCache",
            UPDATE_DATA_CACHE = "updateDataCache", UPATE_REPLICAS_DATA_CACHE = "updateReplicasDataCache",
            UPATE_SECURITY_DATA_CACHE = "updateSecurityDataCache", UPATE_GRIDCAP_DATA_CACHE = "updateGridcapLRUDataCache";
     public final static String UPDATE_TTL_DATA_CACHE = "updateTTLDataCache", UPDATE_TIMEOUTS_DATA_CACHE = "updateTimeoutsDataCache";
    public final static String REPLICATION = "replication", SECURITY = "security", GRIDCAP="gridcap", TTL="ttl", PERMISSIONS = "permissions", RESOURCE = "resource", PARTITIONS="numPartitions";
    public final static String TIMEOUTS = "timeouts";

    private static final String CLASS_NAME = BaseDataCacheTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


    public BaseDataCacheTask() {
        super();

        setZone(Zone.appliance);
    }


    public void onCreateTask() {
        template = (String) GlobalContext.zget("/event/parms#template");
        resourceId = (String) GlobalContext.zget("/event/parms#id");
        table = (String) GlobalContext.zget("/event/parms#table");
        resourceName = (String) GlobalContext.zget("/event/parms#name", null);
        parameters = (Map<String, Object>) GlobalContext.zget("/event/parms", null);
        TaskManager.registerTask(this);
        // The created flag and the new task's id are published only after registration, so the id
        // under /event/location always belongs to a registered task.
        GlobalContext.zput("/event/isCreated", true);
        GlobalContext.zput("/event/location", this.getId());
    }

    // calculates the timeout based on the fact that there may be more than one appliance
    protected int getScaledTimeout(int timeout) {
        int timeoutValue = timeout;
        List<?> appliances = null;
        try {
            appliances = (List<?>) GlobalContext.zget("/appliance/appliances");
        } catch (Throwable t) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getScaledTimeout", "failed @ 65", t);
        }

        // With no appliance list, an empty list or a failed lookup, the timeout is returned
        // unchanged; otherwise 30 with 3 appliances gives 90. The product is a plain int
        // multiplication.
        if (appliances != null && appliances.size() > 0) {
            timeoutValue = timeout * appliances.size();
        }

        return timeoutValue;
    }
}
