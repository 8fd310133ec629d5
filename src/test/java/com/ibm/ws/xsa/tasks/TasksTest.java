/*
 * Walks one task through the task resource: created, found in the list, updated to a failed state,
 * given an error message, read back and deleted. Each step goes through the shared grid helpers
 * and checks the HTTP status and the decoded JSON. The task id returned by the create call ties
 * all later requests together.
 */
package com.ibm.ws.xsa.tasks;

import static com.ibm.ws.xsa.GridTestSupport.call;
import static com.ibm.ws.xsa.GridTestSupport.json;
import static com.ibm.ws.xsa.GridTestSupport.jsonList;
import static com.ibm.ws.xsa.GridTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;

/** Job 6: tasks and their messages through /resources/tasks. */
class TasksTest {

    @Test
    void taskListedReadUpdatedWithMessagesAndDeleted() throws Exception {
        HostTestSupport.Reply created = call("POST", "/resources/tasks", map("label", "backup", "type", "backup", "state", "started", "status", "running"));
        assertEquals(201, created.status, created.body);
        String id = (String) json(created).get("id");
        // Ids from this resource carry the "appliance_" prefix.
        assertTrue(id.startsWith("appliance_"), id);

        Map<String, Object> listed = null;
        // Scans the whole listing and keeps the entry with the new id. If it is missing, listed
        // stays null and the next line fails.
        for (Map<String, Object> t : jsonList(call("GET", "/resources/tasks", null))) {
            listed = id.equals(t.get("id")) ? t : listed;
        }
        // The listing shows a derived status string built from the task's status, not the raw
        // value.
        assertEquals("BR10075_running", listed.get("currentstatus"));

        assertEquals(200, call("PUT", "/resources/tasks/" + id, map("label", "backup", "state", "complete", "status", "failed")).status);
        assertEquals(201, call("POST", "/resources/tasks/" + id + "/messages", map("type", "error", "key", "backup.failed")).status);
        Map<String, Object> task = json(call("GET", "/resources/tasks/" + id, null));
        // After the update, the single-task read nests the derived status under "external-status".
        assertEquals("BR10077_failed", ((Map<?, ?>) task.get("external-status")).get("currentstatus"));
        List<Map<String, Object>> messages = jsonList(call("GET", "/resources/tasks/" + id + "/messages", null));
        assertEquals("backup.failed", messages.get(0).get("key"));

        // A delete answers 204; a read afterwards must give 404.
        assertEquals(204, call("DELETE", "/resources/tasks/" + id, null).status);
        assertEquals(404, call("GET", "/resources/tasks/" + id, null).status);
    }
}
