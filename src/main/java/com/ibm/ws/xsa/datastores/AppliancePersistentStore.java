/*
 * Contract for a table-oriented store whose records are maps from attribute name to value; callers
 * name a table, select records with a filter map, limit returned attributes with a name list and
 * may pass an Integer owner.
 */
package com.ibm.ws.xsa.datastores;

import java.util.List;
import java.util.Map;

/**
 * Abstraction of service used in Appliance-based Persistence. 
 * 	
 */
public interface AppliancePersistentStore {
	
	/**
	 * Owner comes before the returned attribute list here but after it in getResource and
	 * getResources, so argument order must be checked per method.
	 */
	public Map<String, Object> createResource(String table, Map<String, Object> resource, Integer owner, List<String> returnedAttributes);
	
	public Map<String, Object> getResource(String table, Map<String, Object> filters, List<String> returnedAttributes, Integer owner);
	
	public List<Map<String, Object>> getResources(String table, Map<String, Object> filters, List<String> returnedAttributes, Integer owner);
	
	/**
	 * joinedId is an Object, which is why callers can hand over either an Integer or a String id.
	 */
	public List<Map<String, Object>> getJoinedResources(String table, Map<String, Object> filters, Integer owner, String joinedTable, Object joinedId);

	public Map<String, Object> updateResource(String table, Map<String, Object> resource, List<String> returnedAttributes);
	
	public Boolean deleteResource(String table, Long resourceId);

	public Boolean deleteResources(String table, Map<String, Object> filters);
	
}
