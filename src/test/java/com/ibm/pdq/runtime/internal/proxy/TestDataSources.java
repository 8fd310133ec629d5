/*
 * Builds the h2 data sources the tests share, plus two dynamic proxies around them. One exposes a
 * single interface; the other adds the PQDataSource interface with fixed settings. Both forward
 * all other calls to h2 by reflection and rethrow the target's own exception.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.runtime.internal.wrappers.PQDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/** h2 data sources for the tests */
public class TestDataSources {

    public static JdbcDataSource h2(String db) {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection
        // closes, so separate sources with the same name share tables.
        ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        return ds;
    }

    /** h2's data source seen only as the one interface, as a pool or XA-only driver offers it */
    @SuppressWarnings("unchecked")
    public static <T> T only(Class<T> type, Object target) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> call(m, target, a));
    }

    /** h2's data source carrying pureQuery settings: its name, and pdqProperties */
    public static DataSource pq(String db, String name, String pdqProperties) {
        JdbcDataSource h2 = h2(db);
        // The methods named below get fixed answers, with db reused as the database name. Every
        // other call, including all DataSource methods, goes to the h2 source built for db.
        return (DataSource) Proxy.newProxyInstance(PQDataSource.class.getClassLoader(), new Class<?>[] { DataSource.class, PQDataSource.class }, (p, m, a) -> switch (m.getName()) {
            case "getDataSourceName" -> name;
            case "getPdqProperties" -> pdqProperties;
            case "getDatabaseName" -> db;
            case "getHostName" -> "localhost";
            case "getPortNumber" -> 0;
            case "getConnectionPropertiesForMonitoring" -> null;
            default -> call(m, h2, a);
        });
    }

    private static Object call(Method m, Object target, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        }
        catch (InvocationTargetException e) {
            // Unwrapping the InvocationTargetException lets callers see the driver's SQLException
            // or XAException itself, as the tests expect.
            throw e.getTargetException();
        }
    }
}
