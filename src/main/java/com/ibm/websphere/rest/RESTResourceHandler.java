/*
 * Routes each REST event to the matching RESTUtils handler.
 */
package com.ibm.websphere.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * The REST resource handler of the resources RESTUtils serves itself (users, groups): each REST
 * event goes to the matching RESTUtils handleOn method, which authorizes, acts and renders.
 */
public class RESTResourceHandler {

	public void onList() {
		// List gets an empty parameter map; the other events pass null.
		Map<String, String> params = new HashMap<String, String>();
		RESTUtils.handleOnList(params);
	}

	public void onRetrieve() {
		RESTUtils.handleOnRetrieve(null);
	}

	public void onCreate() {
		RESTUtils.handleOnCreate();
	}

	public void onUpdate() {
		RESTUtils.handleOnUpdate(null);
	}

	public void onDelete() {
		RESTUtils.handleOnDelete(null);
	}
}
