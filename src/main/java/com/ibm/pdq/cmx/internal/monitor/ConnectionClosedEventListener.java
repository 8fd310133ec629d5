/*
 * Listens on a monitor server connection. On close it clears the agent's isConnectionActive_ flag,
 * which reporting checks. Once the agent has been garbage collected, it unregisters itself
 * instead.
 */
package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.core.CMXConnection;
import com.ibm.pdq.cmx.internal.core.CMXConnectionEventListener;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.lang.ref.WeakReference;

/**
 * Marks the monitor agent inactive when the monitor server closes the connection. The periodic
 * task reconnects at its next send. The agent is held weakly, so the shared connection does not
 * keep it alive.
 */
public class ConnectionClosedEventListener implements CMXConnectionEventListener
{
	private WeakReference<MonitorAgentImpl> monitorAgent_;
	private DataLogger logger_ = Log.getGlobalLogger();

	public ConnectionClosedEventListener(MonitorAgentImpl monitorAgent)
	{
		monitorAgent_ = new WeakReference<MonitorAgentImpl>(monitorAgent);
	}

	public void connectionClosed(CMXConnection connection)
	{
		MonitorAgentImpl monitorAgent = monitorAgent_.get();
		// The agent is gone, so the listener removes itself and the connection stops notifying it.
		if (monitorAgent == null)
		{
			connection.removeConnectionEventListner(this);
			return;
		}
		// Logging is skipped when there is no global logger.
		if (logger_ != null)
			logger_.logMonitorMessage(this, "connectionClosed", "monitor server closed the connection " + connection.getUrl());
		monitorAgent.isConnectionActive_ = false;
	}
}
