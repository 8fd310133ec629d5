/*
 * Shows how an application uses the proxy. An H2 data source, in memory unless a JDBC URL is
 * passed as the first argument, is wrapped by ProxyCache. Through the proxied connection, a table
 * is created, filled with one row and read back, which prints "1 hello through the proxy".
 */
package com.ibm.pdq.runtime.example;

import com.ibm.pdq.runtime.internal.proxy.ProxyCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * An application wraps its DataSource (here H2's) and runs SQL through the proxy. With the
 * settings pdq.cmx.monitorEnabled=1, pdq.cmx.monitorServerName, pdq.cmx.monitorPort and
 * pdq.cmx.monitorCollectionInterval (system properties or pdq.properties) it also reports to a
 * monitor server.
 */
public class ProxiedDataSourceExample {

    public static void main(String[] args) throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(args.length > 0 ? args[0] : "jdbc:h2:mem:example");
        // From here on the code sees only the DataSource interface; what it holds is the proxy,
        // not the H2 source itself.
        DataSource ds = (DataSource) ProxyCache.createDataSourceProxy(h2);
        try (Connection c = ds.getConnection()) {
            c.createStatement().executeUpdate("CREATE TABLE GREETING(ID INT PRIMARY KEY, TEXT VARCHAR(40))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO GREETING VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "hello through the proxy");
            insert.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT ID, TEXT FROM GREETING");
            while (rs.next()) {
                System.out.println(rs.getInt(1) + " " + rs.getString(2));
            }
        }
    }
}
