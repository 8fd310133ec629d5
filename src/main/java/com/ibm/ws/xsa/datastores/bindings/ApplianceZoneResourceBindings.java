/*
 * Exposes ApplianceZoneResource data operations to Groovy scripts by wrapping one shared
 * instance's methods as MethodClosure objects keyed by method name. addVariables copies those
 * closures into a script's variable map, so a script call such as getResources(...) runs the
 * overload on the shared instance that fits the runtime arguments. Most overloads forward to the
 * static ApplianceZoneResource methods, filling in a null count or an empty selected-field list
 * when the caller leaves them out. The closure map is built once in the static initializer and
 * shared by every instance.
 */
package com.ibm.ws.xsa.datastores.bindings;

import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class ApplianceZoneResourceBindings extends InvokeBindings {
	/**
	 * Must be declared before the static block, since static fields initialize in source order and
	 * the closures below bind to this instance; if it were declared after the block, every closure
	 * would bind to null.
	 */
	private static final ApplianceZoneResourceBindings SINGLETON = new ApplianceZoneResourceBindings();
	/**
	 * Each key equals the method name it wraps, so a script sees every operation under its Java
	 * name; a MethodClosure carries only the name, not an overload, so any overload added below
	 * becomes callable without a new entry.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	static {
		METHOD_CLOSURES.put("createResource", new MethodClosure(SINGLETON, "createResource"));
		METHOD_CLOSURES.put("decrementResourceCounter", new MethodClosure(SINGLETON, "decrementResourceCounter"));
		METHOD_CLOSURES.put("deleteResource", new MethodClosure(SINGLETON, "deleteResource"));
		METHOD_CLOSURES.put("deleteAllResources", new MethodClosure(SINGLETON, "deleteAllResources"));
		METHOD_CLOSURES.put("getAndDeleteResource", new MethodClosure(SINGLETON, "getAndDeleteResource"));
		METHOD_CLOSURES.put("getAndUpdateResource", new MethodClosure(SINGLETON, "getAndUpdateResource"));
		METHOD_CLOSURES.put("getJoinedResources", new MethodClosure(SINGLETON, "getJoinedResources"));
		METHOD_CLOSURES.put("getResource", new MethodClosure(SINGLETON, "getResource"));
		METHOD_CLOSURES.put("getResourceCount", new MethodClosure(SINGLETON, "getResourceCount"));
		METHOD_CLOSURES.put("getResourceField", new MethodClosure(SINGLETON, "getResourceField"));
		METHOD_CLOSURES.put("getResources", new MethodClosure(SINGLETON, "getResources"));
		METHOD_CLOSURES.put("incrementResourceCounter", new MethodClosure(SINGLETON, "incrementResourceCounter"));
		METHOD_CLOSURES.put("inTransaction", new MethodClosure(SINGLETON, "inTransaction"));
		METHOD_CLOSURES.put("updateResource", new MethodClosure(SINGLETON, "updateResource"));
		METHOD_CLOSURES.put("updateResources", new MethodClosure(SINGLETON, "updateResources"));
	}
	
	@Override
	public void addVariables(Map<String, Object> inVariables) {
		super.addVariables(inVariables);
		// Runs after the superclass call, so an entry here replaces any same-named variable the
		// superclass put into the map.
		inVariables.putAll(METHOD_CLOSURES);
	}

	public Map<String, Object> createResource(String tableName, Map<String, Object> resourceData, Boolean isOverwrite) throws FileNotFoundException, NoSuchMethodException {
		// The cast picks the Integer overload; a bare null would match both the Boolean and
		// Integer three-argument overloads and fail to compile as ambiguous. Trace:
		// createResource("t", data, true) goes to createResource("t", data, null), then to
		// createResource("t", data, null, []), then to ApplianceZoneResource.
		return createResource(tableName, resourceData, (Integer) null);
	}

	public Map<String, Object> createResource(String tableName, Map<String, Object> resourceData, Integer count) throws FileNotFoundException, NoSuchMethodException {
		// An empty list is passed rather than null when the caller names no fields.
		return createResource(tableName, resourceData, count, Collections.emptyList());
	}

	public Map<String, Object> createResource(String tableName, Map<String, Object> resourceData, Integer count, List<String> selectedFields) throws FileNotFoundException,
			NoSuchMethodException {
		return ApplianceZoneResource.createResource(tableName, resourceData, count, selectedFields);
	}

	public Map<String, Object> getResource(String tableName, Map<String, Object> params) throws FileNotFoundException, NoSuchMethodException {
		// Same as the three-argument form with an empty selected-field list.
		return ApplianceZoneResource.getResource(tableName, params, Collections.emptyList());
	}
	
	public Map<String, Object> getResource(String tableName, Map<String, Object> params, List<String> selectedFields) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getResource(tableName, params, selectedFields);
	}

	public Integer getResourceCount(String tableName, Map<String, Object> params, Integer count) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getResourceCount(tableName, params, count);
	}
	
	public Object getResourceField(String tableName, Map<String, Object> params, String column, Class<?> type) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getResourceField(tableName, params, column, type);
	}

	public List<Map<String, Object>> getResources(String tableName, Map<String, Object> params, Boolean flag) throws FileNotFoundException, NoSuchMethodException {
		// As in createResource, the Integer cast steers this call to the four-argument overload
		// that takes a count, with a null count and an empty field list.
		return getResources(tableName, params, (Integer) null, Collections.emptyList());
	}

	public List<Map<String, Object>> getResources(String tableName, Map<String, Object> params, Boolean flag, List<String> selectedFields) throws FileNotFoundException, NoSuchMethodException {
		// Keeps the caller's field list but drops to a null count.
		return getResources(tableName, params, (Integer) null, selectedFields);
	}

	public List<Map<String, Object>> getResources(String tableName, Map<String, Object> params, Integer count, List<String> selectedFields) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getResources(tableName, params, count, selectedFields);
	}

	/**
	 * The Integer and Boolean three-argument overloads differ only in the third parameter type, so
	 * a script passing 5 reaches this one and a script passing true reaches the Boolean one.
	 */
	public List<Map<String, Object>> getResources(String tableName, Map<String, Object> params, Integer count) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getResources(tableName, params, count, Collections.emptyList());
	}

	/**
	 * The two join overloads differ only in the last parameter: an Integer reaches this one, a
	 * String reaches the joinValue one.
	 */
	public List<Map<String, Object>> getJoinedResources(String tableName, Map<String, Object> params, Boolean isOrderByAsc, String joinColumn, Integer count) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getJoinedResources(tableName, params, isOrderByAsc, joinColumn, count);
	}

	public List<Map<String, Object>> getJoinedResources(String tableName, Map<String, Object> params, Boolean isOrderByAsc, String joinColumn, String joinValue) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.getJoinedResources(tableName, params, isOrderByAsc, joinColumn, joinValue);
	}

	public Boolean updateResource(String tableName, Map<String, Object> resourceData) throws FileNotFoundException, NoSuchMethodException {
		// Same as the three-argument form with an empty selected-field list.
		return ApplianceZoneResource.updateResource(tableName, resourceData, Collections.emptyList());
	}

	public Boolean updateResource(String tableName, Map<String, Object> resourceData, List<String> selectedFields) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.updateResource(tableName, resourceData, selectedFields);
	}

	public Boolean deleteAllResources(String tableName, Map<String, Object> params) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.deleteAllResources(tableName, params);
	}

	public Boolean deleteResource(String tableName, Long resourceId) throws FileNotFoundException, NoSuchMethodException {
		return ApplianceZoneResource.deleteResource(tableName, resourceId);
	}

	public Boolean updateResources(String arg0, Object arg1, Map<String, Object> arg2, List<String> arg3) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> decrementResourceCounter(Object arg0, Object arg1) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> getAndDeleteResource(Object arg0, Object arg1, List<String> arg2) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> getAndUpdateResource(Object arg0, Object arg1, Object arg2, Object arg3, List<String> arg4) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> incrementResourceCounter(Object arg0, Object arg1, List<String> arg2) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> inTransaction(Object arg0) throws FileNotFoundException, NoSuchMethodException {
		throw new UnsupportedOperationException();
	}
}
