/*
 * Holds the controller-supplied settings of one data source as string properties with typed
 * lookups. All reads of the properties and the version share this object's lock.
 */
package com.ibm.pdq.cmx.internal.controller;

import java.util.Properties;

/**
 * The settings a controller holds for one monitored data source. Version 0 means the controller
 * has supplied none yet; each change of the settings raises the version.
 */
public class ControlDataSource
{
	private Properties properties_ = new Properties();
	private int version_ = 0;
	private ControllerAgent controllerAgent_;

	public synchronized int getVersion()
	{
		return version_;
	}

	public synchronized int getPropertyValue(String name, int defaultValue)
	{
		String value = properties_.getProperty(name);
		if (value == null)
			return defaultValue;
		try
		{
			// Surrounding spaces are ignored, so " 30 " gives 30. Text that is not an integer,
			// such as "30s", gives defaultValue, just as a missing property does.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public synchronized String getPropertyValue(String name, String defaultValue)
	{
		return properties_.getProperty(name, defaultValue);
	}

	/**
	 * the agent connected to the controller for this data source, null when there is none
	 */
	public ControllerAgent getControllerAgent()
	{
		return controllerAgent_;
	}
}
