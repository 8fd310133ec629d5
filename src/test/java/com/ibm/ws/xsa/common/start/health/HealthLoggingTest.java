/*
 * Checks where health state changes are logged. The shipped config/logging.properties is loaded,
 * the health log is pointed at a temporary logs directory, and syslog is pointed at a UDP socket
 * on loopback with a WARNING threshold. A sensor is driven to critical and back between polls. The
 * health log must hold both changes, while syslog gets only the severe one. Every global setting
 * changed is saved first and put back in the finally block, along with the default logging
 * configuration and the device.
 */
package com.ibm.ws.xsa.common.start.health;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/**
 * Health logging: state changes go to the health log, and those at or above the syslog threshold
 * to syslog at their own level, with the shipped logging configuration.
 */
class HealthLoggingTest {
    private static final String SYSLOG = "/config/logging/remote/syslog";

    @TempDir
    Path root;

    @Test
    @SuppressWarnings("unchecked")
    void stateChangesGoToTheHealthLogAndAboveTheThresholdToSyslog() throws Exception {
        HostTestSupport.start();
        DeviceState device = new DeviceState();
        Object logsDir = GlobalContext.zget("/config/rainmaker/logsDir");
        Map<String, String> syslog = (Map<String, String>) GlobalContext.zget(SYSLOG);
        // Port 0 lets the system pick a free port on loopback; that port is then written into the
        // syslog configuration.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            GlobalContext.zput("/config/rainmaker/logsDir", root.toString());
            try (InputStream in = new FileInputStream("config/logging.properties")) {
                LogManager.getLogManager().readConfiguration(in);
            }
            // A copy of the current syslog settings, so the saved map stays unchanged for the
            // restore in finally.
            Map<String, String> config = new HashMap<String, String>(syslog);
            config.put("port", String.valueOf(server.getLocalPort()));
            config.put("threshold", "WARNING");
            GlobalContext.zput(SYSLOG, config);

            HealthStatusPoller poller = new HealthStatusPoller();
            // The datagrams from the first poll are drained and dropped, so only those from the
            // later changes are examined.
            poller.poll();
            received(server);
            device.with("temperature.0.reading", "99");
            poller.poll();
            device.with();
            poller.poll();

            // The health log is written under the logs directory set above, at health/health.log.
            String health = Files.readString(root.resolve("health/health.log"));
            assertTrue(health.contains("The sensor CPU Temp reads 99, beyond its critical limit.") && health.contains("The sensor CPU Temp reads 45, within its normal range."), health);
            List<String> packets = received(server);
            // <facility user (1) * 8 + error (3)>: the severe change, at its own level
            assertTrue(packets.stream().anyMatch(p -> p.startsWith("<11>") && p.endsWith("The sensor CPU Temp reads 99, beyond its critical limit.")), packets.toString());
            // the recovery is an INFO change, below the threshold
            assertFalse(packets.stream().anyMatch(p -> p.contains("The sensor CPU Temp reads 45, within its normal range.")), packets.toString());
        } finally {
            // readConfiguration() without a stream reloads the JVM's default logging
            // configuration, undoing the file read above.
            LogManager.getLogManager().readConfiguration();
            GlobalContext.zput(SYSLOG, syslog);
            GlobalContext.zput("/config/rainmaker/logsDir", logsDir);
            device.close();
        }
    }

    /**
     * Collects every datagram that arrives until 500 ms pass without one, then returns them in
     * arrival order; the list is empty when none came.
     */
    private static List<String> received(DatagramSocket server) throws Exception {
        List<String> packets = new ArrayList<String>();
        server.setSoTimeout(500);
        // The buffer is reused for each packet. A datagram longer than 2048 bytes is cut to that
        // length, and only p.getLength() bytes are decoded.
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                server.receive(p);
                packets.add(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
            }
        } catch (SocketTimeoutException e) {
            return packets;
        }
    }
}
