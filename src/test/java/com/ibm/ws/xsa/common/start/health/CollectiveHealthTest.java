/*
 * Runs one HealthStatusPoller round with a device state whose temperature reading is 99, then
 * reads /resources/health as the admin user over HTTP. The reply is a list: its first entry is the
 * collective summary and its fourth holds each member's summaries by address. The poll also
 * publishes the collective health to GlobalContext. A second round, with the healthy state
 * restored, brings the collective state back to 0.
 */
package com.ibm.ws.xsa.common.start.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.Users;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * The appliances' summaries combined into the collective health, as HealthStatusHandler serves it
 * over HTTP and publishes it under /appliance/health/collective-health.
 */
class CollectiveHealthTest {

    @Test
    @SuppressWarnings("unchecked")
    void healthResourceServesTheCollectiveAndTheMembersSummaries() throws Exception {
        HostTestSupport.start();
        // The groups and the admin user are created only when user 1 does not exist yet, so
        // repeated starts in one JVM do not create them twice.
        if (Users.getUser(1) == null) {
            Groups.createEveryoneGroup();
            Users.createAdmin();
        }
        String admin = "Basic " + Base64.getEncoder().encodeToString("admin:passw0rd".getBytes(StandardCharsets.UTF_8));
        // The state file is written before the poll, so that round sees the raised reading; close
        // in the finally block clears the property and deletes the file.
        DeviceState device = new DeviceState().with("temperature.0.reading", "99");
        try {
            HealthStatusPoller poller = new HealthStatusPoller();
            poller.poll();
            HostTestSupport.Reply r = HostTestSupport.http("GET", "/resources/health", null, "Authorization", admin);
            assertEquals(200, r.status, r.body);
            List<Map<String, Object>> body = (List<Map<String, Object>>) Json.decode(r.body);
            Map<String, Object> collective = body.get(0);
            assertEquals("COLLECTIVE_SUMMARY", collective.get("NAME"));
            // The collective state is 2 because one member reports a sensor beyond its critical
            // limit.
            assertEquals(2, ((Number) collective.get("STATE")).intValue());
            // Entry 3 of the reply holds MEMBERS, keyed by appliance address.
            Map<String, Object> member = (Map<String, Object>) ((Map<String, Object>) body.get(3).get("MEMBERS")).get("127.0.0.1");
            assertEquals("2", DeviceState.state(member, "APPLIANCE_SUMMARY"));
            Map<String, Object> sensor = (Map<String, Object>) ((List<?>) DeviceState.map(member, "HARDWARE_SUMMARY", "SENSORS").get("TEMPERATURE")).get(0);
            assertEquals("The sensor CPU Temp reads 99, beyond its critical limit.", sensor.get("MESSAGE"));
            Map<String, Object> published = (Map<String, Object>) GlobalContext.zget(StatusIndicatorsConstants.COLLECTIVE_HEALTH_PATH);
            assertEquals(2, ((Number) published.get("STATE")).intValue());
            // The published summary keeps the collective state 2, while its grids part stays at 0.
            assertEquals("0", DeviceState.state(published, "GRIDS_SUMMARY"));
            // the members' summaries are served while no grids summary is cached
            GlobalContext.zdelete(StatusIndicatorsConstants.GRIDS_SUMMARY_PATH);
            assertEquals(200, HostTestSupport.http("GET", "/resources/health", null, "Authorization", admin).status);

            // Calling with() with no keys rewrites the unchanged healthy file.
            device.with();
            poller.poll();
            body = (List<Map<String, Object>>) Json.decode(HostTestSupport.http("GET", "/resources/health", null, "Authorization", admin).body);
            assertEquals(0, ((Number) body.get(0).get("STATE")).intValue());
        } finally {
            device.close();
        }
    }
}
