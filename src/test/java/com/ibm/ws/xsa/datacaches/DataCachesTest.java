/*
 * Drives simple data caches through the REST endpoints with GridTestSupport's call helper, and
 * reads their state from the grid in InMemoryCatalog. Creating, changing and deleting a cache
 * answer with a taskId, and the task's status is checked through completed. The grid's settings,
 * the gridcap in GlobalContext and the cache entries are then checked directly. The later tests
 * show that a bad name, or a grid user that cannot be made, still gets a task that fails and
 * records why.
 */
package com.ibm.ws.xsa.datacaches;

import static com.ibm.ws.xsa.GridTestSupport.call;
import static com.ibm.ws.xsa.GridTestSupport.completed;
import static com.ibm.ws.xsa.GridTestSupport.json;
import static com.ibm.ws.xsa.GridTestSupport.jsonList;
import static com.ibm.ws.xsa.GridTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.objectgrid.InMemoryGrid;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/** Jobs 1 and 2: a simple data cache made, listed, changed and deleted through its tasks and the grid admin endpoint, and its entries. */
class DataCachesTest {

    @Test
    void dataCacheLifeAndEntries() throws Exception {
        // A create answers 201 with a taskId, and the grid exists once that task reports success.
        HostTestSupport.Reply created = call("POST", "/resources/simplecaches", map("name", "orders"));
        assertEquals(201, created.status, created.body);
        Map<String, Object> task = completed((String) json(created).get("taskId"));
        assertEquals("success", task.get("status"), task.toString());
        InMemoryGrid grid = InMemoryCatalog.getInstance().getGrid("orders");
        assertNotNull(grid);

        List<Map<String, Object>> caches = jsonList(call("GET", "/resources/simplecaches", null));
        Map<String, Object> cache = null;
        // Keeps the last listed cache named orders; its id forms the cache's own resource path.
        for (Map<String, Object> c : caches) {
            cache = "orders".equals(c.get("name")) ? c : cache;
        }
        assertNotNull(cache, caches.toString());
        String id = "/resources/simplecaches/" + cache.get("id");
        assertEquals("orders", json(call("GET", id, null)).get("name"));

        // replicas go through the update task; the gridcap straight to the admin endpoint
        HostTestSupport.Reply replicas = call("PUT", id, map("type", "replication", "replication", map("maxSyncReplicas", "1")));
        // The PUT's type field picks the setting to change, and the map under the same key holds
        // its values; the reply carries a taskId.
        assertEquals(200, replicas.status, replicas.body);
        assertEquals("success", completed((String) json(replicas).get("taskId")).get("status"));
        assertEquals(1, grid.getReplicas("maxSyncReplicas"));
        HostTestSupport.Reply ttl = call("PUT", id, map("type", "ttl", "ttl", map("defaultEvictor", "CREATION_TIME", "ttlValue", "60")));
        assertEquals("success", completed((String) json(ttl).get("taskId")).get("status"));
        assertEquals("CREATION_TIME", grid.getSetting("ttl", "defaultEvictor"));
        // with security on, entry access is checked by the grid's authorization (security/og)
        HostTestSupport.Reply security = call("PUT", id, map("type", "security", "security", map("securityEnable", "true")));
        assertEquals("success", completed((String) json(security).get("taskId")).get("status"));
        assertTrue(grid.isSecurityEnabled());
        // A gridcap change answers 200 with no task. The grid keeps the value as the text "500",
        // GlobalContext as the number 500.
        assertEquals(200, call("PUT", id, map("type", "gridcap", "gridcap", map("gridCap", "500", "useLRU", "true"))).status);
        assertEquals("500", grid.getSetting("gridcap", "gridCap"));
        assertEquals(500, GlobalContext.zget("/appliance/gridCaps/orders"));

        // entries: stored, read back, removed; a missing key is not found
        assertEquals(200, call("POST", "/resources/datacaches/orders/k1", "v1").status);
        // The body v1, stored under key k1, comes back as a JSON string.
        HostTestSupport.Reply read = call("GET", "/resources/datacaches/orders/k1", null);
        assertEquals(200, read.status);
        assertEquals("\"v1\"", read.body);
        assertEquals(404, call("GET", "/resources/datacaches/orders/k2", null).status);
        // An unknown cache, or a path without a key, is a bad request (400), unlike a missing key
        // in a known cache (404).
        assertEquals(400, call("GET", "/resources/datacaches/nosuchcache/k1", null).status);
        assertEquals(400, call("GET", "/resources/datacaches/orders", null).status);
        // a user without access to the cache's resource is refused
        assertEquals(201, call("POST", "/resources/users", map("username", "cachereader", "name", "", "email", "", "password", "r3ader!Pw")).status);
        // Sent with HostTestSupport.http and the new user's own Basic credentials rather than
        // through call.
        assertEquals(403, HostTestSupport.http("GET", "/resources/datacaches/orders/k1", null, "Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString("cachereader:r3ader!Pw".getBytes())).status);
        assertEquals(200, call("DELETE", "/resources/datacaches/orders/k1", null).status);
        assertEquals(404, call("GET", "/resources/datacaches/orders/k1", null).status);

        // Deleting the cache also runs a task, and once it succeeds the grid is gone from the
        // catalog.
        HostTestSupport.Reply deleted = call("DELETE", id, null);
        assertEquals(200, deleted.status, deleted.body);
        assertEquals("success", completed((String) json(deleted).get("taskId")).get("status"));
        assertNull(InMemoryCatalog.getInstance().getGrid("orders"));
    }

    @Test
    void aNameWithTextAfterTheHashGetsATaskThatSaysWhyItFails() throws Exception {
        // only a number after '#' is a partition count; other text stays part of the name
        HostTestSupport.Reply created = call("POST", "/resources/simplecaches", map("name", "cart#abc"));
        // The request is still accepted; the name is refused only inside the task, which records
        // the reason among its external-messages.
        assertEquals(201, created.status, created.body);
        Map<String, Object> task = completed((String) json(created).get("taskId"));
        assertTrue(String.valueOf(task.get("external-messages")).contains("datacaches.base.error.invalidName"), task.toString());
    }

    @Test
    void aCacheWhoseGridUserCannotBeMadeFails() throws Exception {
        // the grid user's name (the prefix and the cache name) is already taken
        assertEquals(201, call("POST", "/resources/users", map("username", "xsgrid_taken", "name", "", "email", "", "password", "t4kenPass")).status);
        // Creation is accepted, and the task then ends failed.
        HostTestSupport.Reply created = call("POST", "/resources/simplecaches", map("name", "taken"));
        assertEquals(201, created.status, created.body);
        assertEquals("failed", completed((String) json(created).get("taskId")).get("status"));
    }

    @Test
    void invalidNameIsRefusedAndTheTaskKeepsWhy() throws Exception {
        HostTestSupport.Reply created = call("POST", "/resources/simplecaches", map("name", "bad/name"));
        String taskId = (String) json(created).get("taskId");
        assertEquals("failed", completed(taskId).get("status"));
        // The reason can also be read through the task's messages endpoint; any one message naming
        // invalidName is enough.
        List<Map<String, Object>> messages = jsonList(call("GET", "/resources/tasks/" + taskId + "/messages", null));
        boolean why = false;
        for (Map<String, Object> m : messages) {
            why |= String.valueOf(m).contains("datacaches.base.error.invalidName");
        }
        assertTrue(why, messages.toString());
        // The failed task leaves no grid under that name.
        assertNull(InMemoryCatalog.getInstance().getGrid("bad/name"));
    }
}
