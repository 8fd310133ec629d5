/*
 * Polls hardware health through HealthStatusPoller against one shared DeviceState, changing device
 * values with with(key, value, ...) and reading the state strings of the summary map, where "1" is
 * a warning and "2" abnormal. The device is made once for the class and closed after all tests. A
 * with() call with no pairs brings back the normal readings, so each test ends with one to leave
 * the device as the next test expects. A new poller is made per test. Log checks open a
 * DeviceState.HealthLog only after a first poll, so the counted lines are those of the changes
 * made inside it.
 */
package com.ibm.ws.xsa.common.start.health;

import static com.ibm.ws.xsa.common.start.health.DeviceState.map;
import static com.ibm.ws.xsa.common.start.health.DeviceState.state;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;

/**
 * Hardware health as the back end polls it: the device stand-in's state file, HardwareHealthPoller
 * and HealthStatusMonitor through HealthStatusPoller, and the state rules the assessment rests on.
 */
class HardwareHealthTest {

    /**
     * Shared by every test of the class, so values one test sets are still in place for the next
     * unless it resets them.
     */
    private static DeviceState device;

    @BeforeAll
    static void start() throws Exception {
        device = new DeviceState();
        HostTestSupport.start();
    }

    @AfterAll
    static void stop() throws Exception {
        device.close();
    }

    @Test
    void sensorOverItsLimitTurnsTheSummaryAndRecovers() throws Exception {
        HealthStatusPoller poller = new HealthStatusPoller();
        // A fresh device reads normal, so the appliance summary starts at "0" and the later steps
        // compare against it.
        assertEquals("0", state(poller.poll(), "APPLIANCE_SUMMARY"));

        // A CPU temperature reading of 99 drives the sensor, the hardware summary and the
        // appliance summary all to "2".
        device.with("temperature.0.reading", "99");
        Map<String, Object> hot = poller.poll();
        assertEquals("2", state(hot, "APPLIANCE_SUMMARY"));
        assertEquals("2", state(hot, "HARDWARE_SUMMARY"));
        // The sensor detail sits in SENSORS under TEMPERATURE as a list; entry 0 carries the
        // message id and its parameters, which are the sensor name and the reading as strings.
        Map<?, ?> sensor = (Map<?, ?>) ((List<?>) map(hot, "SENSORS").get("TEMPERATURE")).get(0);
        assertEquals("SENSOR_STATE_ASSESSMENT.ABNORMAL", sensor.get("MESSAGE_ID"));
        assertEquals(List.of("CPU Temp", "99"), sensor.get("PARAMETERS"));

        device.with("temperature.0.reading", "90");
        // 90 is past the warning limit but within the critical one, so SENSORS falls to "1" rather
        // than back to "0".
        assertEquals("1", state(poller.poll(), "SENSORS"));

        // With no pairs the device returns to its normal readings, and both the sensors and the
        // appliance summary fall back to "0".
        device.with();
        Map<String, Object> back = poller.poll();
        assertEquals("0", state(back, "SENSORS"));
        assertEquals("0", state(back, "APPLIANCE_SUMMARY"));
    }

    @Test
    void networkTakesTheWorstOfItsChecks() throws Exception {
        HealthStatusPoller poller = new HealthStatusPoller();
        // not ready (abnormal) and one of two DNS servers failing (warning) stays abnormal
        device.with("network.ready", "false", "dns.servers", "127.0.0.1,127.0.0.2");
        Map<String, Object> summary = poller.poll();
        assertEquals("1", state(summary, "NETWORK", "DNS_SERVERS"));
        assertEquals("2", state(summary, "NETWORK"));

        // a missing interface
        device.with("eth", null);
        // A null value removes the ethernet entry, and a missing interface is abnormal, not a
        // warning.
        summary = poller.poll();
        assertEquals("2", state(summary, "NETWORK", "ETHERNET"));
        assertEquals("2", state(summary, "NETWORK"));

        // no DNS server at all, or one that resolves but does not answer a ping
        device.with("dns.servers", "");
        assertEquals("2", state(poller.poll(), "NETWORK"));
        device.with("ping.127.0.0.1", "false");
        assertEquals("2", state(poller.poll(), "NETWORK", "DNS_SERVERS"));
        // Restores the normal device values for the tests that follow.
        device.with();
    }

    @Test
    void dnsOutageIsReportedAgainAfterRecovery() throws Exception {
        HealthStatusPoller poller = new HealthStatusPoller();
        // The first poll sets the previous states before the log is opened, so the counts below
        // hold only the changes made inside the try block.
        poller.poll();
        try (DeviceState.HealthLog log = new DeviceState.HealthLog()) {
            device.with("dns.resolve.127.0.0.1", null);
            assertEquals("2", state(poller.poll(), "NETWORK", "DNS_SERVERS"));
            device.with();
            assertEquals("0", state(poller.poll(), "NETWORK", "DNS_SERVERS"));
            device.with("dns.resolve.127.0.0.1", null);
            poller.poll();
            // The outage line is counted twice: once for the first outage and again after the
            // recovery poll. A repeated change into the same state is therefore logged anew and
            // not dropped as already reported.
            assertEquals(2, log.count("No DNS server answers and resolves names."));
            // The single recovery between the two outages gives one recovery line.
            assertEquals(1, log.count("All DNS servers answer and resolve names."));
        }
        device.with();
    }

    @Test
    void systemFlashAndStorageRules() throws Exception {
        HealthStatusPoller poller = new HealthStatusPoller();
        // A baseline poll, as in the DNS test, so the counts start from the normal states.
        poller.poll();
        try (DeviceState.HealthLog log = new DeviceState.HealthLog()) {
            // CPU over 90% in the last 600 s, free memory under 10%, intrusion
            device.with("cpu.600", "95", "memory.free", "1500", "intrusion", "1",
                    // flash under 10% free: both the detailed and the summary message are a change
                    "flash.free", "50",
                    // a volume without a name does not hide the full volume after it
                    "volume.0.name", null, "volume.1.name", "vol2", "volume.1.part.0.label", "data",
                    "volume.1.part.0.size", "1000", "volume.1.part.0.free", "50", "volume.1.part.0.online", "true");
            Map<String, Object> summary = poller.poll();
            assertEquals("2", state(summary, "SYSTEM"));
            // Checks the SYSTEM message's parameters as well as its state; they come as a list of
            // strings.
            assertEquals(List.of("2"), map(summary, "SYSTEM").get("PARAMETERS"));
            assertEquals("2", state(summary, "FLASH"));
            // 50 free of 1000 is 5%, under the 10% limit, so the detailed line and the summary
            // line each appear once.
            assertEquals(1, log.count("The flash storage is almost full: 50 free of 1000."));
            assertEquals(1, log.count("The flash storage has less than 10% free space (1 failure)."));
            assertEquals("2", state(summary, "RAID"));
            // The unnamed volume 0 is passed over, and the partition is named as volume.label,
            // vol2.data. 50 of 1000 free makes RAID "2".
            assertEquals(1, log.count("The RAID partition vol2.data is almost full: 50 free of 1000."));
            assertEquals("2", state(summary, "HARDWARE_SUMMARY"));

            // Resetting the device brings flash back to 600 free of 1000, 60%, which is logged as
            // both a detailed and a summary recovery.
            device.with();
            summary = poller.poll();
            assertEquals("0", state(summary, "FLASH"));
            assertEquals(1, log.count("The flash storage has 600 free of 1000."));
            assertEquals(1, log.count("The flash storage has enough free space."));
        }
    }
}
