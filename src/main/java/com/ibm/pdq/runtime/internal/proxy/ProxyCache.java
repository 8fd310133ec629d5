/*
 * Creates java.lang.reflect.Proxy instances for JDBC objects. createDataSourceProxy picks a
 * handler from the most specific data source interface, and createInstance finds or computes the
 * target class's interface array and builds the proxy with that handler.
 */
package com.ibm.pdq.runtime.internal.proxy;

import com.ibm.pdq.cmx.client.ManageableProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

/**
 * Creates the proxies that stand in for JDBC objects. A proxy implements every public interface
 * of the object it stands for, and ManageableProxy; the interfaces are worked out once per class.
 */
public class ProxyCache
{
	/**
	 * Shared by all threads; computeIfAbsent on a ConcurrentHashMap runs collectInterfaces at most
	 * once per class, even when several threads ask at the same moment.
	 */
	private static Map<Class<?>, Class<?>[]> interfaces_ = new ConcurrentHashMap<Class<?>, Class<?>[]>();

	/**
	 * the proxy an application uses in place of its DataSource, ConnectionPoolDataSource or
	 * XADataSource
	 */
	public static Object createDataSourceProxy(Object dataSource)
	{
		ProxiedDataSource handler;
		// XADataSource is tested first because ProxiedXADataSource extends
		// ProxiedConnectionPoolDataSource, so an object that is both still gets the pool handling
		// for its other calls.
		if (dataSource instanceof XADataSource)
			handler = new ProxiedXADataSource(dataSource);
		else if (dataSource instanceof ConnectionPoolDataSource)
			handler = new ProxiedConnectionPoolDataSource(dataSource);
		else
			handler = new ProxiedDataSource(dataSource);
		return createInstance(dataSource, handler);
	}

	public static Object createInstance(Object target, InvocationHandler handler)
	{
		Class<?>[] interfaces = interfaces_.computeIfAbsent(target.getClass(), ProxyCache::collectInterfaces);
		ClassLoader loader = target.getClass().getClassLoader();
		try
		{
			// A class from the bootstrap loader gives a null loader, which cannot see
			// ManageableProxy, so it also ends up in the fallback below.
			return Proxy.newProxyInstance(loader, interfaces, handler);
		}
		catch (IllegalArgumentException e)
		{
			// the target's loader does not see the runtime's interfaces
			return Proxy.newProxyInstance(ProxyCache.class.getClassLoader(), interfaces, handler);
		}
	}

	private static Class<?>[] collectInterfaces(Class<?> targetClass)
	{
		// A set because Proxy rejects an interface listed twice, and one interface can be reached
		// through several classes or superinterfaces; insertion order puts subclass interfaces
		// first.
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		for (Class<?> c = targetClass; c != null; c = c.getSuperclass())
			addInterfaces(c.getInterfaces(), interfaces);
		// If the target already implements ManageableProxy, the set keeps a single entry for it.
		interfaces.add(ManageableProxy.class);
		return interfaces.toArray(new Class<?>[0]);
	}

	private static void addInterfaces(Class<?>[] candidates, Set<Class<?>> interfaces)
	{
		for (Class<?> candidate : candidates)
		{
			// Non-public interfaces are left out, but their superinterfaces are still searched on
			// the next line, so a public interface inherited through a package-private one is
			// kept.
			if (Modifier.isPublic(candidate.getModifiers()))
				interfaces.add(candidate);
			addInterfaces(candidate.getInterfaces(), interfaces);
		}
	}
}
