/*
 * An ExecutionHandler that forwards every call by reflection to the one object it was given.
 */
package com.ibm.pdq.runtime.internal.wrappers;

import java.lang.reflect.Method;

/**
 * Executes every call directly on the wrapped JDBC object.
 */
public class JDBCDynamicExecutionHandler implements ExecutionHandler
{
	private Object target_;

	public JDBCDynamicExecutionHandler(Object target)
	{
		target_ = target;
	}

	public Object invoke(String methodName, Method method, Object[] args) throws Throwable
	{
		// methodName is not used, and Method.invoke wraps whatever the target throws in
		// InvocationTargetException without unwrapping it.
		return method.invoke(target_, args);
	}

	public Object getUnderlyingObject()
	{
		return target_;
	}
}
