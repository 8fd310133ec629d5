/*
 * The interface through which proxy handlers pass JDBC calls on to the object they wrap.
 */
package com.ibm.pdq.runtime.internal.wrappers;

import java.lang.reflect.Method;

/**
 * Executes the calls made on a JDBC object. A failure of the object itself arrives as an
 * InvocationTargetException, as from Method.invoke.
 */
public interface ExecutionHandler
{
	/**
	 * methodName travels alongside method; JDBCDynamicExecutionHandler ignores it.
	 */
	public Object invoke(String methodName, Method method, Object[] args) throws Throwable;

	public Object getUnderlyingObject();
}
