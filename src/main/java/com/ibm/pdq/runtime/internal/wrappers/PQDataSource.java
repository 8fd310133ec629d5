/*
 * Accessors a data source offers for its settings string, its name and the host, port and database
 * it connects to.
 */
package com.ibm.pdq.runtime.internal.wrappers;

/**
 * A data source that carries the pureQuery settings and names the database it connects to.
 */
public interface PQDataSource
{
	public String getDataSourceName();

	public String getPdqProperties();

	public String getDatabaseName();

	public String getHostName();

	public int getPortNumber();

	/**
	 * the connection properties to report to the monitor server, or null
	 */
	public String getConnectionPropertiesForMonitoring();
}
