/*
 * Shared string keys for the appliance persistence code, in three groups: plain record attribute
 * names, slash-separated keys under "/event/", and zone and configuration paths. As interface
 * fields, all of them are implicitly public static final compile-time constants.
 */
package com.ibm.ws.xsa.datastores;

/**
 * Internal supporting constants used in implementing Appliance Persistence. 
 * 	
 */
public interface AppliancePersistentStoreConstants {

	// generic 
	public static final String TABLE_SINGULARIZED_ID = "tableSingularizedId";
	public static final String EVENT_JOINED_ID = "/event/joinedId";
	public static final String EVENT_JOINED_TABLE = "/event/joinedTable";
	// record attributes
	public static final String ID = "id";
	public static final String UPDATED = "updated";
	public static final String CREATED = "created";
	public static final String OWNERID = "ownerid";
	
	// event attributes
	public static final String EVENT_ID = "/event/id";
	public static final String EVENT_RESULT = "/event/result";
	public static final String EVENT_PRIMARY_KEY = "/event/primaryKey";
	public static final String EVENT_FILTERS = "/event/filters";
	public static final String EVENT_RETURNED_ATTRIBUTES = "/event/returnedAttributes";
	public static final String EVENT_TABLE = "/event/table";
	public static final String EVENT_OWNER = "/event/owner";
	public static final String EVENT_RESOURCE = "/event/resource";
	
	// default values
	public static final String DEFAULT_PRIMARY_KEY = ID;
	/**
	 * DEFAULT_ZONE_PREFIX concatenates these two, so "/appliance" + "/xsa/persistence" gives
	 * "/appliance/xsa/persistence", and changing either one changes the prefix too.
	 */
	public static final String DEFAULT_ZONE = "/appliance";
	public static final String PERSISTENCE = "/xsa/persistence";
	public static final String DEFAULT_ZONE_PREFIX = DEFAULT_ZONE + PERSISTENCE;
	public static final String FIELD_META_DATA_KEY = "/.fieldmetadata";
	
	// identifier generation context
	public static final String LAST_GENERATED_ID = "/lastGeneratedId";
	public static final String LIST_GENERATED_IDS = "/ids";
	
	// index context 
	public static final String FIELD_INDEXES = "/indexes";
	public static final String LIST_TYPE = "List";
	public static final String STRING_TYPE = "String";
	
	/**
	 * Unlike the path constants, these carry no leading slash, like the record attribute names
	 * such as ID.
	 */
	public static final String INDEX_TYPE = "type";
	public static final String FIELD_INDEX = "fieldIndex";
	/**
	 * Sits under "/config/xsa/", the same branch the factory reads its store class name from.
	 */
	public static final String CONFIG_XSA_PERSISTENCE_INDEXES = "/config/xsa/persistence/indexes";
	
	public static final String TMP_XSA_APPLIANCE_ZONE_UNAVAILABLE = "/tmp/xsa/applianceZone/unavailable";
	
	
}
