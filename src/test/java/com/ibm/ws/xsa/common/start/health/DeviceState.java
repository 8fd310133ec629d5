/*
 * Builds device state files for the health tests. Each instance copies config/device.state to a
 * temp file and points the bedrock.state.file system property at it. with() rewrites that file
 * with single keys changed, and close clears the property and deletes the file. The static map and
 * state helpers walk nested summary maps, and HealthLog captures the HEALTH_STATUS log records
 * that the thread which created it writes.
 */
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
 * Test input for the device stand-in: the healthy appliance of config/device.state in a file of its
 * own, named by the setting the native library reads, with single keys changed per test; and the
 * records of the health log.
 */
final class DeviceState {

    static final Path HEALTHY = Path.of("config/device.state");

    private final Path file;

    DeviceState() throws IOException {
        file = Files.createTempFile("device", ".state");
        // The file is filled before the property names it, so whatever reads the property finds
        // the full healthy state.
        write(Files.readString(HEALTHY));
        System.setProperty("bedrock.state.file", file.toString());
    }

    /** The healthy state with these keys replaced (or added); a null value drops the key. */
    DeviceState with(String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each call starts from the healthy file, not from the current one, so only this call's
        // changes apply.
        List<String> lines = new ArrayList<String>(Files.readAllLines(HEALTHY));
        // Arguments come as key, value pairs, so their count must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = keyValues[i];
            // Removes the key's own line and every dotted child: key temperature.0 drops both its
            // own line and temperature.0.reading. A replacement line is appended at the end.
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
            // Each name steps one map deeper; a name that is missing yields null, which the next
            // step or the caller then dereferences.
            m = (Map<String, Object>) m.get(p);
        }
        return m;
    }

    static String state(Map<String, Object> summary, String... path) {
        return (String) map(summary, path).get("STATE");
    }

    /** Collects the records of the health log that this thread writes while open. */
    static final class HealthLog extends Handler implements AutoCloseable {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        /**
         * The id of the thread that creates the log; publish keeps only the records written on
         * that thread, so health logging from other threads is ignored.
         */
        private final long thread = Thread.currentThread().getId();

        HealthLog() {
            Logger.getLogger("HEALTH_STATUS").addHandler(this);
        }

        @Override
        public synchronized void publish(LogRecord r) {
            if (r.getLongThreadID() == thread) {
                records.add(r);
            }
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
