/*
 * Runs a monitoring agent end to end. System properties point a proxied data source at an
 * in-process monitor server, and the test checks the periodic reports for the first connection,
 * for statements and for a transaction. It then closes the server and restarts it on the same
 * port, to check that the agent notices and reconnects. Finally it turns monitoring off and on
 * through update, to check that reporting resumes. Reports reach a shared queue through the server
 * callback, and the helpers poll with deadlines so that a missing report fails the test instead of
 * hanging it.
 */
package com.ibm.pdq.cmx.internal.monitor;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.cmx.server.MonitorServer;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcDataSource;
import com.ibm.pdq.runtime.internal.proxy.ProxyCache;
import com.ibm.pdq.runtime.internal.proxy.TestDataSources;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class MonitorAgentTest {

    /**
     * Filled by the server callback and drained by the test thread; the blocking queue carries the
     * hand-off between them.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    /** the next periodic message whose part (5 first connection, 6 statements, 7 transactions) is not empty */
    private Object[] awaitWith(int part) throws InterruptedException {
        // Reports whose wanted part is empty are discarded, so an earlier report cannot satisfy a
        // later wait. The wait gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] data = received.poll(500, TimeUnit.MILLISECONDS);
            if (data != null && ((Object[]) data[part]).length > 0)
                return data;
        }
        // fail always throws, so this return never completes; its generic result type supplies the
        // Object[] the method declares.
        return fail("no periodic message with part " + part);
    }

    private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Checks the condition every 50 ms and fails with the given description once ten seconds
        // have passed.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(50);
        }
    }

    @Test
    void agentReportsFirstConnectionStatementsAndTransactionsAndReconnects() throws Exception {
        // The table is made through a plain h2 connection. pq with the same database name later
        // reaches the same in-memory database, because h2 keeps it open.
        try (Connection setup = TestDataSources.h2("monitoring").getConnection()) {
            setup.createStatement().execute("CREATE TABLE M(ID INT)");
        }
        MonitorServer server = new MonitorServer(0, (id, host, version, data) -> received.add(data));
        int port = server.getPort();
        String[] settings = { "pdq.cmx.monitorEnabled", "1", "pdq.cmx.monitorServerName", "127.0.0.1",
                "pdq.cmx.monitorPort", String.valueOf(port), "pdq.cmx.monitorCollectionInterval", "1" };
        for (int i = 0; i < settings.length; i += 2)
            System.setProperty(settings[i], settings[i + 1]);
        DataSource ds;
        Connection c;
        try {
            ds = (DataSource) ProxyCache.createDataSourceProxy(TestDataSources.pq("monitoring", "monitored", null));
            c = ds.getConnection();
        }
        finally {
            // The settings are cleared as soon as the proxy and its first connection exist. The
            // agent must therefore have read them by then, and they do not stay set for other
            // tests.
            for (int i = 0; i < settings.length; i += 2)
                System.clearProperty(settings[i]);
        }
        // The agent is reached through the proxy's invocation handler, which is a
        // ProxiedJdbcDataSource.
        MonitorAgentImpl agent = (MonitorAgentImpl) ((ProxiedJdbcDataSource) Proxy.getInvocationHandler(ds)).getUpdatedMonitorAgent();
        try {
            assertTrue(agent.isConnectionActive());
            // In the first-connection record, index 2 holds the name given to pq ("monitored") and
            // index 6 holds "H2".
            Object[] first = (Object[]) awaitWith(5)[5];
            assertEquals("monitored", first[2]);
            assertEquals("H2", first[6]);

            // With autocommit off, the two inserts and the query fall into one transaction, which
            // commit ends.
            c.setAutoCommit(false);
            PreparedStatement ps = c.prepareStatement("INSERT INTO M VALUES (?)");
            ps.setInt(1, 1);
            ps.executeUpdate();
            ps.setInt(1, 2);
            ps.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT ID FROM M");
            // Draining the result fetches both inserted rows; the select's entry then reports 2 at
            // index 9.
            while (rs.next()) { }
            c.commit();

            // A transaction report comes only after commit; the statement entries in that same
            // report are then found by their SQL text.
            Object[] data = awaitWith(7);
            Object[] statements = (Object[]) data[6];
            Object[] insert = Arrays.stream(statements).map(s -> (Object[]) s)
                    .filter(s -> "INSERT INTO M VALUES (?)".equals(s[0])).findFirst().orElseThrow();
            // The prepared insert, run twice, appears as one entry with 2 at index 4.
            assertEquals(2, ((Number) insert[4]).intValue());
            Object[] select = Arrays.stream(statements).map(s -> (Object[]) s)
                    .filter(s -> "SELECT ID FROM M".equals(s[0])).findFirst().orElseThrow();
            assertEquals(2, ((Number) select[9]).intValue());
            Object[] transaction = (Object[]) ((Object[]) data[7])[0];
            // The single transaction, made of two inserts and one query, reports 1 at index 2 and
            // 3 at index 3.
            assertEquals(1, ((Number) transaction[2]).intValue());
            assertEquals(3, ((Number) transaction[3]).intValue());

            // the server goes away: the agent notices, and reconnects once it is back
            server.close();
            await("agent notices the closed connection", () -> !agent.isConnectionActive());
            // The new server reuses the port the agent was configured with, so the agent can
            // reconnect; its callback feeds the same queue.
            server = new MonitorServer(port, (id, host, version, d) -> received.add(d));
            await("agent reconnects", agent::isConnectionActive);
            // Cleared so that reports from before the restart cannot answer the wait below.
            received.clear();
            c.createStatement().executeQuery("SELECT COUNT(*) FROM M").close();
            c.commit();
            // Exactly one transaction is reported: the query and commit made after reconnecting.
            assertEquals(1, ((Object[]) awaitWith(7)[7]).length);

            // monitoring turned off and on again with the same interval sends again
            agent.update(1, 0, null, 0, 0, 0);
            agent.update(1, 1, "127.0.0.1", port, 0, 1);
            received.clear();
            c.createStatement().executeQuery("SELECT COUNT(*) FROM M").close();
            c.commit();
            assertEquals(1, ((Object[]) awaitWith(7)[7]).length);
        }
        finally {
            c.close();
            // Turns monitoring off, as in the test body, before the server is closed.
            agent.update(1, 0, null, 0, 0, 0);
            server.close();
        }
    }
}
