/*
 * Starts a multicast discovery server for a controller that has one registered data source key.
 * From a client socket joined to the same group, it checks that the server answers requests naming
 * that key or no key, and stays silent for other keys. The client sends a JSON array request, then
 * reads replies until one starts with the server tag, resending on each receive timeout for up to
 * two seconds. A time-to-live of 0 on both sides keeps traffic on this machine, and the test is
 * skipped when no interface routes multicast.
 */
package com.ibm.pdq.cmx.internal.core;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.cmx.internal.controller.ControlDataSource;
import com.ibm.pdq.cmx.internal.controller.ControllerServerImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class MulticastServerTest {

    /** the first server reply to discovery requests for key, or null */
    private static String discover(MulticastSocket client, InetAddress group, int port, String key) throws Exception {
        // The request is a two-element JSON array: the client tag, then either the quoted key or a
        // JSON null. The key is inserted without escaping, so it must not contain quotes.
        byte[] request = ("[\"multicastclient\"," + (key == null ? "null" : "\"" + key + "\"") + "]").getBytes(StandardCharsets.UTF_8);
        client.send(new DatagramPacket(request, request.length, group, port));
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            // A fresh 300-byte buffer is used for each receive; a longer datagram would be cut to
            // 300 bytes.
            DatagramPacket packet = new DatagramPacket(new byte[300], 300);
            try {
                client.receive(packet);
            }
            catch (SocketTimeoutException e) {
                // the server may not have joined the group yet
                client.send(new DatagramPacket(request, request.length, group, port));
                continue;
            }
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Being in the group, the client can receive its own requests, which start with the
            // client tag; this prefix check skips them.
            if (message.startsWith("[\"multicastserver\""))
                return message;
        }
        // Two seconds without a server reply give null, which the other-key case expects.
        return null;
    }

    @Test
    void answersDiscoveryForItsKeysOnly() throws Exception {
        int port;
        // Binding and releasing an ephemeral socket yields a port that is probably free, for
        // server and client to share.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // datagrams stay on this machine
        System.setProperty("pdq.cmx.multicastTimeToLive", "0");
        ControllerServerImpl controller = new ControllerServerImpl();
        // Registering this key in the controller's registry is what should make the server answer
        // requests naming it.
        controller.processor_.registry_.put("ds:localhost:50000:db", new ControlDataSource());
        MulticastServer server;
        try {
            server = new MulticastServer("127.0.0.1:7654", port, controller);
        }
        finally {
            // Cleared right after construction, so the property does not stay set for other tests.
            System.clearProperty("pdq.cmx.multicastTimeToLive");
        }
        InetAddress group = InetAddress.getByName("239.255.255.253");
        server.startServer();
        try (MulticastSocket client = new MulticastSocket(port)) {
            client.setTimeToLive(0);
            // The 200 ms timeout makes discover's loop wake up and resend regularly instead of
            // blocking.
            client.setSoTimeout(200);
            try {
                client.joinGroup(group);
            }
            catch (SocketException e) {
                // no interface routes multicast on this machine, e.g. ip route add 224.0.0.0/4 dev lo
                Assumptions.abort("no multicast route: " + e.getMessage());
            }
            // startServer can return before the service is active, so the test polls every 20 ms
            // for up to five seconds before sending.
            long end = System.currentTimeMillis() + 5000;
            while (!server.isMulticastServiceActive() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals("[\"multicastserver\",\"127.0.0.1:7654\"]", discover(client, group, port, "ds:localhost:50000:db"));
            assertNotNull(discover(client, group, port, null));
            assertNull(discover(client, group, port, "other:localhost:50000:db"));
            // a request without a key leaves the service answering
            byte[] keyless = "[\"multicastclient\"]".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(keyless, keyless.length, group, port));
            // Any reply to the keyless datagram can be consumed here too, because discover only
            // checks that some server reply arrives.
            assertNotNull(discover(client, group, port, null));
        }
        finally {
            server.shutDown();
        }
        // Once shutDown has run, the service no longer reports itself active.
        assertFalse(server.isMulticastServiceActive());
    }
}
