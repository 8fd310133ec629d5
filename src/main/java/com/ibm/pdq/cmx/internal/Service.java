/*
 * Entry point for creating the CMX client's services. getMonitorAgent builds a MonitorAgentImpl
 * from the protocol version, the monitor server address, the interval and the proxied data source,
 * and passes any constructor failure on to the caller.
 */
package com.ibm.pdq.cmx.internal;

import com.ibm.pdq.cmx.internal.monitor.MonitorAgent;
import com.ibm.pdq.cmx.internal.monitor.MonitorAgentImpl;
import com.ibm.pdq.runtime.internal.proxy.ProxiedJdbcDataSource;

/**
 * Creates the services of the CMX client.
 */
public class Service
{
	/**
	 * creates a monitor agent connected to the monitor server at host:port
	 */
	public static MonitorAgent getMonitorAgent(int requestedProtocolVersion, String host, int port, int interval, ProxiedJdbcDataSource proxiedDataSource) throws Exception
	{
		return new MonitorAgentImpl(requestedProtocolVersion, host, port, interval, proxiedDataSource);
	}
}
