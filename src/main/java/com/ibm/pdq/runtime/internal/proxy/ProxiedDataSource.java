/*
 * Dispatches the calls made on a data source proxy and builds the proxies behind the connections
 * it hands out. invoke sends getConnection to the inherited invokeGetConnection, handles pushData
 * and equals itself, and forwards the rest through invokeTarget. createConnectionProxy reports
 * first-connection data once, wraps the connection in a ConnectionInvocationHandler and links it
 * to an XAResource proxy. The nested PooledConnectionInvocationHandler does the same for pooled
 * and XA connections.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgent;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.proxy.db2.ProxiedDB2StatementInvocationHandler;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.JDBCDynamicExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.PQDataSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.transaction.xa.XAResource;

/**
 * The invocation handler behind the proxy of a DataSource (see ProxyCache.createDataSourceProxy).
 * getConnection returns a connection proxy; every other call goes to the data source.
 * <p>
 * The monitor settings are the pdq.cmx.* settings (DataProperties); for a PQDataSource its
 * application-specific settings win.
 */
public class ProxiedDataSource extends ProxiedJdbcDataSource implements InvocationHandler
{
	public ProxiedDataSource(Object target)
	{
		super(target);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String methodName = method.getName();
		if (methodName.equals("getConnection"))
			return invokeGetConnection(method, args, args == null ? null : (String) args[0]);
		if (methodName.equals("pushData"))
		{
			// The Integer and Object[] arguments go to the inherited pushData with true as the
			// third argument, and the proxied call returns null.
			pushData(((Integer) args[0]).intValue(), (Object[]) args[1], true);
			return null;
		}
		if (methodName.equals("equals"))
			return proxy == args[0];
		return invokeTarget(target_, method, args);
	}

	static Object invokeTarget(Object target, Method method, Object[] args) throws Throwable
	{
		try
		{
			// Method.invoke wraps whatever the target throws in InvocationTargetException.
			// Unwrapping rethrows the original, e.g. the driver's SQLException, so the proxy's
			// caller sees it as if it had called the target directly.
			return method.invoke(target, args);
		}
		catch (InvocationTargetException ite)
		{
			throw ite.getTargetException();
		}
	}

	public Object createConnectionProxy(Connection connection, String user, XAResource xaResource) throws Throwable
	{
		if (target_ instanceof PQDataSource)
		{
			// client optimization needs the license; the check throws when it is configured without one
			isClientOptimizationEnabled_(Thread.currentThread().getContextClassLoader());
			initializeFirstConnectionData_(connection);
		}
		// Reported at most once per handler. While the agent or the bean is missing, the flag
		// stays false, so a later connection can still report.
		if (!firstConnectionDataReported_ && firstConnectionBean_ != null && monitorAgent_ != null)
		{
			monitorAgent_.reportFirstConnection(firstConnectionBean_);
			firstConnectionDataReported_ = true;
		}
		ConnectionInvocationHandler handler = new ConnectionInvocationHandler(connection, monitorAgent_, user, this);
		// The handler must exist before its proxy, so the proxy is handed back to it afterwards.
		Object connectionProxy = ProxyCache.createInstance(connection, handler);
		handler.setConnectionProxy(connectionProxy);
		// Only an XAResource that is itself a proxy built by createXAResourceProxy gets linked;
		// the pooled handler passes the one it cached.
		if (xaResource != null && Proxy.isProxyClass(xaResource.getClass())
				&& Proxy.getInvocationHandler(xaResource) instanceof ProxiedXAResourceInvocationHandler)
			((ProxiedXAResourceInvocationHandler) Proxy.getInvocationHandler(xaResource)).setProxiedConnection(handler);
		return connectionProxy;
	}

	public Object createXAResourceProxy(XAResource xaResource)
	{
		return ProxyCache.createInstance(xaResource, new ProxiedXAResourceInvocationHandler(xaResource) {});
	}

	protected void getClientSettingsFromWrapper_()
	{
		// Stays empty for other targets, so only system properties and pdq.properties feed the
		// settings below.
		Properties settings = new Properties();
		if (target_ instanceof PQDataSource)
		{
			PQDataSource ds = (PQDataSource) target_;
			settings = DataProperties.getAppSpecificProperties(Thread.currentThread().getContextClassLoader(), ds.getDataSourceName());
			monitoredDataSourceName_ = ds.getDataSourceName();
			monitoredDatabaseServerName_ = ds.getHostName();
			monitoredDatabasePort_ = ds.getPortNumber();
			monitoredDatabaseName_ = ds.getDatabaseName();
		}
		// Defaults apply when a setting is missing or not an integer: enabled 0, port 0, level 0,
		// interval 60. The server name stays null when unset.
		monitorEnabled_ = getIntSetting(settings, "pdq.cmx.monitorEnabled", 0);
		monitorServer_ = getSetting(settings, "pdq.cmx.monitorServerName");
		monitorPort_ = getIntSetting(settings, "pdq.cmx.monitorPort", 0);
		monitorLevel_ = getIntSetting(settings, "pdq.cmx.monitorLevel", 0);
		monitorCollectionInterval_ = getIntSetting(settings, "pdq.cmx.monitorCollectionInterval", 60);
		pulledWrapperProperties_ = true;
	}

	private static String getSetting(Properties settings, String name)
	{
		String value = settings.getProperty(name);
		// An application-specific value wins; otherwise DataProperties.getProperty checks system
		// properties, then pdq.properties.
		return value != null ? value : DataProperties.getProperty(name);
	}

	private static int getIntSetting(Properties settings, String name, int defaultValue)
	{
		String value = getSetting(settings, name);
		try
		{
			// Trimmed before parsing, so " 30 " gives 30, while "abc" falls back to the caller's
			// default. DataProperties.getPropertyInteger would use 1 instead.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Stands behind a PooledConnection or XAConnection: the connections it hands out are proxied,
	 * and those of an XAConnection report their transactions at the boundaries of its XAResource.
	 */
	class PooledConnectionInvocationHandler implements InvocationHandler
	{
		private Object pooledConnection_;
		private String user_;
		/**
		 * Created on first use and then reused, so getXAResource callers and every connection
		 * share one proxy.
		 */
		private Object xaResourceProxy_;

		PooledConnectionInvocationHandler(Object pooledConnection, String user)
		{
			pooledConnection_ = pooledConnection;
			user_ = user;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			String methodName = method.getName();
			if (methodName.equals("getXAResource"))
				return getXAResourceProxy();
			if (methodName.equals("getConnection"))
			{
				Connection connection = (Connection) invokeTarget(pooledConnection_, method, args);
				// Only an XAConnection has a resource to link; for a plain PooledConnection the
				// connection proxy gets null.
				XAResource xaResource = pooledConnection_ instanceof javax.sql.XAConnection ? getXAResourceProxy() : null;
				return createConnectionProxy(connection, user_, xaResource);
			}
			if (methodName.equals("equals"))
				return proxy == args[0];
			return invokeTarget(pooledConnection_, method, args);
		}

		/**
		 * Synchronized so two threads asking at once cannot create two proxies. The cast holds
		 * because this runs only for getXAResource, which only an XAConnection has, or for an
		 * XAConnection's getConnection.
		 */
		private synchronized XAResource getXAResourceProxy() throws SQLException
		{
			if (xaResourceProxy_ == null)
				xaResourceProxy_ = createXAResourceProxy(((javax.sql.XAConnection) pooledConnection_).getXAResource());
			return (XAResource) xaResourceProxy_;
		}
	}

	/**
	 * Wraps a PooledConnection or XAConnection returned by the data source.
	 */
	Object invokeGetPooledConnection(Method method, Object[] args) throws Throwable
	{
		resolve();
		Object pooledConnection = invokeTarget(target_, method, args);
		// With getPooledConnection(user, password), the user goes to every connection the pooled
		// connection hands out; the no-argument form gives null.
		String user = args == null ? null : (String) args[0];
		return ProxyCache.createInstance(pooledConnection, new PooledConnectionInvocationHandler(pooledConnection, user));
	}

	/**
	 * The connection handler for any JDBC driver. The client information of a transaction is read
	 * with Connection.getClientInfo.
	 */
	static class ConnectionInvocationHandler extends ProxiedJdbcConnectionInvocationHandler
	{
		// the text of the statement being prepared, for its statement handler
		private String sql_;

		ConnectionInvocationHandler(Connection target, MonitorAgent monitorAgent, String userName, ProxiedJdbcDataSource proxiedDataSource)
		{
			super(target, null, monitorAgent, userName, proxiedDataSource);
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Every call overwrites sql_ with its first argument when that is a String. For
			// example, prepareStatement("SELECT 1") sets it and createStatement() clears it, so it
			// holds the text of the call being handled.
			sql_ = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
			return super.invoke(proxy, method, args);
		}

		protected void updateMonitorSettings_()
		{
			// Takes both from the data source handler rather than keeping separate copies.
			monitorAgent_ = proxiedDataSource_.getUpdatedMonitorAgent();
			isMonitoringEnabled_ = proxiedDataSource_.isMonitoring();
		}

		protected void reportTransaction_()
		{
			// Stops the timer first so the reported bean carries its elapsed time.
			transactionBean_.completeTransaction();
			// With no agent or an inactive server connection, the transaction's data is dropped; a
			// fresh bean then starts the next transaction.
			if (monitorAgent_ != null && monitorAgent_.isConnectionActive())
				monitorAgent_.reportPostTransaction(transactionBean_);
			transactionBean_ = new DataBeanTransactionExecution();
			intializeTransactionBeanIdentifierFields_();
		}

		protected void intializeTransactionBeanIdentifierFields_()
		{
			// Only three client info fields are read. The fourth stays null and shows as "null" in
			// the client info string and key.
			transactionBean_.authid_ = userName_;
			try
			{
				transactionBean_.clientInfoFields[0] = wrappedConnection_.getClientInfo("ClientUser");
				transactionBean_.clientInfoFields[1] = wrappedConnection_.getClientInfo("ClientHostname");
				transactionBean_.clientInfoFields[2] = wrappedConnection_.getClientInfo("ApplicationName");
			}
			catch (SQLException e)
			{
				// If a read fails, fields read before it are kept and the rest stay null; the
				// failure is logged, not thrown.
				if (logger_ != null)
					logger_.logTrappedMonitoringException(this, "intializeTransactionBeanIdentifierFields_", e, "error retrieving client info fields from connection");
			}
		}

		protected ProxiedJdbcStatementInvocationHandler createProxiedJdbcStatementInvocationHandler_(ExecutionHandler executionHandler, boolean isStatement)
		{
			ProxiedDB2StatementInvocationHandler handler = new ProxiedDB2StatementInvocationHandler(this, executionHandler, isMonitoringEnabled_, isStatement);
			// The statement handler keeps the text that invoke captured for the prepare call that
			// created it.
			handler.sql_ = sql_;
			return handler;
		}

		protected ExecutionHandler createStatementExecutionHandler_(Object statementObject)
		{
			return new JDBCDynamicExecutionHandler(statementObject);
		}
	}
}
