/*
 * A plain holder for first-connection facts. A caller fills the public fields, and toJSONArray
 * writes them at fixed positions of one JSON array. The two array fields go through the private
 * helper, which normalizes their elements.
 */
package com.ibm.pdq.cmx.internal.metadata;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;

/**
 * What a data source reports once, about its first connection.
 */
public class DataBeanFirstConnection
{
	public String[] pdqData_;
	public long startTimeUTC_;
	public String dataSourceName_;
	public String databaseName_;
	public String serverName_;
	public int portNumber_;
	public String databaseProductName_;
	public String databaseProductVersion_;
	public String driverName_;
	public String driverVersion_;
	/**
	 * Starts as the empty string, so the JSON entry is "" rather than null when no properties were
	 * recorded.
	 */
	public String connectionProperties_ = "";
	public Object[] wasData_;

	/**
	 * [[product, version], start time, data source name, database name, server name, port,
	 * database product name, database product version, driver name, driver version, connection
	 * properties, [pushed data]]
	 */
	public JSONArray toJSONArray()
	{
		JSONArray json = new JSONArray();
		json.add(toJSONArray(pdqData_));
		json.add(startTimeUTC_);
		json.add(dataSourceName_);
		json.add(databaseName_);
		json.add(serverName_);
		json.add(portNumber_);
		json.add(databaseProductName_);
		json.add(databaseProductVersion_);
		json.add(driverName_);
		json.add(driverVersion_);
		json.add(connectionProperties_);
		json.add(toJSONArray(wasData_));
		return json;
	}

	/**
	 * A null array yields an empty JSON array. Null, Number and Boolean elements pass through
	 * unchanged, and any other element becomes its toString text, so every entry is a JSON null,
	 * number, boolean or string.
	 */
	private static JSONArray toJSONArray(Object[] values)
	{
		JSONArray json = new JSONArray();
		if (values != null)
		{
			for (Object value : values)
				json.add(value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
		}
		return json;
	}
}
