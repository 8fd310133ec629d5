/*
 * Tests grid health in two ways. One test creates a real in-memory grid that cannot place all its
 * replicas and runs a HealthStatusPoller round. The other tests pass hand-built snapshots straight
 * to HealthStatusMonitor.getHealthSummary. Those snapshots share one layout, built by snapshot,
 * replication and container, with rounds 10000 apart. Replication trends compare rounds, so they
 * need one monitor reused across at least two calls.
 */
package com.ibm.ws.xsa.common.start.health;

import static com.ibm.ws.xsa.common.start.health.DeviceState.map;
import static com.ibm.ws.xsa.common.start.health.DeviceState.state;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.objectgrid.InMemoryGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/**
 * Grid health: GridHealthPoller on the grid stand-in's MBeans, and the placement and replication
 * rules of HealthStatusMonitor.
 */
class GridHealthTest {

    @Test
    @SuppressWarnings("unchecked")
    void unplacedShardMakesPlacementAbnormal() throws Exception {
        HostTestSupport.start();
        MessageUtils.message("en", "PLACEMENT_SUMMARY.ABNORMAL.DETAILS");
        GlobalContext.zput("/tmp/messages/en/PLACEMENT_SUMMARY.ABNORMAL.DETAILS", "{0} grids have unplaced shards.");
        // The current appliances and grids are kept so the finally block can restore them.
        Object appliances = GlobalContext.zget("/appliance/appliances");
        Object grids = GlobalContext.zget("/appliance/grids");
        Map<String, Object> settings = new HashMap<String, Object>();
        // one synchronous replica more than there are containers: it cannot be placed
        int containers = InMemoryCatalog.getInstance().getContainers().size();
        // maxSyncReplicas equals the container count, so a primary plus its sync replicas needs
        // one container more than exist. With 3 containers, for example, 1 primary and 3 replicas
        // would need 4.
        settings.put("replication", Map.of("maxSyncReplicas", String.valueOf(containers)));
        InMemoryGrid grid = InMemoryCatalog.getInstance().createGrid("healthGrid", "simple", settings);
        try {
            List<String> members = new ArrayList<String>((List<String>) appliances);
            for (int i = members.size(); i <= containers; i++) {
                members.add("127.0.0." + (i + 2));
            }
            GlobalContext.zput("/appliance/appliances", members);
            GlobalContext.zput("/appliance/grids", List.of("healthGrid"));
            GlobalContext.zput("/appliance/grids/healthGrid", Map.of("mapSetName", "mapSet"));

            Map<String, Object> summary = new HealthStatusPoller().poll();
            Map<String, Object> placement = map(summary, "GRIDS_SUMMARY", "PLACEMENT");
            // Placement reports state 2 with the abnormal message ids while replication stays at
            // 0. The grids summary takes the worse of the two, 2, and the same state is stored
            // under GRIDS_SUMMARY_PATH.
            assertEquals("2", placement.get("STATE"));
            assertEquals("PLACEMENT_SUMMARY.ABNORMAL.DETAILS", placement.get("MESSAGE_ID"));
            Map<String, Object> healthGrid = ((List<Map<String, Object>>) placement.get("GRIDS")).get(0);
            assertEquals("PLACEMENT_STATE_ASSESSMENT.ABNORMAL", healthGrid.get("MESSAGE_ID"));
            assertEquals("0", state(summary, "GRIDS_SUMMARY", "REPLICATION"));
            assertEquals("2", state(summary, "GRIDS_SUMMARY"));
            assertEquals("2", state((Map<String, Object>) GlobalContext.zget(StatusIndicatorsConstants.GRIDS_SUMMARY_PATH)));
        } finally {
            InMemoryCatalog.getInstance().deleteGrid(grid);
            GlobalContext.zput("/appliance/appliances", appliances);
            // The grids path is deleted with the flag true, which includes the healthGrid entry
            // put above, and it is put back only if it held a value before.
            GlobalContext.zdelete("/appliance/grids", true);
            if (grids != null) {
                GlobalContext.zput("/appliance/grids", grids);
            }
        }
    }

    @Test
    void placementWithoutDevelopmentModeIsAssessed() {
        Map<String, Object> shards = new HashMap<String, Object>();
        // 10 primaries in total, 2 of them still to be placed.
        shards.put("PRIMARY_STATS", numbers(10, 2));
        Map<String, Object> gridEntry = new HashMap<String, Object>();
        gridEntry.put("GRIDNAME", "g");
        gridEntry.put("PLACEMENT_STATE", Map.of("MAPSETNAME", "m", "SHARD_STATS", shards));
        Map<String, Object> placement = new HashMap<String, Object>();
        placement.put("APPLIANCES_NUMBER", 1);
        placement.put("GRIDS", List.of(gridEntry));
        Map<String, Object> gridStatus = new HashMap<String, Object>();
        gridStatus.put("PLACEMENT", placement);
        gridStatus.put("REPLICATION", replication(0, 100, 0));

        // One round on a fresh monitor, with replication of a single container c1 at revision 100
        // and an empty outbound queue.
        Map<String, Object> summary = new HealthStatusMonitor().getHealthSummary(snapshot(0, gridStatus));
        // 2 of 10 primaries unplaced is over a tenth
        assertEquals("2", state(summary, "GRIDS_SUMMARY", "PLACEMENT"));
    }

    @Test
    void replicationTrendsFollowTheSnapshots() {
        HealthStatusMonitor monitor = new HealthStatusMonitor();
        // ten seconds apart, the primary updates one revision per second
        monitor.getHealthSummary(snapshot(0, Map.of("REPLICATION", replication(0, 100, 0))));
        // The revision goes from 100 to 110 in one round while the queue stays empty, one revision
        // per second over ten seconds, so local replication stays at 0.
        Map<String, Object> steady = monitor.getHealthSummary(snapshot(1, Map.of("REPLICATION", replication(1, 110, 0))));
        assertEquals("0", state(steady, "LOCAL_REPLICATION"));

        // the outbound queue grows faster than before, while the rate stays below the rate that
        // clears it in 22 seconds; a container new in this snapshot has no trend yet
        Map<String, Object> rep = replication(2, 120, 440);
        // c2 first appears in this round, so it has no trend yet and keeps state 0.
        rep.put("c2", container("c2", 0, 0));
        Map<String, Object> warming = monitor.getHealthSummary(snapshot(2, Map.of("REPLICATION", rep)));
        assertEquals("1", state(warming, "LOCAL_REPLICATION"));
        // c1's warning carries up to the grids replication summary and the appliance summary, both
        // at state 1.
        assertEquals("1", state(warming, "GRIDS_SUMMARY", "REPLICATION"));
        assertEquals("1", state(warming, "APPLIANCE_SUMMARY"));
        for (Object c : (List<?>) map(warming, "LOCAL_REPLICATION").get("CONTAINER")) {
            Map<?, ?> container = (Map<?, ?>) c;
            assertEquals("c1".equals(container.get("NAME")) ? "1" : "0", container.get("STATE"));
        }
    }

    @Test
    void roundsWithoutReplicationDataStillGetAnApplianceSummary() {
        HealthStatusMonitor monitor = new HealthStatusMonitor();
        // A snapshot whose GRIDS map is empty still yields an appliance summary, at state 0.
        assertEquals("0", state(monitor.getHealthSummary(snapshot(0, Map.of())), "APPLIANCE_SUMMARY"));
        monitor.getHealthSummary(snapshot(1, Map.of("REPLICATION", replication(1, 110, 0))));
        // an empty replication map falls back to the last known replication state
        Map<String, Object> summary = monitor.getHealthSummary(snapshot(2, Map.of("REPLICATION", Map.of())));
        assertEquals("0", state(summary, "GRIDS_SUMMARY", "REPLICATION"));
        assertEquals("0", state(summary, "APPLIANCE_SUMMARY"));
    }

    private static Map<String, Object> numbers(int total, int toBePlaced) {
        Map<String, Object> n = new HashMap<String, Object>();
        n.put("TOTAL_NUMBER", total);
        n.put("TO_BE_PLACED", toBePlaced);
        return n;
    }

    /** A health snapshot (as HealthStatusPoller builds it) of a healthy appliance in round i. */
    private static Map<String, Object> snapshot(int i, Map<String, Object> gridStatus) {
        Map<String, Object> s = new HashMap<String, Object>();
        // Round i is stamped 1000000 + 10000 * i, so round 2 gets 1020000 and consecutive rounds
        // are 10000 apart.
        s.put("TIMESTAMP", 1000000L + i * 10000L);
        s.put("SYSTEM", new HashMap<String, Object>(Map.of("TOTAL_MEMORY", 1000, "FREE_MEMORY", 900)));
        s.put("FLASH", new HashMap<String, Object>());
        // gridStatus is copied into a HashMap, so the snapshot's GRIDS map is mutable even when
        // the caller passes Map.of.
        s.put("GRIDS", new HashMap<String, Object>(gridStatus));
        s.put("APPLIANCE_ADDRESSES", List.of("127.0.0.1"));
        return s;
    }

    private static Map<String, Object> replication(int i, long revision, long outbound) {
        // A single container, c1, keyed by its own name.
        Map<String, Object> c = container("c1", revision, outbound);
        Map<String, Object> rep = new HashMap<String, Object>();
        rep.put("c1", c);
        return rep;
    }

    private static Map<String, Object> container(String name, long revision, long outbound) {
        Map<String, Object> lifetime = new HashMap<String, Object>(Map.of("ID", 7L, "REVISION_NUMBER", revision));
        Map<String, Object> shard = new HashMap<String, Object>(Map.of("PARTITION_NUMBER", 0, "SHARD_TYPE", "Primary"));
        shard.put("LIFETIMES", List.of(lifetime));
        Map<String, Object> c = new HashMap<String, Object>();
        c.put("CONTAINER", name);
        c.put("HOST", "127.0.0.1");
        c.put("INBOUND_QUEUE", 0L);
        c.put("OUTBOUND_QUEUE", outbound);
        c.put("SHARDS", List.of(shard));
        return c;
    }
}
