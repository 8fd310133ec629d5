/*
 * Exercises the message center as the back end does. MessageCenterTask, given its parameters
 * inside a pushed event, turns the management concentrator on and is audited. A grid notification
 * is then sent until the subscriber thread has put it into the message cache. getMessages requests
 * list it, filtered and sorted by each column. Unsubscribing clears the cache and stops the
 * thread. The two concentrator settings are saved first and restored in finally, and deleted again
 * if they were absent.
 */
package com.ibm.ws.xsa.messagecenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.rainmaker.auditing.AuditLogger;
import com.ibm.websphere.rainmaker.auditing.AuditLoggerHelper;
import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.xsa.common.message.Message;
import com.ibm.ws.xsa.common.message.SubscribeToMessageHubThread;
import com.ibm.ws.xsa.common.message.Utility;
import com.ibm.ws.xsa.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/**
 * The message center: the task that starts the management concentrator, the subscription to the
 * grid's notifications, and the listing, sorting, filtering and deletion of the messages.
 */
class MessageCenterTest {
    /**
     * Sent as the grid notification; its text contains "health test", the value the filter in
     * list() matches.
     */
    private static final String TEXT = "CWOBJ9999E: health test notification";

    @Test
    @SuppressWarnings("unchecked")
    void notificationsOfTheGridAreListedSortedFilteredAndDeleted() throws Exception {
        HostTestSupport.start();
        Object stored = GlobalContext.zget("/storage/enableManagementConcentrator");
        Object applied = GlobalContext.zget("/appliance/enableManagementConcentrator");
        // The stored setting is turned on before the task runs, and the applied setting is
        // expected to follow it.
        GlobalContext.zput("/storage/enableManagementConcentrator", "true");
        List<LogRecord> audits = new ArrayList<LogRecord>();
        // Collects every audit record published during the test; flush and close have nothing to
        // do.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                audits.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // the audit logger is set up (its handlers reset) before the handler is added
        assertNotNull(AuditLoggerHelper.alogger);
        // Added to the audit prefix logger and removed in finally, so it sees only this test's
        // records.
        Logger audit = Logger.getLogger(AuditLogger.AUDIT_PREFIX);
        audit.addHandler(handler);
        try {
            MessageCenterTask task = new MessageCenterTask();
            // onCreateTask reads its parameters from /event/parms, which exists only inside a
            // pushed event. popEvent in finally closes that scope even if onCreateTask throws.
            GlobalContext.pushEvent();
            try {
                GlobalContext.zput("/event/parms", new HashMap<String, Object>(Map.of("enableManagementConcentrator", "true")));
                task.onCreateTask();
            } finally {
                GlobalContext.popEvent();
            }
            // execute() runs after the event is popped; its status and the applied setting show
            // whether the concentrator was enabled.
            task.execute();
            assertEquals(Task.Status.success, task.getStatus());
            assertEquals("true", GlobalContext.zget("/appliance/enableManagementConcentrator"));
            // a successful update is audited
            assertTrue(audits.stream().anyMatch(r -> Arrays.asList(r.getParameters()).contains("Message Center Config")), audits.toString());

            // A listing made before any notification is sent; its result is not checked.
            list("id", null);
            // the subscriber thread puts the new notification into the cache (a notification sent
            // before its listener is registered is not delivered, so one is sent until one arrives)
            Queue<Message> cache = (Queue<Message>) GlobalContext.zget(Utility.MESSAGES_CACHE);
            // Checks up to 100 times, 100 ms apart, for about 10 seconds. A notification is resent
            // on every tenth pass (0, 10, ... 90), so at most 10 are sent before one appears in
            // the cache.
            for (int i = 0; i < 100 && cache.stream().noneMatch(m -> m.getMessage().equals(TEXT)); i++) {
                if (i % 10 == 0) {
                    InMemoryCatalog.getInstance().notify(InMemoryCatalog.GRID_UPDATED, "SEVERE", TEXT);
                }
                Thread.sleep(100);
            }
            assertTrue(cache.stream().anyMatch(m -> m.getMessage().equals(TEXT)));

            // Every row that passes the filter must be TEXT with severity SEVERE, since several
            // copies may have been sent.
            List<Map<String, Object>> found = (List<Map<String, Object>>) list("id", "contains").get("items");
            assertTrue(found.size() > 0);
            for (Map<String, Object> item : found) {
                assertEquals(TEXT, item.get("message"));
                assertEquals("SEVERE", item.get("severity"));
            }

            // each comparator and its reverse order the rows in opposite directions
            for (String column : new String[] { "id", "time", "severity", "source", "message" }) {
                // Which of a column name and its "-" form sorts ascending is not fixed here, so
                // either direction passes as long as the two lists run opposite ways.
                List<Comparable<Object>> up = column(list(column, null), column);
                List<Comparable<Object>> down = column(list("-" + column, null), column);
                boolean ascending = sorted(up, Comparator.naturalOrder()) && sorted(down, Comparator.reverseOrder());
                boolean descending = sorted(up, Comparator.reverseOrder()) && sorted(down, Comparator.naturalOrder());
                assertTrue(ascending || descending, column + ": " + up + " / " + down);
            }

            // Unsubscribing removes the cache from the context and leaves the subscriber thread
            // stopped.
            Utility.unsubscribe();
            assertNull(GlobalContext.zget(Utility.MESSAGES_CACHE));
            assertTrue(((SubscribeToMessageHubThread) GlobalContext.zget(Utility.HUB_SUBSCRIBER_THREAD)).isStopped());
        } finally {
            audit.removeHandler(handler);
            restore("/storage/enableManagementConcentrator", stored);
            restore("/appliance/enableManagementConcentrator", applied);
        }
    }

    /**
     * A null saved value means the path was absent, so the path is deleted rather than set to
     * null.
     */
    private static void restore(String path, Object value) {
        if (value == null) {
            GlobalContext.zdelete(path);
        } else {
            GlobalContext.zput(path, value);
        }
    }

    /** The message center's answer to a getMessages request; filter "contains" keeps TEXT only. */
    private static Map<String, Object> list(String sort, String filter) {
        // The parameters live in a request scope opened here and always closed in finally. Start 0
        // and count 1000 ask for up to 1000 rows in one page.
        GlobalContext.beginRequest();
        try {
            GlobalContext.zput("/request/params/action", "getMessages");
            GlobalContext.zput("/request/params/sort", sort);
            GlobalContext.zput("/request/params/start", "0");
            GlobalContext.zput("/request/params/count", "1000");
            if (filter != null) {
                // Sets one filter on the message column with the given condition and the value
                // "health test"; filterOp "all" requires it to hold.
                GlobalContext.zput("/request/params/filterOp", "all");
                GlobalContext.zput("/request/params/filterColumn1", "message");
                GlobalContext.zput("/request/params/filterCondition1", filter);
                GlobalContext.zput("/request/params/filterValue1", "health test");
            }
            return (Map<String, Object>) new MessageCenter().getGridData();
        } finally {
            GlobalContext.endRequest();
        }
    }

    /**
     * Pulls one column's values from the rows in their listed order. Each value is cast to
     * Comparable unchecked, so a value of another type fails only when it is compared.
     */
    @SuppressWarnings("unchecked")
    private static List<Comparable<Object>> column(Map<String, Object> data, String column) {
        List<Comparable<Object>> values = new ArrayList<Comparable<Object>>();
        for (Map<String, Object> item : (List<Map<String, Object>>) data.get("items")) {
            values.add((Comparable<Object>) item.get(column));
        }
        return values;
    }

    /**
     * Returns true when no neighbouring pair is out of order and there are at least two values.
     * [1, 2, 2] passes in natural order, while [] or [5] fails, so a column with fewer than two
     * rows cannot pass.
     */
    private static boolean sorted(List<Comparable<Object>> values, Comparator<Comparable<Object>> order) {
        for (int i = 1; i < values.size(); i++) {
            if (order.compare(values.get(i - 1), values.get(i)) > 0) {
                return false;
            }
        }
        return values.size() > 1;
    }
}
