/*
 * Hands the grid capacity and LRU update for the named cache entirely to
 * BaseResource.updateGridCapLRU, passing the task itself along with the name, template and
 * parameters that onCreateTask loaded.
 */
package com.ibm.ws.xsa.datacaches.tasks;

import com.ibm.ws.xsa.datacaches.resources.BaseResource;

import java.util.logging.Logger;

public class DataCacheGridcapLRUTask extends BaseDataCacheTask {
	private static final String CLASS_NAME = DataCacheGridcapLRUTask.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected static final String GRIDCAP_DC = "gridcap_dc";

	public DataCacheGridcapLRUTask() {
		super();

		setType(GRIDCAP_DC);
		setLabel("tasks.datacache.gridcap");
	}

	public void execute() {
		BaseResource.updateGridCapLRU(this, this.resourceName, this.template, this.parameters);
	}
}
