package com.ibm.ws.xsa.common.start.health;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Test input for the device stand-in: a healthy appliance's state file, named by the setting the
 * native library reads, with single keys changed per test; and the records of the health log.
 */
final class DeviceState {

    static final String HEALTHY = String.join("\n",
            "appliance = true", "hw.virtual = false", "memory.total = 16000", "memory.free = 9000",
            "cpu.60 = 20", "cpu.600 = 15", "uptime = 3600", "intrusion = 0", "battery.expiration = 1900000000000",
            "flash.total = 1000", "flash.free = 600", "network.ready = true",
            "dns.servers = 127.0.0.1", "dns.domains = example.test", "dns.resolve.127.0.0.1 = localhost", "ping.127.0.0.1 = true",
            "temperature.0.name = CPU Temp", "temperature.0.reading = 45", "temperature.0.ok = true",
            "temperature.0.upper_nc = 85", "temperature.0.upper_nr = 95",
            "fan.0.name = Fan 1", "fan.0.reading = 5000", "fan.0.ok = true", "fan.0.lower_c = 500",
            "disk.0.state = 1", "disk.0.position = 1", "disk.0.device = 5", "disk.0.logical_drive_name = vol1",
            "volume.0.name = vol1", "volume.0.size = 1000", "volume.0.online = true",
            "volume.0.part.0.label = data", "volume.0.part.0.size = 1000", "volume.0.part.0.free = 700", "volume.0.part.0.online = true",
            "bbu.0.type = 2",
            "eth.0.name = eth0", "eth.0.enabled = true", "eth.0.linked = true", "eth.0.status.0.OpState = [Up]",
            "eth.0.status.1.index = 2", "eth.0.status.1.carrier = true", "eth.0.status.2.port = eth0", "eth.0.status.2.Link = on", "");

    private final Path file;

    DeviceState() throws IOException {
        file = Files.createTempFile("device", ".state");
        write(HEALTHY);
        System.setProperty("bedrock.state.file", file.toString());
    }

    /** The healthy state with these keys replaced (or added); a null value drops the key. */
    DeviceState with(String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<String> lines = new ArrayList<String>(List.of(HEALTHY.split("\n")));
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = keyValues[i];
            lines.removeIf(l -> l.startsWith(key + " =") || l.startsWith(key + "."));
            if (keyValues[i + 1] != null) {
                lines.add(key + " = " + keyValues[i + 1]);
            }
        }
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        write(sb.toString());
        return this;
    }

    private void write(String content) throws IOException {
        Files.writeString(file, content);
    }

    void close() throws IOException {
        System.clearProperty("bedrock.state.file");
        Files.deleteIfExists(file);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> summary, String... path) {
        Map<String, Object> m = summary;
        for (String p : path) {
            m = (Map<String, Object>) m.get(p);
        }
        return m;
    }

    static String state(Map<String, Object> summary, String... path) {
        return (String) map(summary, path).get("STATE");
    }

    /** Collects the records of the health log while open. */
    static final class HealthLog extends Handler implements AutoCloseable {
        final List<LogRecord> records = new ArrayList<LogRecord>();

        HealthLog() {
            Logger.getLogger("HEALTH_STATUS").addHandler(this);
        }

        @Override
        public synchronized void publish(LogRecord r) {
            records.add(r);
        }

        /** The number of records whose text is this message (an id without a translation reads as the id). */
        synchronized long count(String text) {
            return records.stream().filter(r -> text.equals(r.getMessage())).count();
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            Logger.getLogger("HEALTH_STATUS").removeHandler(this);
        }
    }
}
