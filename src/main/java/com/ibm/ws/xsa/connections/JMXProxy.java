/*
 * Builds dynamic proxies that turn calls on a Java interface into remote MBean calls on one
 * ObjectName over an MBeanServerConnection. getProxy wraps a new handler around the connection and
 * name, and each interface call then reaches invoke. Calls named get with no arguments become
 * attribute reads, calls named set become attribute writes, and all others become operation
 * invocations. getObjectName and getMBeanServerConnection recover the handler's fields from a
 * proxy built here.
 */
package com.ibm.ws.xsa.connections;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JMXProxy implements InvocationHandler {
	  MBeanServerConnection connection;
	  ObjectName name;

	  public static <T> T getProxy(MBeanServerConnection connection, ObjectName name, Class<T> intfClass) {
		  JMXProxy handler = new JMXProxy(connection,name);
		  Class<?> interfaces[] = new Class[] { intfClass };
		  return (T) Proxy.newProxyInstance(JMXProxy.class.getClassLoader(), interfaces, handler);
	  }
	  
	private JMXProxy(MBeanServerConnection connection, ObjectName name) {
		this.connection = connection;
		this.name = name;
	}

	public Object invoke(Object proxy, Method method, Object args[]) throws Throwable {
		Object ret = null;

		String signatureTypes[] = null;
		// A no-argument call passes args as null, so the signature is empty and the loop below
		// does nothing.
		if (args == null) {
			signatureTypes = new String[0];
		} else {
			signatureTypes = new String[args.length];
		}
		for (int i = 0; i < signatureTypes.length; i++) {
			signatureTypes[i] = method.getParameterTypes()[i].getName();
		}

		// getters and setters map to MBean attributes, everything else to operations
		if (method.getName().startsWith("get") && signatureTypes.length == 0) {
			// The attribute name is the method name minus its three-letter prefix, e.g. getState()
			// reads attribute State.
			ret = connection.getAttribute(name, method.getName().substring(3));
		} else if (method.getName().startsWith("set")) {
			Attribute attr = new Attribute(method.getName().substring(3), args[0]);
			connection.setAttribute(name, attr);
		} else {
			// Operations keep the full method name, and their signature is the parameter type
			// names, e.g. java.lang.String.
			ret = connection.invoke(name, method.getName(), args, signatureTypes);
		}

		return ret;
	}
	
	public static ObjectName getObjectName(Object proxy) {
		if (proxy == null) throw new NullPointerException("The proxy must not be null");
		// The cast throws ClassCastException for a proxy whose handler is not a JMXProxy.
		JMXProxy handler = (JMXProxy)Proxy.getInvocationHandler(proxy);
		return handler.name;
	}
	
	public static MBeanServerConnection getMBeanServerConnection(Object proxy) {
		if (proxy == null) throw new NullPointerException("The proxy must not be null");
		JMXProxy handler = (JMXProxy)Proxy.getInvocationHandler(proxy);
		return handler.connection;
	}
}
