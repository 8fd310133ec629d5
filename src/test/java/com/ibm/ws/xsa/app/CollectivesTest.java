/*
 * Exercises the appliance, collective and grid-server endpoints through GridTestSupport's call
 * helper, and checks the appliance list in InMemoryCatalog. Tasks made with TaskManager.createTask
 * are read back through completed, and their status and external-messages are checked. Each test
 * that changes a GlobalContext setting puts it back or removes it in a finally block, so later
 * tests find the settings as before.
 */
package com.ibm.ws.xsa.app;

import static com.ibm.ws.xsa.GridTestSupport.call;
import static com.ibm.ws.xsa.GridTestSupport.completed;
import static com.ibm.ws.xsa.GridTestSupport.json;
import static com.ibm.ws.xsa.GridTestSupport.jsonList;
import static com.ibm.ws.xsa.GridTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/** Job 4: joining and leaving the collective, and the grid's container servers. */
class CollectivesTest {

    @Test
    void applianceJoinsAndLeavesTheCollective() throws Exception {
        // Adding an appliance answers 201 and puts its host into the catalog; deleting by the same
        // host answers 204 and takes it out.
        assertEquals(201, call("POST", "/resources/apps", map("hostAddress", "appliance-two")).status);
        assertTrue(InMemoryCatalog.getInstance().getAppliances().contains("appliance-two"));
        assertEquals(204, call("DELETE", "/resources/apps/appliance-two", null).status);
        assertFalse(InMemoryCatalog.getInstance().getAppliances().contains("appliance-two"));

        // a collective is ready to be joined only with this appliance's secret key
        GlobalContext.zput("/appliance/security/secretKey", "s3cret");
        // The key is removed in finally, so no later test finds it set.
        try {
            assertEquals(201, call("POST", "/resources/collectives", map("action", "ready", "secretKey", "s3cret")).status);
            HostTestSupport.Reply refused = call("POST", "/resources/collectives", map("action", "ready", "secretKey", "wrong"));
            assertEquals(403, refused.status);
            // The refusal's JSON body names the reason under error.
            assertEquals("keys.do.not.match", ((Map<?, ?>) json(refused)).get("error"));
        } finally {
            GlobalContext.zdelete("/appliance/security/secretKey");
        }
    }

    @Test
    void collectiveTasksFromTheRegistryRecordWhyTheyFailed() throws Exception {
        call("GET", "/resources/catalogs", null);
        // with assimilation off the task only reports that and fails, without touching the collective
        GlobalContext.zput("/config/assimilation/enabled", false);
        try {
            // The first map gives the task type and the second its parameters: the appliance host
            // and an empty resource.
            String taskId = TaskManager.createTask(map("type", "disconnect"), map("hostAddress", "appliance-two", "resource", map()));
            Map<String, Object> task = completed(taskId);
            assertEquals("failed", task.get("status"));
            assertTrue(String.valueOf(task.get("external-messages")).contains("Real disconnect not enabled"), task.toString());
        } finally {
            GlobalContext.zdelete("/config/assimilation/enabled");
        }

        // an appliance whose collective settings cannot be read is not assimilated (nothing listens at port 1)
        String taskId = TaskManager.createTask(map("type", "assimilation"), map("hostAddress", "127.0.0.1:1", "resource", map("secretKey", "k")));
        Map<String, Object> task = completed(taskId);
        assertEquals("failed", task.get("status"));
        assertTrue(String.valueOf(task.get("external-messages")).contains("tasks.assimilation.error.collecive.settings.unretrievable"), task.toString());
        // the task clears its mode right after completing; until then collective requests are held off
        for (int i = 0; i < 50 && Boolean.TRUE.equals(GlobalContext.zget("/tmp/xsa/assimilationMode")); i++) {
            // Waits 20 ms per round, for at most 50 rounds (about one second), while the mode flag
            // is still true.
            Thread.sleep(20);
        }
        // The flag must be set back to false, not removed: a missing flag reads as null and fails
        // this check.
        assertEquals(false, GlobalContext.zget("/tmp/xsa/assimilationMode"));
        // while an assimilation runs, collective requests are answered 503
        GlobalContext.zput("/tmp/xsa/assimilationMode", true);
        try {
            // Even without a secret key the answer is 503, not a key refusal, because the flag is
            // checked first.
            assertEquals(503, call("POST", "/resources/collectives", map("action", "ready")).status);
        } finally {
            GlobalContext.zput("/tmp/xsa/assimilationMode", false);
        }
    }

    @Test
    void tasksWithAnUnreadableAdminPortFailAndDisconnectEndsItsMode() throws Exception {
        call("GET", "/resources/catalogs", null);
        Object admin = GlobalContext.zget("/config/xs/admin");
        // A port that is not a number, so tasks that build the admin endpoint from these settings
        // cannot reach it.
        GlobalContext.zput("/config/xs/admin", map("protocol", "http", "host", "127.0.0.1", "port", "none"));
        try {
            String taskId = TaskManager.createTask(map("type", "disconnect"), map("hostAddress", "appliance-two", "resource", map()));
            assertEquals("failed", completed(taskId).get("status"));
            // The same wait as for the assimilation mode: the disconnect task must clear its flag
            // even though it failed.
            for (int i = 0; i < 50 && Boolean.TRUE.equals(GlobalContext.zget("/tmp/xsa/disconnectMode")); i++) {
                Thread.sleep(20);
            }
            assertEquals(false, GlobalContext.zget("/tmp/xsa/disconnectMode"));
            // the grid update task reads the port outside any try and throws; the task manager completes it as failed
            taskId = TaskManager.createTask(map("type", "update_dg"), map("name", "orders", "template", "simple"));
            assertEquals("failed", completed(taskId).get("status"));
        } finally {
            // The earlier admin settings are restored whatever the outcome.
            GlobalContext.zput("/config/xs/admin", admin);
        }
    }

    @Test
    void containerServersStartListAndStop() throws Exception {
        // A server and a container are made through their two endpoints, and both then appear in
        // the server list.
        assertEquals(201, call("POST", "/resources/xsservers", map("name", "server-two")).status);
        assertEquals(201, call("POST", "/resources/xscontainers", map("name", "container-three")).status);
        List<Map<String, Object>> servers = jsonList(call("GET", "/resources/xsservers", null));
        assertTrue(servers.toString().contains("server-two") && servers.toString().contains("container-three"), servers.toString());
        // The container made through /xscontainers is deleted through the /xsservers path.
        assertEquals(204, call("DELETE", "/resources/xsservers/server-two", null).status);
        assertEquals(204, call("DELETE", "/resources/xsservers/container-three", null).status);
        // The container list must no longer show the deleted server either.
        assertFalse(jsonList(call("GET", "/resources/xscontainers", null)).toString().contains("server-two"));
        // an unknown server is not found at the admin endpoint, so the delete fails
        assertEquals(404, call("DELETE", "/resources/xsservers/no-such-server", null).status);
    }

    @Test
    void deletingOneContainerServerLeavesTheOthers() throws Exception {
        // After one of two containers is deleted, the list must still hold the other, which the
        // test then deletes so that none is left.
        assertEquals(201, call("POST", "/resources/xscontainers", map("name", "container-four")).status);
        assertEquals(201, call("POST", "/resources/xscontainers", map("name", "container-five")).status);
        assertEquals(204, call("DELETE", "/resources/xscontainers/container-four", null).status);
        String left = jsonList(call("GET", "/resources/xscontainers", null)).toString();
        assertTrue(left.contains("container-five") && !left.contains("container-four"), left);
        assertEquals(204, call("DELETE", "/resources/xscontainers/container-five", null).status);
    }
}
