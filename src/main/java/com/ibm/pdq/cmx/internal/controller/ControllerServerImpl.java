/*
 * Exposes its processor, whose registry maps data source keys to their ControlDataSource. The
 * ConcurrentHashMap lets several threads read and update the registry without outside locking.
 */
package com.ibm.pdq.cmx.internal.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A controller server. Its processor keeps the registry of the data source keys (see
 * ControlDataSourcePool.createKey) that this controller manages.
 */
public class ControllerServerImpl
{
	public ControllerProcessor processor_ = new ControllerProcessor();

	public static class ControllerProcessor
	{
		public Map<String, ControlDataSource> registry_ = new ConcurrentHashMap<String, ControlDataSource>();
	}
}
