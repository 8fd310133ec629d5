/*
 * Loads the shipped logging configuration with the disk root and logs folder pointed into a temp
 * folder, then checks what the handlers write there. It checks the trace, error and health files,
 * and how the log viewer REST resource serves their last lines. It also checks the syslog handler
 * against a local UDP socket, before and after the handler is disabled. Each test saves the
 * context keys it changes and restores them, together with the JVM's default logging
 * configuration, afterwards.
 */
package com.ibm.websphere.rainmaker.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.rainmaker.logging.syslog.SyslogHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;
import zero.json.Json;

/** The shipped logging configuration (config/logging.properties), as the start loads it. */
class LoggingTest {
    /** Basic log-in as the default admin, whom the start makes. */
    private static String admin() throws Exception {
        // Returns the Basic header after one authenticated request, whose reply is ignored.
        String auth = "Basic " + java.util.Base64.getEncoder().encodeToString("admin:passw0rd".getBytes(StandardCharsets.UTF_8));
        HostTestSupport.http("GET", "/resources/users/1", null, "Authorization", auth);
        return auth;
    }

    private static final String SYSLOG = "/config/logging/remote/syslog";
    /**
     * Each of these is saved before a test and written back after it, including a null value where
     * the key was unset.
     */
    private static final String[] KEYS = { "/config/rainmaker/disk/root", "/config/rainmaker/logsDir", SYSLOG };

    @TempDir
    Path root;
    private final Map<String, Object> saved = new HashMap<String, Object>();

    @BeforeEach
    void loadLoggingConfiguration() throws Exception {
        HostTestSupport.start();
        for (String k : KEYS) {
            saved.put(k, GlobalContext.zget(k));
        }
        GlobalContext.zput("/config/rainmaker/disk/root", root.toString());
        GlobalContext.zput("/config/rainmaker/logsDir", root.resolve("xsa.app/logs").toString());
        try (InputStream in = new FileInputStream("config/logging.properties")) {
            LogManager.getLogManager().readConfiguration(in);
        }
    }

    @AfterEach
    void restore() throws Exception {
        // Reloading with no stream goes back to the JVM's default configuration and drops the
        // shipped handlers for later tests.
        LogManager.getLogManager().readConfiguration();
        saved.forEach(GlobalContext::zput);
    }

    @Test
    void backEndLogsGoToTheLogFolderAndLogViewerServesTheirLastLines() throws Exception {
        String auth = admin();
        Logger logger = Logger.getLogger("com.example.Widget");
        // FINE is set so that the "tick" record passes. Setting the level to null afterwards makes
        // the logger inherit its parent's level again.
        logger.setLevel(Level.FINE);
        logger.logp(Level.INFO, "com.example.Widget", "start", "Loaded {0} files", 3);
        logger.logp(Level.SEVERE, "com.example.Widget", "stop", "Disk failed");
        logger.logp(Level.FINE, "com.example.Widget", "run", "tick");
        Logger.getLogger("HEALTH_STATUS").info("grid healthy");
        Logger.getLogger("HEALTH_STATUS").warning("grid degraded");
        logger.setLevel(null);

        Path logs = root.resolve("xsa.app/logs");
        String trace = Files.readString(logs.resolve("trace/trace.log"));
        // [date time:ms zone] thread class (13 wide) level source-class method message
        String prefix = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} \\S+\\] \\d{8} " + String.format("%-13s", "Widget") + " ";
        assertTrue(trace.matches("(?s).*\n" + prefix + "I com.example.Widget start Loaded 3 files\r?\n.*"), trace);
        assertTrue(trace.matches("(?s).*\n" + prefix + "E com.example.Widget stop Disk failed\r?\n.*"), trace);
        assertTrue(trace.matches("(?s).*\n" + prefix + "1 com.example.Widget run tick\r?\n.*"), trace);
        String error = Files.readString(logs.resolve("error/error.log"));
        // The error log takes the SEVERE record but not the INFO one.
        assertTrue(error.contains("Disk failed") && !error.contains("Loaded"), error);
        String health = Files.readString(logs.resolve("health/health.log"));
        // Only the HEALTH_STATUS logger reaches the health log, so the widget's error must not
        // appear there.
        assertTrue(health.contains("HEALTH_STATUS I ") && health.contains("grid healthy") && !health.contains("Disk failed"), health);

        // A negative count asks for the last two lines of the file.
        HostTestSupport.Reply r = HostTestSupport.http("GET", "/resources/logs/xsa.app/health/health.log?linesToRetrieve=-2", null, "Authorization", auth);
        assertEquals(200, r.status, r.body);
        @SuppressWarnings("unchecked")
        Map<String, Object> tail = (Map<String, Object>) Json.decode(r.body);
        String[] lines = ((String) tail.get("TAIL_CONTENT")).trim().split("\r?\n");
        assertEquals(2, lines.length, r.body);
        assertTrue(lines[0].endsWith("grid healthy") && lines[1].endsWith("grid degraded"), r.body);
        // NEXT_CHUNK is the file's size, that is, the offset where a later read picks up new
        // lines.
        assertEquals(Files.size(logs.resolve("health/health.log")), ((Number) tail.get("NEXT_CHUNK")).longValue());
        // The same path under the xsa.admin folder is answered with 404.
        assertEquals(404, HostTestSupport.http("GET", "/resources/logs/xsa.admin/trace/trace.log", null, "Authorization", auth).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    void logViewerServesAShortLogWholeAndReadsForwardToItsLastLine() throws Exception {
        String auth = admin();
        Path log = Files.createDirectories(root.resolve("xsa.app/logs/trace")).resolve("short.log");
        Files.writeString(log, "first line\nsecond line\nlast line");
        String uri = "/resources/logs/xsa.app/trace/short.log?linesToRetrieve=";

        // Asking for 100 lines of a three-line file returns the whole file.
        HostTestSupport.Reply r = HostTestSupport.http("GET", uri + "-100", null, "Authorization", auth);
        assertEquals(200, r.status, r.body);
        assertEquals("first line\nsecond line\nlast line", ((Map<String, Object>) Json.decode(r.body)).get("TAIL_CONTENT"));
        // from the start of the second line, where the last line has no newline yet
        r = HostTestSupport.http("GET", uri + "5&docSize=11", null, "Authorization", auth);
        assertEquals(200, r.status, r.body);
        assertEquals("second line\nlast line", ((Map<String, Object>) Json.decode(r.body)).get("TAIL_CONTENT"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void syslogHandlerSendsRecordsAtItsThresholdToTheSyslogServer() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A copy of the saved settings with only the port changed, so the saved map stays
            // intact for restore.
            Map<String, String> config = new HashMap<String, String>((Map<String, String>) saved.get(SYSLOG));
            config.put("port", String.valueOf(server.getLocalPort()));
            GlobalContext.zput(SYSLOG, config);
            Logger logger = Logger.getLogger("com.example.Widget");
            logger.info("all is well");
            logger.warning("disk nearly full");

            // Collects packets until the warning arrives or 5 seconds pass. Any INFO packet would
            // have arrived before the warning.
            List<String> got = receive(server, "disk nearly full", 5000);
            String packet = got.get(got.size() - 1);
            // <facility user (1) * 8 + warning (4)>, header, tag from the configuration, message
            assertTrue(packet.matches("<12>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\S+ xsa.app: \\|[\\d._]+\\| disk nearly full"), packet);
            // The INFO record stays below the handler's threshold, so it is not sent.
            assertFalse(got.toString().contains("all is well"), got.toString());

            for (Handler h : Logger.getLogger("").getHandlers()) {
                if (h instanceof SyslogHandler) {
                    // The same settings map, now disabled, is given to each syslog handler on the
                    // root logger.
                    config.put("state", "disabled");
                    ((SyslogHandler) h).updateConfiguration(config);
                }
            }
            logger.severe("not sent");
            // A short half-second wait is enough, because here the test expects no packet at all.
            got = receive(server, "not sent", 500);
            assertFalse(got.toString().contains("not sent"), got.toString());
        }
    }

    /** The packets that come in until one holds text or ms have passed. */
    private static List<String> receive(DatagramSocket s, String text, long ms) throws java.io.IOException {
        List<String> packets = new ArrayList<String>();
        byte[] buf = new byte[2048];
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                // The timeout is recomputed before each receive, so the total wait never passes
                // ms. A timeout ends the loop through the catch below, returning what came in so
                // far.
                s.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                // The buffer is reused, so each packet is copied into a string before the next
                // receive.
                packets.add(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                if (packets.get(packets.size() - 1).contains(text)) {
                    break;
                }
            }
        } catch (java.net.SocketTimeoutException e) {
            // none came in time
        }
        return packets;
    }
}
