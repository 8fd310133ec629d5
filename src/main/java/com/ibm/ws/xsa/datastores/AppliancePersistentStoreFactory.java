/*
 * Chooses the persistence store implementation. If the global context holds a class name at the
 * configured key, that class is loaded and instantiated reflectively. When the key is absent, or
 * on any failure, the default store is used.
 */
package com.ibm.ws.xsa.datastores;

import com.ibm.ws.xsa.datastores.impl.DefaultAppliancePersistentStore;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Abstraction of factory used in Appliance-based Persistence. 
 * 	
 */
public class AppliancePersistentStoreFactory {

	/** Class name */
	private static final String CLASS_NAME = ApplianceZoneResource.class.getName();
	/** Class logger */
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Returning from finally discards any Throwable still in flight, so callers get a non-null
	 * store and no exception; for example, a class without a public no-arg constructor, or one
	 * that does not implement the interface, is logged and replaced by the default.
	 */
	@SuppressWarnings("finally")
	protected static AppliancePersistentStore getInstance() {
		AppliancePersistentStore store = null;
		try {
			if(GlobalContext.zcontains("/config/xsa/appliancepersistentstore/impl")) {
				Class<?> storeCls = Class.forName((String)GlobalContext.zget("/config/xsa/appliancepersistentstore/impl"));
				store = (AppliancePersistentStore)storeCls.newInstance();
			}
		} catch (Throwable t) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getInstance", "failed to create appliance persistent store; delegate to default impl", t);
		} finally {
			if(null != store) {
				return store;
			} else {
				return new DefaultAppliancePersistentStore();
			}
		}

	}
}
