/*
 * Exercises zones through their REST resources. A zone is created and its reply carries an id, and
 * members are added under /zones/{id}/zonemembers. A POST to zoneactivations starts a task whose
 * completion records the zone's members in InMemoryCatalog under the zone name. The other tests
 * cover a member update that must not reach Zones.DEFAULT_ZONE, reading a zone back by its id, and
 * the appliance zone, which stores its catalog servers. Each test deletes the zones it creates.
 */
package com.ibm.ws.xsa.collectives.zones;

import static com.ibm.ws.xsa.GridTestSupport.call;
import static com.ibm.ws.xsa.GridTestSupport.completed;
import static com.ibm.ws.xsa.GridTestSupport.json;
import static com.ibm.ws.xsa.GridTestSupport.jsonList;
import static com.ibm.ws.xsa.GridTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.xsa.collectives.zones.resources.Zones;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/** Job 5: a zone with members, activated on the grid by its task, listed and deleted; appliance zones. */
class ZonesTest {

    @Test
    void zoneMadeActivatedAndDeleted() throws Exception {
        // The create reply's JSON holds the generated id that every later path uses.
        Map<String, Object> zone = json(call("POST", "/resources/zones", map("name", "east")));
        Object zoneId = zone.get("id");
        assertEquals(201, call("POST", "/resources/zones/" + zoneId + "/zonemembers", map("name", "appliance-east")).status);
        List<Map<String, Object>> members = jsonList(call("GET", "/resources/zones/" + zoneId + "/zonemembers", null));
        assertEquals("appliance-east", members.get(0).get("name"));

        // The activation takes an empty body and its reply names the task id; the reply body is
        // the assertion message, so a status other than 201 shows why.
        HostTestSupport.Reply activation = call("POST", "/resources/zoneactivations", map());
        assertEquals(201, activation.status, activation.body);
        assertEquals("success", completed((String) json(activation).get("taskId")).get("status"));
        // After the task succeeds, the catalog maps the zone name east to its single member.
        assertEquals(Arrays.asList("appliance-east"), InMemoryCatalog.getInstance().getZones().get("east"));

        // The name filter with exactMatch finds exactly one zone before the delete and none after
        // it.
        List<Map<String, Object>> zones = jsonList(call("GET", "/resources/zones?name=east&exactMatch=true", null));
        assertEquals(1, zones.size(), zones.toString());
        assertEquals(204, call("DELETE", "/resources/zones/" + zoneId, null).status);
        assertTrue((jsonList(call("GET", "/resources/zones?name=east&exactMatch=true", null))).isEmpty());

        // the appliance zone: its catalog servers are stored; deleting it marks it unavailable
        assertEquals(201, call("POST", "/resources/applianceZones", map("catalogServers", Arrays.asList(map("hostName", "127.0.0.1")))).status);
        assertEquals(Arrays.asList(map("hostName", "127.0.0.1")), GlobalContext.zget("/storage/wxs/catalogServers"));
        // The delete answers 204 and leaves a marker at /tmp/xsa/applianceZone/unavailable, which
        // the test then removes itself.
        assertEquals(204, call("DELETE", "/resources/applianceZones/1", null).status);
        assertTrue(GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"));
        GlobalContext.zdelete("/tmp/xsa/applianceZone/unavailable");
    }

    @Test
    void memberUpdatedInItsZoneIsNotAddedToTheDefaultZone() throws Exception {
        Object zoneId = json(call("POST", "/resources/zones", map("name", "west"))).get("id");
        String members = "/resources/zones/" + zoneId + "/zonemembers";
        assertEquals(201, call("POST", members, map("name", "appliance-west")).status);
        // The update sends the member's name as its id as well and answers 200; afterwards the
        // default zone's member list must still not contain that member.
        assertEquals(200, call("PUT", members + "/appliance-west", map("name", "appliance-west", "id", "appliance-west")).status);
        assertFalse(call("GET", "/resources/zones/" + Zones.DEFAULT_ZONE + "/zonemembers", null).body.contains("appliance-west"));
        assertEquals(204, call("DELETE", "/resources/zones/" + zoneId, null).status);
        // Cleanup in case the member did reach the default zone. Its status is not checked,
        // because the member is normally not there.
        call("DELETE", "/resources/zones/" + Zones.DEFAULT_ZONE + "/zonemembers/appliance-west", null);
    }

    @Test
    void zoneReadByIdKeepsItsName() throws Exception {
        Object zoneId = json(call("POST", "/resources/zones", map("name", "north"))).get("id");
        assertEquals("north", json(call("GET", "/resources/zones/" + zoneId, null)).get("name"));
        assertEquals(204, call("DELETE", "/resources/zones/" + zoneId, null).status);
    }
}
