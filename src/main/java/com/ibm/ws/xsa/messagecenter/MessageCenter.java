/*
 * Serves Message Center requests from the GlobalContext request tree. getGridData reads the
 * action, paging, sort and filter parameters and returns a map holding one of three things: an
 * error text, one recent message for a toaster popup with totals, or a sorted, filtered page of
 * grid rows. The message history is a shared queue cached under Utility.MESSAGES_CACHE; Utility
 * rebuilds or refreshes it, and code here locks it while sorting or scanning. The static methods
 * handle the enableManagementConcentrator setting: they report it, store it for admins, or pass it
 * on to a remote appliance or a TaskManager task. Paging and sort values live in instance fields
 * set by getGridData, which addRowsToData then reads.
 */
package com.ibm.ws.xsa.messagecenter;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RESTUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.SSLUtils;
import com.ibm.ws.xsa.common.message.Message;
import com.ibm.ws.xsa.common.message.SubscribeToMessageHubThread;
import com.ibm.ws.xsa.common.message.Utility;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

/**
 * Message Center resource handler.
 */
public class MessageCenter {

    /**
     * Canonical class name, used as the logger name and as the source class in every log entry of
     * this class.
     */
    private static final String CLASS_NAME = MessageCenter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Column keys shared by satisfiesCondition, the row maps built by addItem and
     * Utility.sortMessageHistory; ID is also the default sort column and the order used for the
     * toaster scan.
     */
    private static final String ID = "id";
    private static final String SEVERITY = "severity";
    private static final String DATE = "date";
    private static final String MESSAGE = "message";
    private static final String SOURCE = "source";
    /**
     * Static, so one value serves every instance; getGridData overwrites it from /user/lang on
     * each call, and satisfiesCondition reads it when translating its filter error text.
     */
    private static String lang = "";

    /**
     * Static, so a value read by getGridData or getMessageCenterSettings stays in effect for later
     * requests; it is only reassigned when the appliance zone is available.
     */
    private static Object enableMessageCenterAppliance = null;

    // Set default values
    private String action = "getMessages";
    private String startString = "";
    private String countString = "";
    /**
     * Column name handed to Utility.sortMessageHistory by addRowsToData; replaced by the sort
     * request parameter when one is present.
     */
    private String sortingComparator = ID;
    /**
     * Value of the first zsessionid cookie of the request; it stays empty when the request carries
     * no such cookie.
     */
    private String zsessionid = "";
    /**
     * Paging window read by addRowsToData: rows run from index start up to, but not including,
     * start + count, so with the default count of 0 no rows are produced unless the request
     * supplies count.
     */
    private int start = 0;
    private int count = 0;

    /**
     * Dispatches on the action parameter, which defaults to getMessages.
     * getManagementConcentratorValues returns the settings map. getMessageInfo returns at most one
     * toastable message plus totals. getMessages returns grid rows. A disabled appliance setting
     * or a running collective settings update ends the call early with an error entry, and any
     * other action gets an empty map.
     */
    public Object getGridData() {

        String mn = "getGridData";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Enter");

        Map<String, Object> data = new HashMap<String, Object>();

        // action is an instance field, so when the parameter is absent the value from an earlier
        // call on the same instance is kept.
        if (GlobalContext.zcontains("/request/params/action"))
            action = (String) GlobalContext.zget("/request/params/action");

        // Read before any branch so that every error text below, and the filter errors in
        // satisfiesCondition, are translated for this user.
        lang = (String) GlobalContext.zget("/user/lang");
        

        // return just settings for the message center (enableMessageCenterAppliance, enableMessageCenterStorage, isUserAdmin)
        if (action.equals("getManagementConcentratorValues")) {
            // Returned before the disabled check, so the settings can still be read while the
            // Message Center is turned off.
            return getMessageCenterSettings();
        }
        
        // if is appliance, zone data should be available
        // check the setting for "enableManagementConcentrator", if "false", just return a message saying it is disabled
        if (RESTUtils.isApplianceZoneAvailable())
          enableMessageCenterAppliance = GlobalContext.zget("/appliance/enableManagementConcentrator");
        // Only the exact string "false" disables; null or any other value lets the request
        // continue. The check runs before parameters are parsed, so a disabled center never
        // touches the message cache.
        if (enableMessageCenterAppliance != null && ((String)enableMessageCenterAppliance).equals("false")) {
          String error = "";
          try {
            // MessageUtils signals a missing or failed translation with IOException; the English
            // fallback keeps the response usable.
            error = MessageUtils.message(lang, "message_center.disabled.error");
          } catch (IOException e) {
            error = "The Message Center and toaster alerts have been disabled.";
          }
          
          data.put("error", error);
          return data;
        }

        // Update Collective Settings running; return message
        Object updateCollectiveSettingsMode = GlobalContext.zget("/tmp/xsa/updateCollectiveSettingsMode");
        // The flag is cast to Boolean, so the code that sets /tmp/xsa/updateCollectiveSettingsMode
        // must store a Boolean for this check to work.
        if (updateCollectiveSettingsMode != null && ((Boolean) updateCollectiveSettingsMode)) {
          String error = ""; 
          try {
            error = MessageUtils.message(lang, "message_center.collective.settings.restart");
          } catch (IOException e) {
            error = "Messages are not available during a Collective Settings Update Task. Check log files for messages.";
          }
          data.put("error", error);
          return data;
        }
        
        // The dump is built only for the FINER trace line below and plays no part in the result.
        String params = GlobalContext.zdump("/request/params");
        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Params=" + params);
        
        if (GlobalContext.zcontains("/request/params/sort"))
            sortingComparator = (String) GlobalContext.zget("/request/params/sort");

        // Parsed with new Integer, so a non-numeric start or count throws NumberFormatException
        // out of getGridData; an absent parameter keeps the field's earlier value.
        if (GlobalContext.zcontains("/request/params/start")) {
            startString = (String) GlobalContext.zget("/request/params/start");
            start = new Integer(startString).intValue();
        }
        if (GlobalContext.zcontains("/request/params/count")) {
            countString = (String) GlobalContext.zget("/request/params/count");
            count = new Integer(countString).intValue();
        }
        
        // Each cookie name maps to a list of Cookie objects; only the first zsessionid entry is
        // used.
        Map<String, ?> cookies = (Map) GlobalContext.zget("/request/cookies/in");
        if (cookies != null) {
            List<Cookie> sessionList = (List<Cookie>) cookies.get("zsessionid");
            if (sessionList != null) {
                zsessionid = sessionList.get(0).getValue();
            } else {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "No session.");
            }
        }
        
        // Shared history queue, null until a cache is built. It is later cast to List for sorting
        // and indexed access, so the cached object must be a List as well as a Queue.
        Queue<Message> messages = (Queue<Message>) GlobalContext.zget(Utility.MESSAGES_CACHE);
        
////////////
// "getMessageInfo"
////////////
        if (action.equals("getMessageInfo")) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "ACTION: getMessageInfo");
            // With no cache, one is built only when Utility.subscribe() returns true and the hub
            // subscriber thread exists and has not terminated. A failure is logged as SEVERE and
            // messages stays null, so the response then carries neither a toast nor totals.
            if (messages == null) {
                boolean containerized = Utility.subscribe();
                SubscribeToMessageHubThread subscriber = (SubscribeToMessageHubThread)GlobalContext.zget(Utility.HUB_SUBSCRIBER_THREAD);                
                if (containerized && subscriber != null && !subscriber.getState().equals(Thread.State.TERMINATED)) {
                    try {
                        messages = Utility.initMessageHistoryCache();
                    } catch (Exception e) {
                        String messageCenterError = "";
                        try {
                            messageCenterError = MessageUtils.message(lang, "messageCenter_generic_error");
                        } catch (Exception ex) {
                            messageCenterError = "The Message Center not retrieve messages from the catalog service domain.";
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, mn, "Failed to translate key: " + "messageCenter_generic_error", ex);
                        }
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, mn, messageCenterError, e);
                    }
                }
            }

            if (messages != null) {
                // Holding the queue's monitor keeps the sort and the scan from interleaving with
                // other code that synchronizes on the same queue.
                synchronized (messages) {
                    // Sorted by the ID column before the scan, so the break below picks the first
                    // qualifying message in id order.
                    Utility.sortMessageHistory((List<Message>) messages, ID);
                    for (Message msg : messages) {                            
                        // Put the message on the toaster if it was received recently
                        if (Utility.getLastCachedSequenceID()!=null && msg.getId() > Utility.getLastCachedSequenceID()) {
                          Long timeReceived = msg.getTimeReceived();
                          if(canToast(msg) && (Long.valueOf(System.currentTimeMillis()-timeReceived) < 300000)){ // 5min
                                data.put("content", msg.getMessage());
                                data.put("type",getType(msg));
                                data.put("timestamp",msg.getTimestamp());                            
                                // Advancing the stored id keeps the same message from being
                                // toasted again on the next poll.
                                Utility.setLastCachedSequenceID(msg.getId());
                                break; // only one message at a time should be put into the data map
                            }
                        }
                    }

                    // Set whenever a cache exists, whether or not a toast was found.
                    data.put("totalNumberOfMessages", messages.size());
                    Thread thread = (Thread) GlobalContext.zget(Utility.HUB_SUBSCRIBER_THREAD);
                    // A thread id of -1 tells the client that no hub subscriber thread is
                    // registered.
                    data.put("threadId", (thread==null ? new Long(-1) : thread.getId()));
                }
            }
////////////
// "getMessages" 
////////////
        } else if (action.equals("getMessages")) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "ACTION: getMessages");
            // A non-containerized server with an existing cache refreshes it. Otherwise, when
            // subscribe() returned true or no cache exists, the cache is rebuilt. Any exception is
            // kept in ex so it can be logged together with the translated error below.
            boolean containerized = Utility.subscribe();
            Exception ex = null;
            try {
                if (!containerized && messages != null) {
                    messages = Utility.refreshMessageHistory();
                } else {
                    messages = Utility.initMessageHistoryCache();
                    if ( messages == null ) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, mn, "Unable to retrieve ManagementConcentrator MBean notifications");
                     }
                }
           
            } catch (Exception e){
                // An error occured, ignore it, but report it properly
                ex = e;
            }

            // After a failed fetch, initialisation is tried once more. If that also fails, the
            // response carries only the error text and description, with no rows.
            if (messages == null) {
                try {
                    messages = Utility.initMessageHistoryCache();
                } catch (Exception e) {
                    ex = e;
                }
            }
            // Both attempts failed: the response holds only error and desc, with no rows, no
            // numRows and no lastShownTotal.
            if (messages == null) {

                String messageCenterError = "";
                String messageCenterDesc = "";

                try {
                    messageCenterError = MessageUtils.message(lang, "messageCenter_generic_error");
                    messageCenterDesc = MessageUtils.message(lang, "messageCenter_generic_error_description");
                } catch (Exception e) {
                    messageCenterError = "The Message Center could not retrieve"
                            + " messages from the catalog service domain.";
                    messageCenterDesc = "Check the catalog service domain is setup correctly"
                            + " and is connected. Ensure that a catalog server is running and the catalog server"
                            + " does not have the Management Concentrator disabled via the server property, enableManagementConcentrator.";

                    LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Failed to translate one or both of these keys: " + 
                                      "messageCenter_generic_error OR messageCenter_generic_error_description", e);
                }

                data.put("error", messageCenterError);
                data.put("desc", messageCenterDesc);
                // SEVERE is logged only when an exception occurred; a plain null result from
                // initMessageHistoryCache leaves only the earlier warning.
                if (ex != null) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, mn, messageCenterError, ex);
                }

                LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Exit: " + data);
                return data;
            }

            // lastShownTotal is the full cache size before filtering, while numRows set by
            // addRowsToData counts only the rows that passed the filter.
            if (messages != null)
                data.put("lastShownTotal", messages.size());
            
            // A filterOp of "any" joins the condition results as a union, any other non-empty
            // value takes their intersection, and null or empty skips filtering entirely.
            String filterOp = (String) GlobalContext.zget("/request/params/filterOp");
            LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Filter operation: " + filterOp);

            if (messages != null && (filterOp != null) && (filterOp.length() > 0)) {
                try {
                    // Condition 1 is always applied, so filterColumn1 and filterValue1 must be
                    // present. A null there throws into the catch below, which logs a warning and
                    // leaves no items or numRows in the response. Conditions 2 and 3 apply only
                    // when their column is non-empty.
                    String filterColumn1 = (String) GlobalContext.zget("/request/params/filterColumn1");
                    String filterCondition1 = (String) GlobalContext.zget("/request/params/filterCondition1");
                    String filterValue1 = (String) GlobalContext.zget("/request/params/filterValue1");
    
                    String filterColumn2 = (String) GlobalContext.zget("/request/params/filterColumn2");
                    String filterCondition2 = (String) GlobalContext.zget("/request/params/filterCondition2");
                    String filterValue2 = (String) GlobalContext.zget("/request/params/filterValue2");
    
                    String filterColumn3 = (String) GlobalContext.zget("/request/params/filterColumn3");
                    String filterCondition3 = (String) GlobalContext.zget("/request/params/filterCondition3");
                    String filterValue3 = (String) GlobalContext.zget("/request/params/filterValue3");
    
                    List<Message> filteredList = new ArrayList<Message>();
                    List<Message> filteredList1 = new ArrayList<Message>();
                    List<Message> filteredList2 = new ArrayList<Message>();
                    List<Message> filteredList3 = new ArrayList<Message>();
    
                    // One pass over the locked queue tests each condition on its own, filling a
                    // separate list per condition.
                    synchronized (messages) {
                        for (Message msg : messages) {
                            if (satisfiesCondition(msg, filterColumn1,
                                    filterCondition1, filterValue1.trim())) {
                                filteredList1.add(msg);
                            }
                            if ((filterColumn2 != null) && (filterColumn2.length() > 0)
                                    && (satisfiesCondition(msg, filterColumn2,
                                            filterCondition2, filterValue2.trim())))
    
                                filteredList2.add(msg);
                            if ((filterColumn3 != null) && (filterColumn3.length() > 0)
                                    && (satisfiesCondition(msg, filterColumn3,
                                            filterCondition3, filterValue3.trim())))
    
                                filteredList3.add(msg);
    
                        }
                    }
                    // Union in order: first the matches of condition 1, then the new matches of 2
                    // and 3, with duplicates found by List.contains through Message equality.
                    // Example: [A,B] and [B,C] give [A,B,C].
                    if (filterOp.equals("any")) {
                        filteredList = filteredList1;
                        for (Message m: filteredList2) {
                            if (!filteredList.contains(m))
                                filteredList.add(m);
                        }
                        for (Message m: filteredList3) {
                            if (!filteredList.contains(m))
                                filteredList.add(m);
                        }
                    } else {
                        // Intersection built from condition 1's list. Unused conditions are
                        // skipped, so their empty lists do not wipe the result. Example: [A,B,C],
                        // [B,C] and [C] give [C].
                        filteredList = filteredList1;
                        if ((filterColumn2 != null) && (filterColumn2.length() > 0))
                            filteredList.retainAll(filteredList2);
                        if ((filterColumn3 != null) && (filterColumn3.length() > 0))
                            filteredList.retainAll(filteredList3);
                    }
    
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "filteredList: " + filteredList.toString());
                    addRowsToData(data, filteredList);
    
                } catch (Exception e) {
                    String error = "";
                    try {
                        error = MessageUtils.message(lang, "messageCenter_filter_excpetion");
                    } catch (IOException ioEx) {
                        error = "The message center was not able to apply the filter.";
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, error, ioEx);
                    }

                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, mn, error, e);
                }
            } else {
                // Without a filter, the shared cache itself is paged, and addRowsToData re-sorts
                // it in place.
                addRowsToData(data, (List<Message>) messages);
            }
        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Exit: return data:" + data);
        return data;
    }
     
    /**
     * =============================================================================
     * Method: updateMessageCenter
     * -----------------------------------------------------------------------------
     * @param msgCenterSettings - input from the UI
     * @return Boolean, {true} if successful
     * =============================================================================
     */
    public synchronized static Boolean updateMessageCenter(Map<String,Object> msgCenterSettings) {
        // Static and synchronized on the class, so settings updates are serialized with
        // getMessageCenterSettings and messageCenterTask. A request with a task key is handed to
        // messageCenterTask, and its returned map is not examined. Without a task key, a changed
        // enableManagementConcentrator value is stored locally. True is returned once the admin
        // branch completes.
        final String mn = "updateMessageCenter";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, mn, new Object[] {msgCenterSettings});
        } 
        
        if (isUserAdmin()) {
            // Start a task 
            if (msgCenterSettings.containsKey("task")) {
                messageCenterTask(msgCenterSettings);

            // If a local update is needed, check to see if the value needs updating, then update  
            } else {
                String newSetting = (String)msgCenterSettings.get("enableManagementConcentrator");
                if (newSetting != null) {
                    // The stored value must exist, because equals is called on it. Equal values
                    // mean no change and produce a 500 error. Example: stored "true" and new
                    // "true" give messageCenter_already_enabled, and any other equal pair gives
                    // messageCenter_already_disabled.
                    if (GlobalContext.zget("/storage/enableManagementConcentrator").equals(newSetting)) {
                        
                        String commonMsgId = newSetting.equals("true") ? "messageCenter_already_enabled" : "messageCenter_already_disabled";
                        return RenderUtils.renderError(500, commonMsgId, null, new ArrayList<String>(), "application/json");
                    }
                    GlobalContext.zput("/storage/enableManagementConcentrator", newSetting);
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.exiting(CLASS_NAME, mn);
            }
            return true;
        }   
        // Users who are not admins get a 401 rendered error with message id RM10264, and nothing
        // is changed.
        return RenderUtils.renderError(401, "RM10264", null, null, "application/json");
    }   

    /**
     * Determine if the current user is a console administrator by searching the user context
     */
    private static boolean isUserAdmin(){
        // The session id is read from /user/session#id as a Number. Any exception, such as a
        // missing id, the wrong type or an AccessControls failure, is logged and treated as not
        // admin.
        boolean isAdmin = false;
        try {
            isAdmin = AccessControls.isAdmin(((Number)GlobalContext.zget("/user/session#id")).intValue());
        } catch (Exception ex) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isUserAdmin", "Could not determine if user had admin permissions", ex);
        }
        return isAdmin;
    }
    
    /**
     * =============================================================================
     * Method: getMessageCenterSettings
     * -----------------------------------------------------------------------------
     * return values for the message center
     * -----------------------------------------------------------------------------
     * @return The information about the message center's current operation.
     * =============================================================================
     */
    public synchronized static Object getMessageCenterSettings() {
        // Builds the reply for the getManagementConcentratorValues action. On an appliance it
        // holds the stored value under enableManagementConcentrator_s and the appliance value
        // under enableManagementConcentrator_a, each only when non-null, plus isUserAdmin.
        Map<String,Object> rc = new HashMap<String,Object>();
        
        if (com.ibm.ws.xsa.common.Utility.isAppliance()) {
          Object enableMessageCenterStorage = GlobalContext.zget("/storage/enableManagementConcentrator");

          // This updates the same static field that getGridData checks, so a fresh read here also
          // changes what later getGridData calls see.
          if (RESTUtils.isApplianceZoneAvailable())
            enableMessageCenterAppliance = GlobalContext.zget("/appliance/enableManagementConcentrator");
          
          if (enableMessageCenterStorage != null)
            rc.put("enableManagementConcentrator_s",enableMessageCenterStorage);

          if (enableMessageCenterAppliance != null)
            rc.put("enableManagementConcentrator_a", enableMessageCenterAppliance);

          rc.put("isUserAdmin", isUserAdmin());
        } 
        else {
          // not an appliance: always report the message center as enabled
          rc.put("enableManagementConcentrator_a", "true");
        }
    
        return rc;
    }
    
    /*
     * =============================================================================
     * Method: messageCenterTask
     * -----------------------------------------------------------------------------
     * apply the messageCenterSettings for task to manage collective
     * -----------------------------------------------------------------------------
     * @param options settings for the task
     * @return Map, the options, with the task id when a task was started
     * =============================================================================
     */
    private synchronized static Map<String,Object> messageCenterTask(Map<String,Object> options) {
        // With remoteAppliance set, the options are forwarded to that appliance and the local
        // subscription and settings are mirrored. Otherwise a message_center task is created
        // locally. The options map is returned, with taskId added when a task starts.
        final String mn = "messageCenterTask";
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, mn, new Object[] {options});
        }

        // 
        // post change to the remote appliance
        //
        if (options.containsKey("remoteAppliance")) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, mn, "remote applyMessageCenterSettings, use original task");
            }
            try {
                // The options are posted to /resources/mc through SSLUtils. A code of 300 or more
                // renders that error and returns before any local subscription or setting changes.
                Map<String,Object> msgCenterOriginalTaskResult  = SSLUtils.sslRequestToXsaAdmin(options, "/resources/mc");

                int code = (Integer)msgCenterOriginalTaskResult.get("code");
                if(code >= 300){
                    RenderUtils.renderError(code, "message_center.contact.failure");
                    return options;
                }

                // The options must carry enableManagementConcentrator; a null value throws and is
                // logged as a contact failure. Exactly "false" unsubscribes and any other value
                // subscribes. The value is then written to both the appliance and storage trees,
                // so getGridData and getMessageCenterSettings see it.
                String enableManagementConcentrator = (String)options.get("enableManagementConcentrator");
                
                if (enableManagementConcentrator.equals("false")) {
                    Utility.unsubscribe();
                } else {
                    Utility.subscribe();
                }
     
                // update the zObj appliance and storage settings
                GlobalContext.zput("/appliance/enableManagementConcentrator", enableManagementConcentrator);
                GlobalContext.zput("/storage/enableManagementConcentrator", enableManagementConcentrator);
                
            } catch (Exception e) {
                // Any exception, including a missing code in the reply, is only logged; the
                // options are returned unchanged.
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, mn, "Failed to contact remote appliance", e);
            }

        //
        // apply changes to current connected appliance
        //
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, mn, "startup task to update enableManagementConcentrator");
            }

            // The task is given the value already in storage, not one taken from options.
            Object enableManagementConcentrator = GlobalContext.zget("/storage/enableManagementConcentrator");

            Map<String, Object> taskcore = new HashMap<String, Object>();
            taskcore.put("type", "message_center");

            Map<String, Object> taskdata = new HashMap<String, Object>();
            taskdata.put("enableManagementConcentrator", enableManagementConcentrator);

            try {
                // On success the new task id is added to options; on failure a 400 error is
                // rendered and options has no taskId.
                options.put("taskId", TaskManager.createTask(taskcore, taskdata));
            } catch (Exception e) {
                int status = 400;
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, mn, e.getLocalizedMessage(), e);
                RenderUtils.renderError(status, "message_center.couldNotLauchTask");
            }
        }
        
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, mn);
        }
        return options;
    }
    
    
    
    
    /**
     * A message can be toasted when its severity is the SEVERE level name, or when its text begins
     * with either of the two message-id prefixes, whatever its severity.
     */
    private boolean canToast (Message msg) {
        // Only toast severe messages and CWOBJ8250 / CWOBJ8251 messages
        if(msg.getSeverity().equals(Level.SEVERE.getName())) {
            return true;
        } else if(msg.getMessage().startsWith("CWOBJ8250")) {
            return true;
        } else if (msg.getMessage().startsWith("CWOBJ8251")) {
            return true;
        } else return false;
    }
    
    /**
     * The toast type is "info" for the two message-id prefixes and "error" for everything else.
     * Example: a SEVERE message starting with CWOBJ8250 is toasted as "info", while a SEVERE
     * message with another text is toasted as "error".
     */
    private String getType (Message msg) {
        if(msg.getMessage().startsWith("CWOBJ8250")) {
            return "info";
        } else if (msg.getMessage().startsWith("CWOBJ8251")) {
            return "info";
        } else return "error";
    }

    
    /**
     * Tests one message against one column, condition and value. The column "any" ORs the five
     * columns with the same condition and value. An unknown column or a condition the column does
     * not support gives false. Exceptions inside a column branch are logged and give false. Under
     * "any", a text value that makes the DATE branch throw still lets the MESSAGE or SOURCE
     * branches match.
     */
    private boolean satisfiesCondition(Message msg, String column,
            String condition, String value) {

        final String mn = "satisfiesCondition";

        if (column.equals("any")) {
            return (satisfiesCondition(msg, ID, condition, value)
                    || satisfiesCondition(msg, SEVERITY, condition, value)
                    || satisfiesCondition(msg, DATE, condition, value)
                    || satisfiesCondition(msg, MESSAGE, condition, value) || (satisfiesCondition(
                        msg, SOURCE, condition, value)));
        } else {
            try {
                if (column.equals(ID)) {
                    String id = msg.getId().toString();
                    if (condition.equals("contains")) {
                        if (id.contains(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("equal")) {
                        if (id.equals(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("startsWith")) {
                        if (id.startsWith(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("endsWith")) {
                        if (id.endsWith(value))
                            return true;
                        return false;
                    }
                    return false;
                } else if (column.equals(SEVERITY)) {
                    // Level names are replaced by the text the request sends under the INFO,
                    // WARNING or SEVERE parameters, so the filter value is compared against that
                    // text. If the parameter is missing, severity becomes null and the comparison
                    // throws, which is caught below and gives false. Only contains and equal are
                    // supported here.
                    String severity = msg.getSeverity();
                    if (severity.equals(Level.INFO.getName()))
                        severity = (String) GlobalContext.zget("/request/params/INFO");
                    else if (severity.equals(Level.WARNING.getName()))
                        severity = (String) GlobalContext.zget("/request/params/WARNING");
                    else if (severity.equals(Level.SEVERE.getName()))
                        severity = (String) GlobalContext.zget("/request/params/SEVERE");
                    if (condition.equals("contains")) {
                        if (severity.contains(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("equal")) {
                        if (severity.equals(value))
                            return true;
                        return false;
                    }
                    return false;

                } else if (column.equals(MESSAGE)) {
                    String messageString = msg.getMessage();
                    if (condition.equals("contains")) {
                        if (messageString.contains(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("equal")) {
                        if (messageString.equals(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("startsWith")) {
                        if (messageString.startsWith(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("endsWith")) {
                        if (messageString.endsWith(value))
                            return true;
                        return false;
                    }
                    return false;
                } else if (column.equals(SOURCE)) {
                    String source = msg.getSource();
                    if (condition.equals("contains")) {
                        if (source.contains(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("equal")) {
                        if (source.equals(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("startsWith")) {
                        if (source.startsWith(value))
                            return true;
                        return false;
                    }
                    if (condition.equals("endsWith")) {
                        if (source.endsWith(value))
                            return true;
                        return false;
                    }
                    return false;
                } else if (column.equals(DATE)) {
                    // strategy: first compare the year of the passed in
                    // value with the year of the time stamp of the msg;
                    // if in the same year, compare their day of the year.
                    Long datetimeInMS = new Long(value);
                    Calendar datetime = Calendar.getInstance();
                    datetime.setTimeInMillis(datetimeInMS);
                    int yearValue = datetime.get(Calendar.YEAR);
                    int dayOfYearValue = datetime.get(Calendar.DAY_OF_YEAR);
                    Calendar timestamp = Calendar.getInstance();
                    timestamp.setTimeInMillis(msg.getTimestamp());
                    int yearTime = timestamp.get(Calendar.YEAR);
                    int dayOfYearTime = timestamp.get(Calendar.DAY_OF_YEAR);

                    if (condition.equals("equal")) {
                        if ((dayOfYearValue == dayOfYearTime)
                                && (yearValue == yearTime))
                            return true;
                        return false;
                    }
                    if (condition.equals("less")) {
                        if (yearTime < yearValue)
                            return true;
                        if (yearTime == yearValue
                                && (dayOfYearTime < dayOfYearValue))
                            return true;
                        return false;
                    }
                    if (condition.equals("larger")) {
                        if (yearTime > yearValue)
                            return true;
                        if (yearTime == yearValue
                                && (dayOfYearTime > dayOfYearValue))
                            return true;
                        return false;
                    }
                    return false;

                } else
                    return false;
            } catch (Exception any) {
                // Any failure here, such as a non-numeric date value or a null field, only logs a
                // warning and counts as no match, so the filter still returns the other messages.
                String messageCenterException = "";
                try {
                    messageCenterException = MessageUtils.message(lang, "messageCenter_filter_excpetion");
                } catch (IOException e) {
                    messageCenterException = "The message center was not able to apply the filter. Excpetion was caught:";
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Failed to translate key: " + "messageCenter_filter_excpetion", e);
                }

                LogHelper.log(logger, Level.WARNING, CLASS_NAME, mn, messageCenterException);
                return false;
            }
        }
    }

    /**
     * Sorts the given list in place under its own lock by sortingComparator, then copies the
     * start/count window into items. When no filter is used this is the shared cache, so its order
     * changes for other readers. With a null list, neither numRows nor items is set.
     */
    private void addRowsToData(Map<String, Object> data,
            List<Message> messages) {
        final String mn = "addRowsToData";

        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Enter");
        data.put("identifier", "uniqueId");
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        if (messages != null) {
            synchronized (messages) {
                Utility.sortMessageHistory((List<Message>) messages, sortingComparator);

                // start must not be negative, or get throws. Example: start 20, count 10 and 25
                // messages give rows 20 to 24 and numRows 25; a start past the end gives an empty
                // items list.
                for (int i = start; i < start + count && i < messages.size(); i++) {
                    addItem(messages.get(i), items);
                }
                data.put("numRows", messages.size());
                data.put("items", items);
            }
        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME, mn, "Exit");
    }

    /**
     * uniqueId is the row's 1-based position in this page, not the message id. It restarts at 1 on
     * every page, and it is the key named by the identifier entry. time holds the timestamp's
     * string form.
     */
    private void addItem(Message msg, List<Map<String, Object>> items) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put(ID, msg.getId());
        item.put(SEVERITY, msg.getSeverity());
        item.put(MESSAGE, msg.getMessage());
        item.put("time", msg.getTimestamp().toString());
        item.put(SOURCE, msg.getSource());
        item.put("uniqueId", items.size() + 1);
        items.add(item);
    }

}
