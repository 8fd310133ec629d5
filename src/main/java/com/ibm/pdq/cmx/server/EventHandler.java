/*
 * Callback that receives each data item together with the sending client's process id, host and
 * subscriber version.
 */
package com.ibm.pdq.cmx.server;

/**
 * Receives the monitoring data that the monitor processor takes off a connection.
 */
public interface EventHandler
{
	public void handleEvent(String clientProcessId, String clientHost, int subscriberVersion, Object[] data);
}
