/*
 * Static entry point for table persistence. Each call lowercases the table name and forwards it to
 * a single store that the factory creates once, when the class loads, so a configuration change
 * after loading is not picked up. Calls log their arguments and results at FINE, guarded by
 * isLoggable so the message arrays are built only when that level is enabled. Convenience methods
 * build on the general ones: the three-argument getResource and getResourceField pass a null
 * owner, getResourceCount and getResourceField reduce a getResource map, and updateResource turns
 * the store's returned map into a Boolean while merging it into the caller's map.
 */
package com.ibm.ws.xsa.datastores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Appliance zone persistence resource implementation. 
 * 	
 */
public class ApplianceZoneResource {

	/** Class name */
	private static final String CLASS_NAME = ApplianceZoneResource.class.getName();
	/** Class logger */
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	// store shared by all calls of this class
	private static AppliancePersistentStore zone = AppliancePersistentStoreFactory.getInstance();
	
	/**
	 * A null table throws NullPointerException in normalize before the store is reached; the log
	 * shows the table as passed, in its original case.
	 */
	public static Map<String, Object> createResource(String table, Map<String,Object> resource, Integer ownerId, List<String> returnedAttrs) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createResource", "table {0} resource {1}", new Object[] {table, resource});
		}
		Map<String, Object> result = zone.createResource(normalize(table), resource, ownerId, returnedAttrs);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "createResource", "exit table {0} result {1}", new Object[] {table, result});
		}
		return result;
	}

	/**
	 * Deletes one record by id and returns the store's Boolean unchanged.
	 */
	public static Boolean deleteResource(String table, Long id) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteResource", "table {0} id {1}", new Object[] {table, id});
		}
		Boolean result =  zone.deleteResource(normalize(table), id);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteResource", "returning {0} for deletion of id {1} ", new Object[] {result, id});
		}
		return result;
	}
	
	/**
	 * Delegates to the store's deleteResources, so every record matching filters is targeted
	 * rather than a single id.
	 */
	public static Boolean deleteAllResources(String table, Map<String, Object> filters) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteAllResources", "table {0} filters {1}", new Object[] {table, filters});
		}
		Boolean result =  zone.deleteResources(normalize(table), filters);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "deleteAllResources", "returning {0} for filters {1} ", new Object[] {result, filters});
		}
		return result;
	}

	public static Map<String, Object> getResource(String table, Map<String, Object> filters, List<String> returnedAttributes) {
		// Lowercasing twice, here and again in the four-argument overload, gives the same name as
		// lowercasing once; the owner passed on is null.
		return getResource(normalize(table), filters, returnedAttributes, (Integer) null);
	} 
	
	public static Map<String, Object> getResource(String table, Map<String, Object> filters, List<String> returnedAttributes, Integer ownerId) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResource", "table {0} filters {1}", new Object[] {table, filters});
		}
		Map<String, Object> result =  zone.getResource(normalize(table), filters, returnedAttributes, ownerId);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResource", "returning {0} for filters {1} ", new Object[] {result, filters});
		}
		return result;
	} 
	
	public static Integer getResourceCount(String table, Map<String, Object> filters, Integer ownerId) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResourceCount", "table {0} filters {1} owner {2}", new Object[] {table, filters, ownerId});
		}
		// Requests an empty attribute list, and the count is the size of the single map that comes
		// back: a returned map of three entries gives 3, while a null or empty map gives null,
		// never 0.
		Map<String, Object> result =  getResource(normalize(table), filters, Collections.emptyList(), ownerId);
		Integer count = null;
		if(null != result && !result.isEmpty()) {
			count = result.size();
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResourceCount", "result {0}", new Object[] {count});
		}
		return count;
	}
	
	/**
	 * Asks only for fieldName, with a null owner, and returns its value, or null when the map
	 * comes back null or empty or lacks that field.
	 */
	public static Object getResourceField(String table, Map<String, Object> filters, String fieldName, Class<?> returnedFieldType) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResourceField", "table {0} filters {1} field {2} type {3}", new Object[] {table, filters, fieldName, returnedFieldType});
		}
		List<String> fetchedAttributes = new ArrayList<String>();
		fetchedAttributes.add(fieldName);
		Map<String, Object> result =  getResource(normalize(table), filters, fetchedAttributes);
		Object returnValue = null;
		if(null != result && !result.isEmpty()) {
			returnValue = result.get(fieldName);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResourceField", "exiting {0}", new Object[] {returnValue});
		}
		return returnValue;
	}
	
	public static List<Map<String, Object>> getResources(String table, Map<String, Object> filters, Integer ownerId, List<String> returnedAttributes) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResources", "table {0} filters {1}", new Object[] {table, filters});
		}
		List<Map<String, Object>> result =  zone.getResources(normalize(table), filters, returnedAttributes, ownerId);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getResources", "returning {0} for filters {1} ", new Object[] {result, filters});
		}
		return result;
	}

	public static List<Map<String, Object>> getJoinedResources(String table1, Map<String, Object> filters, Boolean isOneToMany, String table2, Integer id) {
		// Forwards with a null owner to the Integer-id overload below, which hands the id to the
		// store's Object joinedId.
		return getJoinedResources(normalize(table1), filters, (Integer) null, table2, id);
	}
	
	public static List<Map<String, Object>> getJoinedResources(String table1, Map<String, Object> filters, Integer ownerId, String table2, Integer id) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getJoinedResources", "table {0} filters {1}", new Object[] {table1, filters});
		}
		List<Map<String, Object>> result =  zone.getJoinedResources(normalize(table1), filters, ownerId, table2, id);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getJoinedResources", "returning {0} for filters {1} ", new Object[] {result, filters});
		}
		return result;
	}
	
	public static List<Map<String, Object>> getJoinedResources(String table1, Map<String, Object> filters, Boolean isOneToMany, String table2, String id) {
		// String-id counterpart of the Integer version: forwards with a null owner to the overload
		// below, which passes the String id to the store as an Object.
		return getJoinedResources(normalize(table1), filters, (Integer) null, table2, id);
	}
	
	public static List<Map<String, Object>> getJoinedResources(String table1, Map<String, Object> filters, Integer ownerId, String table2, String id) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getJoinedResources", "table {0} filters {1}", new Object[] {table1, filters});
		}
		List<Map<String, Object>> result =  zone.getJoinedResources(normalize(table1), filters, ownerId, table2, id);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getJoinedResources", "returning {0} for filters {1} ", new Object[] {result, filters});
		}
		return result;
	}
	
	public static Boolean updateResource(String table, Map<String, Object> resource, List<String> returnedAttributes) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "updateResource", "table {0} resource {1} returnedAtrributes {2}", new Object[] {table, resource, returnedAttributes});
		}
		Map<String, Object> updated =  zone.updateResource(normalize(table), resource, returnedAttributes);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "updateResource", "returning {0} for resource updates {1} ", new Object[] {updated, resource});
		}
		// copy new value references over to original 
		if(null != updated) {
			// putAll needs resource to be mutable whenever the store returns a map, even an empty
			// one; entries from updated overwrite same-named keys in the caller's map.
			resource.putAll(updated);
		}
		// True only for a non-empty map: null gives false, and an empty map gives false after
		// merging nothing.
		return (null != updated && !updated.isEmpty());
	}

	public static Boolean updateResources(String table, Object criteria, Object resource, List<String> returnedAttributes) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Lowercases with the default locale, so table names are case-insensitive at this layer:
	 * "Users" and "USERS" both reach the store as "users".
	 */
	private static String normalize(String table) {
		return table.toLowerCase();
	}
}
