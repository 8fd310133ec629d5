/*
 * Adds one case to ProxiedDataSource's dispatch: getPooledConnection goes to
 * invokeGetPooledConnection, which wraps the returned pooled connection. Every other call is
 * handled by ProxiedDataSource.invoke.
 */
package com.ibm.pdq.runtime.internal.proxy;

import java.lang.reflect.Method;

/**
 * The invocation handler behind the proxy of a ConnectionPoolDataSource: the pooled connections
 * it hands out give out connection proxies.
 */
public class ProxiedConnectionPoolDataSource extends ProxiedDataSource
{
	public ProxiedConnectionPoolDataSource(Object target)
	{
		super(target);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().equals("getPooledConnection"))
			return invokeGetPooledConnection(method, args);
		return super.invoke(proxy, method, args);
	}
}
