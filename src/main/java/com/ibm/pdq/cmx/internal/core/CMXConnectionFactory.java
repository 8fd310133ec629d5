/*
 * Caches connections by host:port so that all callers share one socket to each far end, and
 * reopens a cached one that has dropped. ConnectionImpl.close removes its own entry.
 */
package com.ibm.pdq.cmx.internal.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one connection per far end, shared by everyone who connects there.
 */
public class CMXConnectionFactory
{
	private static Map<String, ConnectionImpl> sharedConnections_ = new HashMap<String, ConnectionImpl>();

	/**
	 * returns the shared connection to host:port, opening it or opening it again as needed
	 */
	public static synchronized CMXConnection getSharedConnection(String host, int port) throws IOException
	{
		// The key is plain text, so two spellings of the same host, such as a name and its
		// address, get separate connections.
		String key = host + ":" + port;
		ConnectionImpl connection = sharedConnections_.get(key);
		if (connection == null)
		{
			// The constructor opens the socket, so if it throws nothing is cached and the next
			// call tries again.
			connection = new ConnectionImpl(host, port);
			sharedConnections_.put(key, connection);
		}
		else if (!connection.isConnected())
		{
			connection.reconnect();
		}
		return connection;
	}

	static synchronized void removeSharedConnection(ConnectionImpl connection)
	{
		sharedConnections_.values().remove(connection);
	}
}
