package com.ibm.ws.xsa.common.message;

import com.ibm.websphere.objectgrid.management.ManagementConcentratorMBean;
import com.ibm.ws.xsa.connections.MBeanHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

/**
 * This class contains handy functions to help work with the Message Hub.
 */
public class Utility {
    private static final String       CLASS_NAME            = Utility.class.getCanonicalName();
    private static final Logger       logger                = Logger.getLogger(CLASS_NAME);

    /**
     * Upper bound on cached messages. Before each single-message offer, pruneHistory removes head
     * elements until the size is below this value, so 1000 cached messages drop to 999 and the
     * offer brings the count back to 1000. Bulk loads of the entire history are never trimmed.
     */
    private static final int          MAX_HISTORY_SIZE      = 1000;

    /**
     * Key of the shared message cache in GlobalContext. The stored object must be both a Queue and
     * a List, because callers cast it to List for sorting.
     */
    public static String              MESSAGES_CACHE        = "/tmp/messages_cache";
    public static String              HUB_SUBSCRIBER_THREAD = "/tmp/hub_subscriber_thread";

    /**
     * Set to 0 when a cache is created, and to the lowest cached ID on each incremental refresh.
     */
    private static Long               lastCachedSequenceID  = null;

    /**
     * Sentinel start value that selects the no-argument history call on the MBean instead of a
     * range query.
     */
    private final static int          ENTIRE_HISTORY        = -1;

    /**
     * Return a string value containing the ZSession ID.
     * 
     * @return The ZSession ID
     */
    public static String getZSessionID() {
        final String fn = "getZSessionID";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Enter");
        String sessionId = null;
        // Null when the request carries no cookies, in which case null is returned.
        Map map = (Map) GlobalContext.zget("/request/cookies/in");
        if (map != null) {
            List list = (List) map.get("zsessionid");
            if (list != null) {
                // Only the first zsessionid cookie is read; the list is assumed to hold at least
                // one element.
                Cookie zsessionCookie = (Cookie) list.get(0);
                sessionId = zsessionCookie.getValue();
            } else
                LogHelper.log(logger, Level.INFO, CLASS_NAME, fn, "ZSESSIONID WAS NULL");

        }
        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Exit: " + sessionId);
        return sessionId;
    }

    /**
     * Subscribe to the Message Hub. A new subscriber thread is created if none exists, if the
     * existing one has terminated, or if isStopped() reports it was stopped.
     * 
     * @return True if a new thread was created. False if a running thread already existed.
     */
    public synchronized static boolean subscribe() {
        final String fn = "subscribe";
        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Enter");
        boolean result = false;

        // The subscriber thread lives in GlobalContext, so every caller shares one thread. The
        // method is synchronized so two callers cannot both find it missing and start two threads.
        SubscribeToMessageHubThread subscribeToMessageHub = (SubscribeToMessageHubThread) GlobalContext.zget(HUB_SUBSCRIBER_THREAD);

        // A thread that was only stopped through stopListener may still be alive, so isStopped is
        // checked as well as TERMINATED.
        if (subscribeToMessageHub == null || subscribeToMessageHub.getState().equals(Thread.State.TERMINATED) || subscribeToMessageHub.isStopped()) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Subscriber thread was terminated. Creating a new one");
            subscribeToMessageHub = new SubscribeToMessageHubThread();
            subscribeToMessageHub.start();
            // The new thread replaces the old entry. An old thread that is stopped but still alive
            // is not joined here.
            GlobalContext.zput(HUB_SUBSCRIBER_THREAD, subscribeToMessageHub);
            result = true;
        }
        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Exit: " + result);
        return result;
    }

    /**
     * Unsubscribe from the message hub: stops the subscriber thread's listener and clears the
     * message cache.
     */
    public synchronized static void unsubscribe() {
        final String fn = "unsubscribe";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Enter");
        SubscribeToMessageHubThread subscriberThread = (SubscribeToMessageHubThread) GlobalContext.zget(HUB_SUBSCRIBER_THREAD);
        // Only the listener is stopped; the thread stays in GlobalContext, and the next subscribe
        // replaces it because isStopped reports true.
        if (subscriberThread != null)
            subscriberThread.stopListener();

        // clear the notification messages cache
        GlobalContext.zdelete(MESSAGES_CACHE);

        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Exit");
    }

    /**
     * Retrieves the entire message history, stores it in the cache and subscribes to the message
     * hub.
     * 
     * @return The cached queue of Message objects.
     */
    public static Queue<Message> initMessageHistoryCache() {
        final String fn = "initMessageHistoryCache";
        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Enter");

        // Needs a working MBean connection. On failure an empty queue comes back rather than null.
        Queue history = getMessageHistory(ENTIRE_HISTORY);

        // [STEP 1] check first if the entire notification messages history
        // existed
        if (history == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, fn, "Failed to retrieve notification messages");
            return history;
        }

        // Locks the queue that becomes the shared cache, the same monitor that add and refresh
        // lock.
        synchronized (history) {
            // [STEP 2] reorder notification messages
            sortMessageHistory((List) history, "id");

            // [STEP 3] put entire notification messages into a cache
            boolean success = GlobalContext.zput(MESSAGES_CACHE, history);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "caching [" + history.size() + "] notification messages [success: " + success + "]");

            // [STEP 4] fetch cache to verify everything is ok
            lastCachedSequenceID = new Long(0);
            // Returns whatever GlobalContext now stores under the key, not necessarily the local
            // queue.
            history = (Queue) GlobalContext.zget(MESSAGES_CACHE);
        }

        // [STEP 5] subscribe to the message hub for any new alerts if not done
        // yet
        subscribe();

        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Exit: " + history);
        return history;
    }

    /**
     * Add Notification Message to the cached Queue of messages
     */
    public static void addNotificationMessageToCache(Notification notification) {

        // The cache must already exist. Synchronizing on a missing entry throws
        // NullPointerException.
        Queue history = (Queue) GlobalContext.zget(MESSAGES_CACHE);

        // synchronize the queue before adding to the cache
        synchronized (history) {
            // prune the queue if it reached the max limit
            pruneHistory(history);

            // add notification message to the cache
            history.offer(getNotificationMessage(notification));
        }
    }

    /**
     * Update the cache of queued Notification Messages.
     * 
     * @return The new or refreshed cache of queued Message objects.
     * @throws Exception
     */
    public static Queue<Message> refreshMessageHistory() throws Exception {
        final String fn = "refreshMessageHistory";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Enter");

        // if cache is null then we must assume this is the first time retrieving
        // a cache for messages history
        Queue history = (Queue) GlobalContext.zget(MESSAGES_CACHE);

        // create new cache is history is null
        if (history == null) {
            // LinkedList is used because the cache must serve both as a Queue and as a List for
            // sorting and ID lookups.
            history = new LinkedList();
            boolean success = GlobalContext.zput(MESSAGES_CACHE, history);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Initialized message history cache [success: " + success + "]");

            // initialize the last cached ID to zero
            lastCachedSequenceID = new Long(0);
        }

        // synchronize the queue before adding or removing elements
        // from the list
        synchronized (history) {
            // check if queue is empty
            if (history.isEmpty()) {
                // update cache with messages from the history
                history.addAll(getMessageHistory(ENTIRE_HISTORY));
            } else {
                // check if new notifications arrived and then update
                // the cache with new notifications such that IDs are distinct
                try {
                    // [STEP 1] re-sort list based on ID
                    sortMessageHistory((List) history, "id");

                    // [STEP 2] get a new list starting from the first cached
                    // ID
                    lastCachedSequenceID = ((List<Message>) history).get(0).getId();
                    // After the ascending sort, index 0 holds the lowest cached ID. The fetch
                    // therefore overlaps messages already cached, and containsId filters them out.
                    // Example: cache 5..9, fetch returns 5..12, and only 10, 11 and 12 are added.
                    Queue newList = getMessageHistory(lastCachedSequenceID);

                    // This count includes messages already in the cache, not just the ones that
                    // will be added.
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Caching [" + newList.size() + "] new notification messages...");

                    // [STEP 3] update cache with new notifications only
                    for (Message message : (Queue<Message>) newList) {

                        // add only if this notification is not part of the
                        // queue
                        if (!containsId((List) history, message.getId())) {
                            // prune before adding the element to keep the
                            // cache within the limit
                            pruneHistory(history);

                            if (!history.offer(message))
                                LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Failed to cache notification ID: ", message.getId());
                        }
                    }

                    LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Cache [" + newList.size() + "] new notification messages.");
                } catch (Exception e) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, fn, "Failed to update message history cache: " + e);
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Clearing and caching new message history.");

                    // clear queue and attempt to cache entire history again
                    history.clear();
                    // Any failure during the incremental update falls back to a full reload of the
                    // cache.
                    history.addAll(getMessageHistory(ENTIRE_HISTORY));
                }
            }
        }

        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Exit: " + history);
        return history;
    }

    /**
     * Prune notification history if max limit is reached
     * 
     * @param history
     */
    private static void pruneHistory(final Queue<Message> history) {
        // validate
        if (history == null || history.isEmpty())
            return;

        // reorder list to ensure we remove the right objects
        sortMessageHistory((List) history, "-id");

        // remove elements until the size is below the limit
        while (history.size() >= MAX_HISTORY_SIZE)
            history.remove();
    }

    /**
     * Overwritten by initMessageHistoryCache and refreshMessageHistory.
     */
    public static void setLastCachedSequenceID(final Long id) {
        lastCachedSequenceID = id;
    }

    public static Long getLastCachedSequenceID() {
        return lastCachedSequenceID;
    }

    /**
     * Sort contents of the messageHistory list
     */
    public static void sortMessageHistory(final List<Message> list, final String key) {
        final String fn = "sortList";
        LogHelper.log(logger, Level.FINEST, CLASS_NAME, fn, "Enter: ", key);

        if (list != null && key != null) {
            // Locks the same monitor callers already hold; Java monitors are reentrant. An
            // unrecognised key leaves the list unchanged.
            synchronized (list) {
                // sort the notification history based on key
                if (key.equalsIgnoreCase("message"))
                    Collections.sort(list, new AscendingOrderMessageComparator());
                else if (key.equalsIgnoreCase("time"))
                    Collections.sort(list, new AscendingOrderTimeComparator());
                else if (key.equalsIgnoreCase("id"))
                    Collections.sort(list, new AscendingOrderIDComparator());
                else if (key.equalsIgnoreCase("source"))
                    Collections.sort(list, new AscendingOrderSourceComparator());
                else if (key.equalsIgnoreCase("severity"))
                    Collections.sort(list, new AscendingOrderSeverityComparator());

                // descended sort messages
                else if (key.equalsIgnoreCase("-message"))
                    Collections.sort(list, new DescendingOrderMessageComparator());
                else if (key.equalsIgnoreCase("-time"))
                    Collections.sort(list, new DescendingOrderTimeComparator());
                else if (key.equalsIgnoreCase("-id"))
                    Collections.sort(list, new DescendingOrderIDComparator());
                else if (key.equalsIgnoreCase("-source"))
                    Collections.sort(list, new DescendingOrderSourceComparator());
                else if (key.equalsIgnoreCase("-severity"))
                    Collections.sort(list, new DescendingOrderSeverityComparator());
            }
        }

        LogHelper.log(logger, Level.FINEST, CLASS_NAME, fn, "Exit: " + list);
    }

    /**
     * Returns notification messages starting at the specified sequence ID
     * 
     * @param start
     *            the sequence ID to start reading the notification history
     * @return
     */
    private static Queue<Message> getMessageHistory(final long start) {
        final String fn = "getMessageHistory";
        // The MBean is queried before the Enter log is written.
        List<Notification> notifications = getNotificationHistory(start);

        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Enter: ");

        // create a queue to cache the notification history
        Queue<Message> cache = new LinkedList<Message>();

        // cache result if not null
        if (notifications != null) {
            // The notification list is null when both attempts in getNotificationHistory failed or
            // no MBean was obtained. An empty queue is returned in that case.
            LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Notification History size = ", notifications.size());

            for (Notification notification : notifications) {
                if (!cache.offer(getNotificationMessage(notification)))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Failed to cache notification ID: ", notification.getSequenceNumber());
            }
        } else
            LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Notification History does not exist for message " + start);

        LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Exit: " + cache);
        return cache;
    }

    /**
     * Returns an instance of Message object filled with information found in notification
     * 
     * @param notification
     * @return well-formed instance of Message
     */
    private static Message getNotificationMessage(Notification notification) {
        // get custom notification properties
        CompositeData ucData = (CompositeData) notification.getUserData();
        // The user data must be a CompositeData whose type defines both SeverityLevel and
        // SourceServer. CompositeData.get throws InvalidKeyException for an undefined key, and
        // null user data throws NullPointerException.
        String severity = (String) ucData.get("SeverityLevel");
        String source = (String) ucData.get("SourceServer");
        String message = notification.getMessage();

        // Missing fields become empty strings, so a Message never carries null for severity,
        // message or source.
        if (severity == null)
            severity = "";
        if (message == null)
            message = "";
        if (source == null)
            source = "";

        // The last argument is the local time the Message was built, separate from the
        // notification's own timestamp.
        return new Message(notification.getSequenceNumber(), severity, message, notification.getTimeStamp(), source, System.currentTimeMillis());
    }

    /**
     * Returns a list of OpenXS notifications starting from the specified OpenXS notification ID
     * The retrieved notifications are those received by the OpenXS server through the data
     * grid.
     * <p>
     * This method also handles re-establishing connection to the ManagementConcentrator MBean
     * should the first attempt fail.
     * 
     * @param start
     *            a starting sequence ID to retrieve notifications from
     * @return
     */
    private static List<Notification> getNotificationHistory(final long start) {
        List notifications = null;

        try {
            // try to retrieve notifications
            notifications = getNotificationHistoryInternalLogic(start);

        } catch (Exception e) {

            // Only one retry is made. If it also fails, null is returned.
            try {
                // re-connect to the management concentrator MBean
                final String fn = "getNotificationHistory";
                LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Failed to get notification history. " + "Resetting connection to management concentrator.");
                // unsubscribe also deletes MESSAGES_CACHE from GlobalContext. A caller already
                // holding the queue keeps working on an object that is no longer stored there.
                unsubscribe();
                subscribe();

                // retry to retrieve notifications
                notifications = getNotificationHistoryInternalLogic(start);

            } catch (Exception re) {
                re.printStackTrace();

                // we tried, log the problem.
                final String fn = "getNotificationHistory";
                // Prefers the cause's text, since the outer exception often only wraps it.
                String msg = re.getCause() == null ? re.toString() : re.getCause().toString();
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, fn, "Failed to retrieve notification history starting from ID: " + start + "\n" + msg);
            }
        }

        final String fn = "getNotificationHistory";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, fn, "Notification history starting with [" + start + "] - size: "
                        + (notifications == null ? "0" : notifications.size()));
        // Null when no history could be read. getMessageHistory turns that into an empty queue.
        return notifications;
    }

    /**
     * Internal logic to handle notifications retrieval
     * 
     * @param start
     * @return
     * @throws Exception
     */
    private static List<Notification> getNotificationHistoryInternalLogic(final long start) throws Exception {
        List notifications = null;
        ManagementConcentratorMBean mbean = getManagementConcentratorMBean();

        if (mbean != null) {
            // Long.MAX_VALUE leaves the range open-ended, so every notification from start onward
            // is requested.
            notifications = (start == ENTIRE_HISTORY) ? mbean.getFormattedMessageHistory() : mbean.getFormattedMessageHistory(start, Long.MAX_VALUE);
        }

        return notifications;
    }

    /**
     * Returns a connection to the ManagementConcentrator MBean to retrieve notifications. If the
     * first attempt to connect to the catalog server fails, it retries with a new connector.
     * You can also use this method to re-establish connection to the MBean if necessary.
     * 
     * @return null if unable to get connection
     */
    private static ManagementConcentratorMBean getManagementConcentratorMBean() {
        ManagementConcentratorMBean mbean = null;
        Exception exp = null;

        try {
            // [1] get the JMX connector to the management concentrator
            JMXConnector connector = MBeanHelper.getCatalogServerConnector(null, null, false);
            if (connector != null) {
                mbean = MBeanHelper.getManagementConcentratorMBean(connector);
            }
        } catch (Exception ce) {
            try {
                mbean = MBeanHelper.getManagementConcentratorMBean(MBeanHelper.getCatalogServerConnector(null, null, true));
            } catch (Exception le) {
                // Records that the retry itself failed, which decides the WARNING log below.
                exp = le;
            }
        }

        // If mbean is null then something went wrong
        if (mbean == null) {
            final String fn = "getManagementConcentratorMBean";

            LogHelper.log(logger, Level.FINE, CLASS_NAME, fn, "Failed to retrieve ManagementConcentrator MBean");

            // the reconnect attempt also failed
            if (exp != null) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, fn, "Failed to reconnect to the ManagementConcentrator MBean");
            }
        }

        return mbean;
    }

    /**
     * Checks if the specified list contains a Message with the specified ID
     * 
     * @param list
     *            the list to traverse objects from
     * @param id
     *            the ID of the notification to match
     * @return true if list contains an instance of Message with the specified ID
     */
    private static boolean containsId(List<Message> list, Long id) {
        boolean result = false;

        // Callers already hold this lock, so re-entering it does not block.
        synchronized (list) {
            for (Message message : list) {
                // IDs are compared with equals because they are boxed Long values. Reference
                // comparison only matches for cached small values between -128 and 127.
                if (message.getId().equals(id)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
