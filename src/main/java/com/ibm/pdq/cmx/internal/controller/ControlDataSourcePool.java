/*
 * Shares one ControlDataSource per data source across the process. The single instance maps a
 * colon-joined key to its settings object and creates that object on the first request for the
 * key.
 */
package com.ibm.pdq.cmx.internal.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one control data source per monitored data source, keyed by data source name, database
 * server, port and database name.
 */
public class ControlDataSourcePool
{
	private static ControlDataSourcePool instance_ = new ControlDataSourcePool();

	private Map<String, ControlDataSource> pool_ = new HashMap<String, ControlDataSource>();

	public static ControlDataSourcePool getInstance()
	{
		return instance_;
	}

	public static String createKey(String dataSourceName, String databaseServerName, String databasePort, String databaseName)
	{
		// For example ("ds", "host", "50000", "DB") gives "ds:host:50000:DB". A null part shows up
		// as "null".
		return dataSourceName + ":" + databaseServerName + ":" + databasePort + ":" + databaseName;
	}

	/**
	 * Synchronized, so two threads asking for the same key get the same object. Nothing here
	 * removes entries.
	 */
	public synchronized ControlDataSource getPooledInstanceOrCreateCDS(String dataSourceName, String databaseServerName, String databasePort, String databaseName)
	{
		String key = createKey(dataSourceName, databaseServerName, databasePort, databaseName);
		ControlDataSource cds = pool_.get(key);
		if (cds == null)
		{
			cds = new ControlDataSource();
			pool_.put(key, cds);
		}
		return cds;
	}
}
