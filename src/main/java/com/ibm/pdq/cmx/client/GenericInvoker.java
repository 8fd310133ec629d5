/*
 * Lets a data source proxy hand off a getConnection call, passing the reflected method, its
 * arguments and the user name.
 */
package com.ibm.pdq.cmx.client;

import java.lang.reflect.Method;

/**
 * Invokes the getConnection methods of a data source on behalf of its proxy.
 */
public interface GenericInvoker
{
	public Object invokeGetConnection(Method getConnectionMethod, Object[] args, String user) throws Throwable;
}
