/*
 * Keeps background task records in the request-scoped GlobalContext store, where each task is a
 * map at a zone-specific URI and each zone also has an id list and a lastId counter. createTask
 * gets an id from getNextTaskId, which bumps the counter and appends to the list under one lock,
 * then stores the map at the URI that getTaskUri derives from the id. getTask reads one map, hides
 * it from users without permission 2 unless they created it, adds display fields, and renders a
 * 201 view once the state is complete. The getTasks overloads walk getTaskIds and build summary
 * maps from getTask's result. deleteTask removes the chosen maps, their list entries and their
 * messages.
 */
package com.ibm.ws.xsa.tasks.resources;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.websphere.users.PermissionUtils;
import com.ibm.websphere.users.Users;
import com.ibm.ws.xsa.common.BasicDataTypes;
import com.ibm.ws.xsa.common.SSLUtils;
import com.ibm.ws.xsa.tasks.StringComparator;
import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.Task.Zone;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

public class Tasks {
    /**
     * The value a task's state must equal to count as finished, and the map key that holds that
     * state; both filters and the delete paths use them.
     */
    private static final String TASK_STATE_COMPLETE = "complete";
    private static final String TASK_KEY_STATE = "state";

    /** Class Name */
    private static final String CLASS_NAME = Tasks.class.getCanonicalName();

    /** Logger */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /** Lock for synchronizing task id generation */
    private static final Object ID = new Object();

    /**
     * Filter passed by deleteTask("all") so that only tasks whose state is complete are deleted;
     * tasks still queued or running are left alone.
     */
    private static Map<String, String> TASK_COMPLETE_FILTER = new HashMap<String, String>();
    static {
        TASK_COMPLETE_FILTER.put(TASK_KEY_STATE, TASK_STATE_COMPLETE);
    }

    /**
     * Lists summary maps for the visible tasks, narrowed by the name, exactMatch and state keys of
     * a Map filter and sorted when an order key is given; the options argument is not read.
     */
    public static Object getTasks(Object filter, Object options) {

        String methodName = "getTasks";
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASS_NAME, methodName, new Object[] { filter, options });
        // Permission id 2 marks users who may see every task; in this method visibility is applied
        // by getTask, which returns null for hidden tasks.
        final int TASK_PERMISSION = 2;

        boolean filterByUser = false;
        List permissionIds = PermissionUtils.getPermissionIds((Integer) GlobalContext
                .zget("/user/session#id"));

        if (!permissionIds.contains(TASK_PERMISSION))
            filterByUser = true;

        // We are checking if some parameters have been set on this get.
        // Right now we will make a best effort. 
        String name = null;
        String state = null;
        boolean exactMatch = false;
        String order = null;

        // A null or non-Map filter skips parsing, so every visible task is returned unsorted.
        if (filter instanceof Map) {
            Map<String, String> parms = (Map<String, String>) filter;
            for (Map.Entry<String, String> entry : parms.entrySet()) {
                String key = entry.getKey();
                if (key.equals("name")) {
                    // The literal text "null" counts as no name filter, so a name value of "null"
                    // matches all labels.
                    if (!"null".equals(entry.getValue()))
                        name = entry.getValue();
                } else if (key.equals("exactMatch")) {
                    // Only the key's presence matters: exactMatch=false still turns exact matching
                    // on.
                    exactMatch = true;
                } else if (key.equals("order")) {
                    order = entry.getValue();
                }
                else if (key.equals(TASK_KEY_STATE)) {
                    state = entry.getValue();
                }
            }
        }

        // Ids come from the appliance list first, then the storage list; a missing list adds
        // nothing.
        List ids = getTaskIds();
        List tasks = new ArrayList();

        if (ids != null) {
            Iterator it = ids.iterator();

            while (it.hasNext()) {

                String id = (String) it.next();
                try {
                    String label = id;//try to use the label from the task, not the id if one is found.
                    // With renderResponse false, getTask never renders a view; it returns null for
                    // a missing task or one this user may not see, and the null check below skips
                    // it.
                    Map item = getTask(id, false);
                    if (null != item) {
                        Object lbl = item.get("label");
                        if (null != lbl)
                            label = lbl.toString();
                        // With exactMatch off, a task is skipped only if its label lacks name;
                        // with it on, only if the label differs from name. Example: name "back",
                        // label "backup" is kept without exactMatch and skipped with it.
                        if (name != null && (!label.contains(name) || exactMatch)
                                && (!name.equals(label) || !exactMatch))
                            continue;
                        // The state must equal the stored value exactly; a task with no stored
                        // state is dropped whenever a state filter is set.
                        if (state != null && !state.equals(item.get(TASK_KEY_STATE)))
                            //filter by state
                            continue;
                        // A fresh map is returned, so callers never receive the stored task map;
                        // the label goes under both "label" and "name".
                        Map newItem = new HashMap();
                        newItem.put("label", label);
                        newItem.put("name", label);

                        newItem.put("id", id);
                        Object rc = item.get("status");

                        if (rc != null) {
                            // Only the five known status values also get a currentstatus message
                            // key; any other status is passed on without one.
                            newItem.put("status", rc.toString());
                            // Add any other vital statistics.  
                            if ("queued".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10074_queued");
                            else if ("running".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10075_running");
                            else if ("success".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10076_success");
                            else if ("failed".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10077_failed");
                            else if ("warning".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10078_warning");
                        }

                        rc = item.get("userName");
                        if (rc != null) {
                            newItem.put("userName", rc.toString());
                        }
                        rc = item.get(TASK_KEY_STATE);
                        if (rc != null) {
                            newItem.put(TASK_KEY_STATE, rc.toString());
                        }
                        rc = item.get("startTime");
                        if (rc != null) {
                            // startTime and completeTime must be Long values; any other type
                            // throws ClassCastException, which the catch below turns into a
                            // warning and the task is left out of the result.
                            newItem.put("startTime", ((Long) rc).toString());
                        }
                        rc = item.get("completeTime");
                        if (rc != null) {
                            newItem.put("completeTime", ((Long) rc).toString());
                        }

                        tasks.add(newItem);
                    }
                } catch (Exception e) {
                    // Any failure while building one summary drops only that task; the loop moves
                    // on to the next id.
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            "Could not determine a label for id {0}", new Object[] { id });
                }
            }
        }

        // Return the tasks in the correct order
        if (order != null) {
            // Sorting happens after filtering and only when an order key was supplied; otherwise
            // the ids keep their list order.
            Collections.sort(tasks, new StringComparator(order));
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, tasks);
        }
        return tasks;
    }

    /**
     * Same listing as the two-argument overload, but the filter may also carry a status key, and
     * permissions are enforced only through getTask.
     */
    public static Object getTasks(Map<String, String> filter) {

        String methodName = "getTasks";
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASS_NAME, methodName, new Object[] { filter });

        // We are checking if some parameters have been set on this get.
        // Right now we will make a best effort.
        String name = null;
        // added for filter by state
        String state = null;
        // added for filter by status
        String status = null;
        boolean exactMatch = false;
        String order = null;

        // The instanceof test is false for a null filter, so null means no filtering.
        if (filter instanceof Map) {
            Map<String, String> parms = (Map<String, String>) filter;
            for (Map.Entry<String, String> entry : parms.entrySet()) {
                String key = entry.getKey();
                if (key.equals("name")) {
                    if (!"null".equals(entry.getValue()))
                        name = entry.getValue();
                } else if (key.equals("exactMatch")) {
                    exactMatch = true;
                } else if (key.equals("order")) {
                    order = entry.getValue();
                } else if (key.equals(TASK_KEY_STATE)) {
                    state = entry.getValue();
                } else if (key.equals("status")) {
                    // The status test is nested inside the state test, so status narrows the
                    // result only when state is also given. Example: {status=success} alone
                    // returns tasks of every status, while {state=complete, status=success}
                    // returns only finished successful tasks.
                    status = entry.getValue();
                }
            }
        }

        List ids = getTaskIds();
        List tasks = new ArrayList();

        if (ids != null) {
            Iterator it = ids.iterator();

            while (it.hasNext()) {

                String id = (String) it.next();
                try {
                    String label = id;//try to use the label from the task, not the id if one is found.
                    // As above, a null result means the task is missing or hidden from this
                    // session, and it is skipped.
                    Map item = getTask(id, false);
                    if (null != item) {
                        Object lbl = item.get("label");
                        if (null != lbl)
                            label = lbl.toString();
                        // Same name rule as the other overload: substring match normally,
                        // whole-label equality when exactMatch is present.
                        if (name != null && (!label.contains(name) || exactMatch)
                                && (!name.equals(label) || !exactMatch))
                            continue;
                        /*
                         * support filter by state & status
                         */
                        if (state != null
                                && (!state.equals(item.get(TASK_KEY_STATE)) || (status != null && !status
                                        .equals(item.get("status")))))
                            continue;
                        Map newItem = new HashMap();
                        newItem.put("label", label);
                        newItem.put("name", label);

                        newItem.put("id", id);
                        Object rc = item.get("status");

                        if (rc != null) {
                            newItem.put("status", rc.toString());
                            // Add any other vital statistics.
                            if ("queued".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10074_queued");
                            else if ("running".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10075_running");
                            else if ("success".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10076_success");
                            else if ("failed".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10077_failed");
                            else if ("warning".equals(rc.toString()))
                                newItem.put("currentstatus", "BR10078_warning");
                        }

                        rc = item.get("userName");
                        if (rc != null) {
                            newItem.put("userName", rc.toString());
                        }
                        rc = item.get(TASK_KEY_STATE);
                        if (rc != null) {
                            newItem.put(TASK_KEY_STATE, rc.toString());
                        }
                        rc = item.get("startTime");
                        if (rc != null) {
                            newItem.put("startTime", ((Long) rc).toString());
                        }
                        rc = item.get("completeTime");
                        if (rc != null) {
                            newItem.put("completeTime", ((Long) rc).toString());
                        }

                        tasks.add(newItem);
                    }
                } catch (Exception e) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            "Could not determine a label for id {0}", new Object[] { id });
                }
            }
        }

        // Return the tasks in the correct order.
        if (order != null) {
            // The result is sorted only after all summaries are built.
            Collections.sort(tasks, new StringComparator(order));
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, tasks);
        }
        return tasks;
    }

    /**
     * Get the map representation of a Task represented by the taskId. The method will invoke
     * getTask(taskId, true).
     * 
     * @param taskId
     *            The Id of the Task representation to be retrieved.
     * @return A Map representation of the Task.
     * 
     * @see getTask(String taskId, boolean renderResponse)
     */
    public static Object getTask(String taskId) {
        // Uses rendering mode, so a completed task is also written to the response as a 201 view.
        return getTask(taskId, true);
    }

    /**
     * Get the map representation of a Task represented by the taskId. <br>
     * If the user lacks the task permission and did not create the task, the method will
     * return null (rendering a 403 error when renderResponse is true).<br>
     * 
     * @param taskId
     *            The Id of the Task representation to be retrieved.
     * @param renderResponse
     *            If true and the task had completed, the method invokes ViewEngine.render
     *            internally.
     * @return A Map representation of the Task.
     */
    public static Map<String, Object> getTask(String taskId, boolean renderResponse) {

        String methodName = "getTask";

        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASS_NAME, methodName, new Object[] { taskId, renderResponse });

        // Users whose permission ids lack 2 see only tasks whose userName equals their own
        // username.
        final int TASK_PERMISSION = 2;
        boolean filterByUser = false;

        Integer sessionId = (Integer) GlobalContext.zget("/user/session#id");
        List permissionIds = PermissionUtils.getPermissionIds(sessionId);
        if (!permissionIds.contains(TASK_PERMISSION))
            filterByUser = true;

        // The URI is derived from the id's zone prefix; a missing map skips every later step and
        // null is returned without any error being rendered.
        Map taskMap = (Map) GlobalContext.zget(getTaskUri(taskId));
        if (taskMap != null) {
            if (filterByUser) {
                Object taskUserName = taskMap.get("userName");
                if (null != taskUserName) {
                    // get the current user's name using the session id.
                    try {
                        // The current user's name comes from the session id; if this lookup
                        // throws, the task is hidden and null is returned without rendering an
                        // error, even in rendering mode.
                        String currentUserName = (String) Users.getUser(sessionId).get("username");
                        if (taskUserName.equals(currentUserName)) {
                            // Do nothing if the task user name is the current user name
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                                        "filterByUser is true.  The task " + taskId
                                                + " will not show up because the task creator "
                                                + taskUserName
                                                + " did not match the current user "
                                                + currentUserName + ".");
                            }
                            // In list mode a mismatched owner is hidden silently; in rendering
                            // mode a 403 with message RM08008 is rendered first.
                            if (!renderResponse) {
                                return null;
                            }
                            RenderUtils.renderError(403, "RM08008");
                            return null;
                        }
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.FINE)) {
                            e.printStackTrace();
                            LogHelper
                                    .log(
                                            logger,
                                            Level.FINE,
                                            CLASS_NAME,
                                            methodName,
                                            "filterByUser is true.  An exception was caught. The task "
                                                    + taskId + " will not show up");
                        }
                        return null;
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper
                                .log(
                                        logger,
                                        Level.FINE,
                                        CLASS_NAME,
                                        methodName,
                                        "filterByUser is true.  The task " + taskId
                                                + " will not show up because it did not have a user name.");
                    }
                    // A task with no userName cannot be matched to anyone, so users without the
                    // permission never see it.
                    if (!renderResponse) {
                        return null;
                    }
                    RenderUtils.renderError(403, "RM08008");
                    return null;
                }
            }
            // The task's messages are attached to the map, which the caller receives with this and
            // the later display fields added.
            List taskMessages = Messages.getMessages(taskId);
            String label = (String) taskMap.get("label");
            if (null != label) {
                try {
                    String localeStr = (String) GlobalContext.zget("/user/lang");

                    // The stored label is used as a message key for the user's language with no
                    // arguments.
                    String label2 = MessageUtils.message(localeStr, label, Arrays.asList(new String[0]));
                    // Replace the non-translated message label
                    if (!label2.contains(label)) {
                        // The localized text replaces the label only when it doesn't contain the
                        // key itself, so a lookup that echoes the key keeps the stored label.
                        taskMap.put("label", label2);
                    }
                } catch (IOException e) {
                    // This error shouldn't happen. If we catch it, let's ignore it for now.
                }
            }
            if (null != taskMap.get("status")) {
                Object rc = taskMap.get("status");
                // external-status holds the status as text and, for the five Task.Status values, a
                // matching currentstatus message key.
                Map externalStatus = new HashMap();
                externalStatus.put("status", rc.toString());
                // Add any other vital statistics.
                if (Task.Status.queued.toString().equals(rc.toString()))
                    externalStatus.put("currentstatus", "BR10074_queued");
                else if (Task.Status.running.toString().equals(rc.toString()))
                    externalStatus.put("currentstatus", "BR10075_running");
                else if (Task.Status.success.toString().equals(rc.toString()))
                    externalStatus.put("currentstatus", "BR10076_success");
                else if (Task.Status.failed.toString().equals(rc.toString()))
                    externalStatus.put("currentstatus", "BR10077_failed");
                else if (Task.Status.warning.toString().equals(rc.toString()))
                    externalStatus.put("currentstatus", "BR10078_warning");
                taskMap.put("external-status", externalStatus);
            }

            taskMap.put("external-messages", taskMessages);
            Object rc = taskMap.get("startTime");
            if (rc != null) {
                // startTime is expected to be a Long; renderDateTime turns it into the startDate
                // display value.
                taskMap.put("startDate", BasicDataTypes.renderDateTime((Long) rc));
            }
            rc = taskMap.get("completeTime");
            if (rc != null) {
                // Skip an unset (zero) complete time so no 1970 date is rendered.
                if (rc instanceof Long && !rc.equals(new Long(0))) {
                    taskMap.put("completeDate", BasicDataTypes.renderDateTime((Long) rc));
                }
            }

            // The state decides whether the task is rendered as finished; it is logged at FINE to
            // trace that choice.
            rc = taskMap.get(TASK_KEY_STATE);
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "State is {0}",
                        new Object[] { rc });
            }
            // Only a state equal to Task.State.complete leads to rendering; for other states the
            // map is just returned and the caller decides the response.
            if (rc != null && Task.State.complete.toString().equals(rc.toString())) {
                // render 201 done
                if (renderResponse) {
                    // The status, view and JSON output are all set in the context before
                    // ViewEngine.render, which reads them from there.
                    GlobalContext.zput("/request/status", 201);
                    GlobalContext.zput("/request/view", RenderUtils.getRequestedView());
                    GlobalContext.zput("/request/json/output", taskMap);
                    ViewEngine.render();
                }
            }

        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, taskMap);
        }
        // The returned map is the one read from the context with the display fields added; it is
        // null when the task was missing or hidden.
        return taskMap;
    }

    /**
     * The id selects the work: "all" deletes every completed task, "success" deletes completed
     * tasks whose status is success, and any other value deletes that one task; both keywords
     * match ignoring case.
     */
    public static Object deleteTask(String id) {
        String methodName = "deleteTask";

        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Delete task {0}",
                    new Object[] { id });

        List<Map> tasksMapToDelete = new ArrayList<Map>();

        if (id.equalsIgnoreCase("all")) {
            // getTasks returns a List of summary maps, each holding the task id under "id", which
            // the loop below uses.
            tasksMapToDelete.addAll((Collection<? extends Map>) getTasks(TASK_COMPLETE_FILTER, null));

        } else if (id.equalsIgnoreCase("success")) {
            // deleting all the succeed tasks
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
                        "Delete all the succeed tasks");
            }
            Map<String, String> filter = new HashMap<String, String>();
            filter.put(TASK_KEY_STATE, TASK_STATE_COMPLETE);
            filter.put("status", "success");
            // The two-argument overload is needed here because only it reads the status key.
            tasksMapToDelete.addAll((Collection<? extends Map>) getTasks(filter));

        } else {
            // getTask returns null for a missing task or one this user may not see; then nothing
            // is deleted but true is still returned.
            Map taskMap = getTask(id, false);
            if (null != taskMap) {
                tasksMapToDelete.add(taskMap);
            }
        }
        Iterator<Map> it = tasksMapToDelete.iterator();
        while (it.hasNext()) {
            Map item = it.next();
            // For a single task the stored map is used, so its "id" entry must be set; createTask
            // writes it when the task is made.
            String taskId = (String) item.get("id");
            String uri = getTaskUri(taskId);
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                        "delete task uri {0}", new Object[] { uri });
            }
            // The stored map, the id in the zone list and the task's messages are removed in turn
            // for each task.
            GlobalContext.zdelete(uri);
            removeFromList(taskId);// remove from taskList list
            // delete related task messages
            Messages.deleteMessage(taskId);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, Boolean.valueOf(true));
        }
        // The result is always true; it does not report how many tasks were deleted.
        return Boolean.valueOf(true);
    }

    /**
     * The data must contain an "id" entry, or toString throws NullPointerException; the map fully
     * replaces the stored task at the URI derived from that id.
     */
    public static Object updateTask(Map<String, Object> data) {
        String methodName = "updateTask";

        String taskId = data.get("id").toString();
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
                    "update task for id {0}", new Object[] { taskId });

        GlobalContext.zput(getTaskUri(taskId), data);
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, Boolean.valueOf(true));
        }
        return Boolean.valueOf(true);
    }

    /**
     * The zone entry picks where the task lives, appliance when absent; the userId argument is not
     * read.
     */
    public static Boolean createTask(Map<String, Object> data, Integer userId) {
        String methodName = "createTask";

        if (logger.isLoggable(Level.INFO)) {
            // Password values are sanitized before the data is logged, and only when INFO logging
            // is on.
            Object sanitizedData = SSLUtils.getPasswordSanitizedMap(data);
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Create task {0}",
                    new Object[] { sanitizedData });
        }

        Zone zone = Zone.appliance;
        String zoneStr = (String) data.get("zone");
        if (null != zoneStr) {
            // Zone.valueOf throws IllegalArgumentException for a name that isn't a Zone constant,
            // so no task is created.
            zone = Zone.valueOf(zoneStr);
        }

        String taskId = getNextTaskId(zone);
        // The id is written into the caller's map before it is stored, so the stored task carries
        // the id that deleteTask and getTasks read back.
        data.put("id", taskId);
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "createTask");
        }

        GlobalContext.zput(getTaskUri(taskId), data);
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, Boolean.valueOf(true));
        }

        return Boolean.valueOf(true);
    }

    /**
     * Builds an id from the zone name, an underscore and a per-zone counter, and appends it to
     * that zone's id list; ids for any zone other than storage or appliance come back null.
     */
    protected static String getNextTaskId(Zone zone) {

        String methodName = "getNextTaskId";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, methodName, new Object[] { zone });
        }
        String id = null;
        // The counter read, increment and write, plus the list append, run under one lock so two
        // creates in this JVM can't get the same number; removeFromList takes the same lock.
        synchronized (ID) {
            if (zone == Zone.storage) {
                Integer lastId = (Integer) GlobalContext.zget("/storage/tasks/lastId", null);
                Integer nextId;
                if (null == lastId) {
                    // With no stored counter the first id number is 10000, then 10001, 10002 and
                    // so on.
                    nextId = new Integer(10000);
                } else {
                    nextId = lastId + 1;
                }
                GlobalContext.zput("/storage/tasks/lastId", nextId);
                // Example: for the storage zone a lastId of 10004 gives storage_10005, and
                // getTaskUri later splits that at the underscore back into zone and number.
                id = zone.toString() + "_" + nextId.toString();

                List list = (List) GlobalContext.zget("/storage/tasks/tasks");
                if (list == null)
                    list = new ArrayList();
                // The id is added to the zone's list even before the task map is stored, so
                // getTaskIds can see an id whose map isn't there yet; getTask then returns null
                // and listings skip it.
                list.add(id);
                GlobalContext.zput("/storage/tasks/tasks", list);
            } else if (zone == Zone.appliance) {
                Integer lastId = (Integer) GlobalContext.zget("/appliance/tasks/lastId", null);
                Integer nextId;
                if (null == lastId) {
                    nextId = new Integer(10000);
                } else {
                    nextId = lastId + 1;
                }
                GlobalContext.zput("/appliance/tasks/lastId", nextId);
                id = zone.toString() + "_" + nextId.toString();

                List list = (List) GlobalContext.zget("/appliance/tasks/tasks");
                if (list == null)
                    list = new ArrayList();
                list.add(id);
                GlobalContext.zput("/appliance/tasks/tasks", list);
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, id);
        }

        return id;
    }

    /**
     * Maps an id to its storage URI by splitting at the first underscore: the prefix names the
     * zone and the rest is the path tail.
     */
    protected static String getTaskUri(String id) {

        String methodName = "getTaskUri";
        if (logger.isLoggable(Level.FINE))
            logger.entering(CLASS_NAME, methodName, new Object[] { id });
        // Example: storage_10001 gives /storage/tasks/tasks/10001; an id with no underscore such
        // as 42 gives /appliance/tasks/tasks/42, and an unknown prefix makes Zone.valueOf throw.
        int ix = id.indexOf("_");
        Zone zone = Zone.appliance;
        String tail = id;

        if (ix != -1) {
            zone = Zone.valueOf(id.substring(0, ix));
            tail = id.substring(ix + 1);
        }

        // The appliance path is the fallback for any zone other than appliance or storage.
        String uri = MessageFormat.format("/appliance/tasks/tasks/{0}", tail);
        if (zone == Zone.appliance) {
            uri = MessageFormat.format("/appliance/tasks/tasks/{0}", tail);
        } else if (zone == Zone.storage) {
            uri = MessageFormat.format("/storage/tasks/tasks/{0}", tail);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, uri);
        }
        return uri;
    }

    /**
     * Collects the task ids of both zones into a new list, appliance ids first and storage ids
     * after them.
     */
    protected static List<String> getTaskIds() {
        String methodName = "getTaskIds";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, methodName);
        }

        List result = new ArrayList();
        List<String> applianceList = null;
        List<String> storageList = null;

        // The appliance list is read only when that zone is available; a failure while reading it
        // is logged and the storage ids are still returned.
        if (RESTUtils.isApplianceZoneAvailable()) {
            try {
                applianceList = (List<String>) GlobalContext.zget("/appliance/tasks/tasks");
                if (applianceList != null) {
                    result.addAll(applianceList);
                }
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Error getting tasks from appliance zone", e);
            }
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Retrieving the list of task Ids from the appliance zone was not attempted because the appliance zone is unavailable.");
            }
            
        }

        // The storage list is read every time, with no availability check and no catch, so an
        // error here reaches the caller.
        storageList = (List) GlobalContext.zget("/storage/tasks/tasks");
        if (storageList != null) {
            result.addAll(storageList);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, result);
        }
        return result;
    }

    /**
     * Removes one id from its zone's list, using the same prefix rule as getTaskUri; an id with no
     * underscore is treated as an appliance id.
     */
    protected static void removeFromList(String id) {
        String methodName = "removeFromList";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, methodName, new Object[] { id });
        }
        int ix = id.indexOf("_");
        Zone zone = Zone.appliance;
        if (ix != -1) {
            zone = Zone.valueOf(id.substring(0, ix));
        }
        // Shares the id-generation lock so a removal can't interleave with getNextTaskId's
        // read-modify-write of the same list.
        synchronized (ID) {
            if (zone == Zone.appliance) {
                List list = (List) GlobalContext.zget("/appliance/tasks/tasks");
                if (list == null)
                    list = new ArrayList();
                list.remove(id);
                GlobalContext.zput("/appliance/tasks/tasks", list);
            } else if (zone == Zone.storage) {
                List list = (List) GlobalContext.zget("/storage/tasks/tasks");
                if (list == null)
                    list = new ArrayList();
                list.remove(id);
                GlobalContext.zput("/storage/tasks/tasks", list);
            }
        }
    }
}
