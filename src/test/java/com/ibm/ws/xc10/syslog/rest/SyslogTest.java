/*
 * Starts a local HTTP listener on each fixed port that Syslog sends to. Each listener records the
 * method and body it gets, then answers with a status that the test can change per port. The test
 * then checks that one update reaches every listener unchanged and sets no request status. It then
 * checks that a single 404 turns the request into a 500 error view with message RM08091. The test
 * is skipped, not failed, when a port is already in use. The container count and request context
 * are put back in finally.
 */
package com.ibm.ws.xc10.syslog.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * The syslog settings go by PUT to the processes beside the back end: here one container (8000 and
 * 8001, the bound being inclusive), xsa.admin (9080) and the catalog server (7000), each a listener
 * made by the test. A process answering 300 or more renders RM08091 with its status.
 */
class SyslogTest {

    @Test
    void settingsReachEveryLocalServerAndARefusalRendersAnError() throws Exception {
        HostTestSupport.start();
        int[] ports = { 8000, 8001, 9080, 7000 };
        // Concurrent maps, since the listeners' handlers run on server threads while the test
        // thread reads and writes them.
        Map<Integer, String> received = new ConcurrentHashMap<Integer, String>();
        Map<Integer, Integer> answer = new ConcurrentHashMap<Integer, Integer>();
        List<HttpServer> servers = new ArrayList<HttpServer>();
        Object numToStart = GlobalContext.zget("/config/xc/numToStart");
        try {
            for (int port : ports) {
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                } catch (IOException e) {
                    Assumptions.abort("port " + port + " is taken on this machine; the targets are fixed in Syslog");
                    return;
                }
                server.createContext("/resources/syslogHandlerConfig", x -> {
                    received.put(port, x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    // Answers 200 unless the test set another status for this port. A length of -1
                    // sends no response body.
                    x.sendResponseHeaders(answer.getOrDefault(port, 200), -1);
                    x.close();
                });
                server.start();
                servers.add(server);
            }
            // A count of one container gives the ports 8000 and 8001 used above.
            GlobalContext.zput("/config/xc/numToStart", Long.valueOf(1));
            Map<String, String> settings = Map.of("host", "127.0.0.1", "port", "514", "state", "enabled", "threshold", "SEVERE");

            GlobalContext.beginRequest();
            // The request zone gets an output stream, which an error reply can be written to.
            GlobalContext.zput("/request/outputStream", new ByteArrayOutputStream());
            Syslog.updateSyslogSettings(settings);
            for (int port : ports) {
                String put = received.get(port);
                assertTrue(put != null && put.startsWith("PUT "), "port " + port + ": " + put);
                // The body after "PUT " must decode to exactly the settings sent.
                assertEquals(settings, Json.decode(put.substring(4)));
            }
            assertNull(GlobalContext.zget("/request/status"));

            // From now on only the catalog server refuses. That single refusal is enough to turn
            // the whole update into an error.
            answer.put(7000, 404);
            Syslog.updateSyslogSettings(settings);
            assertEquals(500, GlobalContext.zget("/request/status"));
            assertEquals("error", GlobalContext.zget("/request/view"));
            // The expected text comes from the same message catalog as the code under test, with
            // the refused status filled in.
            assertEquals(MessageUtils.message("en", "RM08091", List.of("404")), GlobalContext.zget("/request/error/message"));
            assertTrue(((String) GlobalContext.zget("/request/error/message")).contains("404"));
        } finally {
            GlobalContext.endRequest();
            GlobalContext.zput("/config/xc/numToStart", numToStart);
            servers.forEach(s -> s.stop(0));
        }
    }
}
