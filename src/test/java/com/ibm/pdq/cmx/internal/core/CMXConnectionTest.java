/*
 * Exercises a client connection against a monitor server on a free port. It checks the processor
 * handshakes, that messages of many sizes arrive whole through the server's callback, and that a
 * rejected command leaves the link open. A second test drives the core processor's error handling
 * directly. Data passes from the server callback into a blocking queue that the test polls, so
 * each sent message is matched by exactly one poll.
 */
package com.ibm.pdq.cmx.internal.core;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.cmx.internal.monitor.MonitorProcessorAR;
import com.ibm.pdq.cmx.server.MonitorServer;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CMXConnectionTest {

    /**
     * Builds a message for the "Monitor" processor whose body is the elements serialized as one
     * JSON array; the first element is the command, as "bogus" and "peri" below show.
     */
    private static Message monitorMessage(Object... elements) {
        JSONArray json = new JSONArray();
        for (Object element : elements)
            json.add(element);
        return new Message("Monitor", ByteBuffer.wrap(JSONHelper.serializeToBytes(json)));
    }

    @Test
    void messagesOfEveryLengthArriveWholeAndBadOnesAreDropped() throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        // Port 0 lets the server pick a free port, which getPort reports; the callback queues only
        // the data array and ignores id, host and version.
        MonitorServer server = new MonitorServer(0, (id, host, version, data) -> received.add(data));
        ConnectionImpl connection = new ConnectionImpl("127.0.0.1", server.getPort());
        try {
            // The handshake returns 1 for a processor the server knows and -1 for one it does not.
            assertEquals(1, connection.connectToProcessor(new MonitorProcessorAR()));
            // the far end knows no such processor
            Processor unknown = new MonitorProcessorAR() {
                public String getProcessorName() { return "Unknown"; }
            };
            assertEquals(-1, connection.connectToProcessor(unknown));

            // a command the monitor processor rejects is dropped, the connection stays up
            connection.sendMessage(monitorMessage("bogus", new JSONArray()));
            // payloads around the 2-byte length limit and one that needs several reads
            for (int length : new int[] { 10, 0x7FFF - 20, 0x7FFF, 100000 }) {
                JSONArray data = new JSONArray();
                data.add("x".repeat(length));
                data.add(length);
                connection.sendMessage(monitorMessage("peri", data));
                // The poll is bounded, so a lost message fails the test instead of hanging it. The
                // first poll must yield the 10-character payload, so the bogus command sent
                // earlier must never reach the callback.
                Object[] got = received.poll(10, TimeUnit.SECONDS);
                assertNotNull(got, "message of length " + length);
                // Both the string and the separately sent length come back, e.g. 100000 characters
                // with 100000, so truncation or a badly joined split read would show.
                assertEquals(length, ((String) got[0]).length());
                assertEquals(length, ((Number) got[1]).intValue());
            }
            assertTrue(connection.isConnected());
        }
        finally {
            connection.close();
            server.close();
        }
        // Checked after the finally block, so it reflects the state once close has run.
        assertFalse(connection.isConnected());
    }

    @Test
    void coreProcessorErrorReplies() throws Exception {
        CoreProcessor core = new CoreProcessor();
        // createErrorReply builds a reply that checkForError turns into an exception whose message
        // carries the code and the text, here 7 and "no such thing".
        Exception e = assertThrows(Exception.class, () -> core.checkForError(CoreProcessor.createErrorReply("no such thing", 7)));
        assertTrue(e.getMessage().contains("ERRORCODE=7 MESSAGE=no such thing"), e.getMessage());

        JSONArray request = new JSONArray();
        request.add("99");
        // The core processor does not recognise the command "99", so processRequest must throw
        // ProcessingException, even with null as its second argument.
        Message unknownCommand = new Message(Constants.PROCESSOR_NAME, ByteBuffer.wrap(JSONHelper.serializeToBytes(request)));
        assertThrows(ProcessingException.class, () -> core.processRequest(unknownCommand, null));
    }
}
