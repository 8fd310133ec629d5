/*
 * Sends getXAConnection through invokeGetPooledConnection, the pooled-connection wrapping it
 * inherits from ProxiedConnectionPoolDataSource, and passes every other call up to that handler.
 */
package com.ibm.pdq.runtime.internal.proxy;

import java.lang.reflect.Method;

/**
 * The invocation handler behind the proxy of an XADataSource: the XA connections it hands out give
 * out connection proxies and an XAResource proxy that reports the transaction boundaries. A data
 * source that is also a ConnectionPoolDataSource or DataSource gets its other calls handled by the
 * handlers above.
 */
public class ProxiedXADataSource extends ProxiedConnectionPoolDataSource
{
	public ProxiedXADataSource(Object target)
	{
		super(target);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Matched by name alone, so both the no-argument form and the user-and-password form take
		// this path.
		if (method.getName().equals("getXAConnection"))
			return invokeGetPooledConnection(method, args);
		return super.invoke(proxy, method, args);
	}
}
