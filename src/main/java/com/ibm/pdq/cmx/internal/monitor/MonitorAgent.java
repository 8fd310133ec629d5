/*
 * Takes a data source's first-connection data once and its transaction data after each
 * transaction. The connection handler in ProxiedDataSource reports transactions only while
 * isConnectionActive is true. update applies newly resolved monitor settings.
 */
package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.metadata.DataBeanFirstConnection;
import com.ibm.pdq.cmx.internal.metadata.DataBeanTransactionExecution;

/**
 * Collects the monitoring data of one data source for the monitor server.
 */
public interface MonitorAgent
{
	public void reportFirstConnection(DataBeanFirstConnection data);

	public void reportPostTransaction(DataBeanTransactionExecution data);

	public boolean isConnectionActive();

	public void update(int requestedProtocolVersion, int resolvedMonitorEnabled, String resolvedMonitorServer, int resolvedMonitorPort, int resolvedMonitorLevel, int resolvedMonitorCollectionInterval);
}
