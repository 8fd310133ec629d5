/*
 * Checks the JDBC proxies that ProxyCache builds around h2 data sources. Connections, statements
 * and result sets work through them, driver exceptions keep their type and SQL state, and closing
 * the proxy closes the real connection. Further cases cover failure paths and a source offered
 * only as a ConnectionPoolDataSource. They also cover h2's source that is an XADataSource too,
 * where pooled connections, XA connections and XA resources are all proxies and XA calls reach h2
 * unchanged.
 */
package com.ibm.pdq.runtime.internal.proxy;

import static com.ibm.pdq.runtime.internal.proxy.TestDataSources.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class ProxiedDataSourceTest {

    @Test
    void queriesAndUpdatesGoThroughTheProxiesAndCloseClosesTheRealConnection() throws Exception {
        DataSource ds = (DataSource) ProxyCache.createDataSourceProxy(h2("proxied"));
        Connection c = ds.getConnection();
        // unwrap gives h2's own connection, which the proxy-class checks below tell apart from the
        // proxy.
        Connection real = c.unwrap(Connection.class);
        assertTrue(Proxy.isProxyClass(c.getClass()));
        assertFalse(Proxy.isProxyClass(real.getClass()));
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))");
        PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "one");
        assertEquals(1, ps.executeUpdate());
        // A statement's getConnection returns the proxy rather than h2's connection, so callers
        // stay on the proxy.
        assertSame(c, ps.getConnection());
        PreparedStatement q = c.prepareStatement("SELECT NAME FROM T WHERE ID = ?");
        q.setInt(1, 1);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals("one", rs.getString(1));
        assertFalse(rs.next());

        // the driver's own exception comes through the statement proxy
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM MISSING"));
        // The driver's SQL state arrives unchanged, not replaced by a state of the proxy's own.
        assertEquals("42S02", e.getSQLState());
        // The proxy equals itself but not the connection it wraps.
        assertEquals(c, c);
        assertNotEquals(c, real);

        c.close();
        // Checking the real connection, reached through unwrap, shows that close was passed on to
        // it.
        assertTrue(real.isClosed());
    }

    @Test
    void errorPathsOfTheDataSourceProxy() throws Exception {
        // a failing getConnection throws the driver's exception
        JdbcDataSource bad = h2("proxiedmissing");
        // IFEXISTS=TRUE makes h2 refuse a database that does not exist yet. Building the proxy
        // still succeeds; only getConnection fails.
        bad.setURL("jdbc:h2:mem:proxiedmissing;IFEXISTS=TRUE");
        DataSource ds = (DataSource) ProxyCache.createDataSourceProxy(bad);
        assertThrows(SQLException.class, ds::getConnection);

        // only data sources can be proxied
        assertThrows(RuntimeException.class, () -> ProxyCache.createDataSourceProxy("not a data source"));

        // client optimization is configured on the data source, but there is no license
        DataSource optimized = (DataSource) ProxyCache.createDataSourceProxy(TestDataSources.pq("captured", "optimized", "captureMode(ON)"));
        // The failure shows up at getConnection, not when the proxy is created.
        SQLException e = assertThrows(SQLException.class, optimized::getConnection);
        assertTrue(e.getMessage().contains("license"), e.getMessage());
    }

    @Test
    void pooledConnectionsHandOutProxiedConnections() throws Exception {
        // only hides every interface except ConnectionPoolDataSource, so the factory must build
        // its proxy from that interface alone.
        ConnectionPoolDataSource cpds = (ConnectionPoolDataSource) ProxyCache.createDataSourceProxy(only(ConnectionPoolDataSource.class, h2("pooled")));
        PooledConnection pooled = cpds.getPooledConnection();
        assertTrue(Proxy.isProxyClass(pooled.getClass()));
        Connection c = pooled.getConnection();
        assertTrue(Proxy.isProxyClass(c.getClass()));
        ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7");
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));
        c.close();
        pooled.close();
    }

    @Test
    void xaConnectionsHandOutProxiedConnectionsAndPassXaCallsThrough() throws Exception {
        JdbcDataSource h2 = h2("xa");
        try (Connection setup = h2.getConnection()) {
            setup.createStatement().execute("CREATE TABLE X(ID INT)");
        }
        // h2's data source is also a DataSource and a ConnectionPoolDataSource: all three hand out proxies
        XADataSource xads = (XADataSource) ProxyCache.createDataSourceProxy(h2);
        PooledConnection pooled = ((ConnectionPoolDataSource) xads).getPooledConnection();
        assertTrue(Proxy.isProxyClass(pooled.getConnection().getClass()));
        pooled.close();
        XAConnection xac = xads.getXAConnection();
        XAResource xa = xac.getXAResource();
        assertTrue(Proxy.isProxyClass(xac.getClass()));
        assertTrue(Proxy.isProxyClass(xa.getClass()));
        Connection c = xac.getConnection();
        assertTrue(Proxy.isProxyClass(c.getClass()));

        Xid xid = new TestXid(1);
        // A full start, end, prepare and commit cycle goes through the proxied resource. The
        // insert in between runs on the proxied connection of the same XA connection, so it
        // belongs to this branch.
        xa.start(xid, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("INSERT INTO X VALUES (1)");
        xa.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.prepare(xid));
        xa.commit(xid, false);
        // A separate plain h2 connection sees the row, which shows that the commit reached the
        // database.
        try (Connection check = h2.getConnection()) {
            ResultSet rs = check.createStatement().executeQuery("SELECT COUNT(*) FROM X");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // the resource's own XAException comes through the proxy
        assertThrows(XAException.class, () -> xa.commit(new TestXid(2), false));
        c.close();
        xac.close();
    }

    /**
     * A minimal Xid with format 1, the id as a one-byte global transaction id and a fixed branch
     * qualifier; ids 1 and 2 differ, but ids 256 apart would collide.
     */
    record TestXid(int id) implements Xid {
        public int getFormatId() { return 1; }
        public byte[] getGlobalTransactionId() { return new byte[] { (byte) id }; }
        public byte[] getBranchQualifier() { return new byte[] { 1 }; }
    }
}
