/*
 * Backs the REST handlers for data grids: it validates grid names, stores and removes grid records
 * through ApplianceZoneResource, calls the grid admin server over HTTP to create grids and push
 * gridcap and LRU settings, and queues create, delete and update tasks through TaskManager. State
 * is shared through GlobalContext: the name list kept under each table key, the per-grid entry
 * under /appliance/grids/<name>, and the cached limit under /appliance/gridCaps/<name>. A create
 * runs createGrid, which posts to the admin server and rolls back with a DELETE on failure, then
 * createResource, which fills defaults, stores the record, audits, adds access control, registers
 * the grid and creates its grid user. An update of type gridcap is applied at once through
 * updateGridCapLRU and postTaskAudit; any other type is merged and handed to an update_dg task.
 * The task-creating methods also write the HTTP response through the /request keys and
 * ViewEngine.render.
 */
package com.ibm.ws.xsa.datacaches.resources;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.common.GridUtilsConstants;
import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.Utility;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.datacaches.tasks.BaseDataCacheTask;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;
import com.ibm.ws.xsa.security.GridUser;
import com.ibm.ws.xsa.security.og.AdminCredential;
import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

/**
 * Silences the unchecked warnings from the many casts of GlobalContext and map values to generic
 * Map and List types made throughout the class.
 */
@SuppressWarnings("unchecked")
public class BaseResource {
	private static final String CLASS_NAME = BaseResource.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Keys of the grid record and of the incoming request maps; NAME and ID are also read back
	 * from records returned by ApplianceZoneResource.
	 */
	protected static final String NAME = "name";
	protected static final String ID = "id";
	protected static final String OWNERID = "ownerid";
	protected static final String CATALOGS = "catalogs";
	protected static final String SECURITY = "security";
	protected static final String REPLICATION = "replication";
	/**
	 * Note the case: GRIDCAP_LRU ("gridCap") is the limit entry inside the nested gridcap map,
	 * while GRID_CAP ("gridcap") is the key of that nested map in the resource itself.
	 */
	protected static final String GRIDCAP_LRU = "gridCap";

	protected static final String TIMEOUTS = "timeouts";
	protected static final String SECURITY_CHOICES = "external-securityChoices";

	/**
	 * The external- prefixed keys are the names under which settings are stored in the record;
	 * TTL_KEY replaces TTL before a record is written, and GRID_CAP_KEY is what getCurrentGridcap
	 * reads back.
	 */
	protected static final String REPLICATION_TYPE = "external-replicationType";
	protected static final String TIMEOUTS_KEY = "external-timeouts";
	protected static final String GRID_CAP = "gridcap";
	protected static final String GRID_CAP_KEY = "external-gridCap";
	protected static final String GRID_CAP_SIMPLE= "external-gridCapSimple";
	protected static final String TTL = "ttl";
	protected static final String TTL_KEY = "external-ttl";
	protected static final String CATALOG_HOST_PORT = "catalogHostPort";
	protected static final String ACCESS_USERID = "accessId";
	protected static final String ACCESS_PASSWORD = "accessPassword";
	/**
	 * Prefix of the GlobalContext entry that createResource writes for each grid, giving its
	 * collection and resource id.
	 */
	public static final String APPLIANCE_GRIDS = "/appliance/grids";

	/**
	 * Checks run in a fixed order and the first failure wins: null or whitespace-only name, then
	 * illegal characters, then length, then a duplicate in the list stored at the table key; for
	 * example "a b" would stop at the character check if Utility reports the space, and never
	 * reach the duplicate lookup.
	 */
	public static Message validateName(String name, String table) {
		String methodName = "validateName";
		Message message = null;

		if (name != null && !name.trim().isEmpty()) {
			// Utility decides what counts as invalid; the offending characters are passed back as
			// the message argument so the caller can show them.
			List<?> illegalChars = Utility.getInvalidCharacters(name);

			if (illegalChars.size() > 0) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper.log(
							logger,
							Level.WARNING,
							CLASS_NAME,
							methodName,
							"Name must not contain invalid characters, "
									+ illegalChars.toString()
									+ ", for name in the POST");
				}

				// The error message carries the list's toString form, e.g. "[ , /]", as its single
				// argument.
				message = new Message(Message.Type.error,
						"datacaches.base.error.invalidName",
						Arrays.asList(illegalChars.toString()));

			} else if (!Utility.validateNameLength(name)) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							methodName,
							"Name length must not exceed 255 characters in the POST");
				}

				// The message argument is always the literal 255, independent of the limit
				// Utility.validateNameLength actually applies.
				message = new Message(Message.Type.error,
						"datacaches.base.error.invalidNameLength",
						Arrays.asList(String.valueOf(255)));

			} else {

				// Only reached for a name that passed both format checks, so the duplicate lookup
				// sees a trimmed-non-empty, legal name.
				if (doesNameExist(name, table)) {
					message = new Message(Message.Type.error,
							"datacaches.base.error.alreadyExists",
							Arrays.asList(name));
				} else
					message = new Message();
			}
		} else {
			if (logger.isLoggable(Level.WARNING)) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
						"Name must not be null or an empty string in the POST");
			}

			// An empty argument list is passed because the emptyName message has no placeholders
			// to fill.
			message = new Message(Message.Type.error,
					"datacaches.base.error.emptyName", Arrays.asList(new String[0]));
		}

		return message;
	}

	/**
	 * The table argument doubles as a GlobalContext key holding the list of names already taken;
	 * if nothing is stored there the name counts as free.
	 */
	private static boolean doesNameExist(String name, String table) {
		String methodName = "doesNameExist";
		boolean doesNameExist = false;
		List<String> names = (List<String>) GlobalContext.zget(table);

		// List.contains uses equals, so the check is exact and case-sensitive: "Orders" does not
		// clash with "orders".
		if (names != null && names.contains(name)) {
			doesNameExist = true;

			if (logger.isLoggable(Level.WARNING)) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
						"The data grid name {0} already exists.",
						new Object[] { name });
			}
		}

		return doesNameExist;
	}

	/**
	 * Looks up one record by id; a null id leaves the criteria map empty and the lookup is left
	 * entirely to ApplianceZoneResource.
	 */
	public static Map<String, Object> getResource(String table, String id) {
		String methodName = "getResource";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { table, id });
		}

		Map<String, Object> criteria = new HashMap<String, Object>();
		if (id != null) {
			criteria.put(ID, id);
		}

		Map<String, Object> result = ApplianceZoneResource.getResource(table,
				criteria, null);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, methodName, result);
		}

		return result;
	}

	public static void createResource(String table, Integer id,
			Map<String, Object> resource) throws Exception {
		String methodName = "createResource";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { table, id,
					resource });
		}
		
		//Add defaults for security, replication, timeouts,
		//TTL & GridCap on Create.
		try{
		
			
			// The cast throws ClassCastException if the security entry is present but not a map,
			// which the outer catch logs and rethrows; the same holds for replication, timeouts
			// and ttl below.
			Map<String,String> security = (Map<String,String>) resource.get( SECURITY );
			
			// Each settings group follows the same pattern: a missing group is created whole,
			// while a supplied group only gets the keys it lacks, so caller values always win over
			// defaults.
			if( security == null ){
		        
				security = new HashMap<String, String>();
		        security.put( "securityEnable", String.valueOf( GridUtilsConstants.defaultSecurityEnable ) );
		        security.put( "securityAuthorization", String.valueOf( GridUtilsConstants.defaultSecurityAuthorization ) );
		        resource.put( SECURITY, security );
			}else{
				if( !security.containsKey( "securityEnable" ) )
					security.put( "securityEnable", String.valueOf( GridUtilsConstants.defaultSecurityEnable ) );
			    if( !security.containsKey( "securityAuthorization" ) )
				    security.put( "securityAuthorization", String.valueOf( GridUtilsConstants.defaultSecurityAuthorization ) );
				
			}
			// Replica counts are stored as strings, taken from the defaults in GridUtilsConstants.
			Map<String,String> replication = (Map<String,String>) resource.get( REPLICATION );
			if( replication == null ){
				replication = new HashMap<String, String>();
				replication.put( "maxAsyncReplicas", String.valueOf( GridUtilsConstants.defaultMaxAsyncReplicas ) );
			    replication.put( "maxSyncReplicas", String.valueOf( GridUtilsConstants.defaultMaxSyncReplicas ) );
			    resource.put( REPLICATION, replication );
			}else{
				if( !replication.containsKey( "maxAsyncReplicas" ) )
					replication.put( "maxAsyncReplicas", String.valueOf( GridUtilsConstants.defaultMaxAsyncReplicas ) );
				if( !replication.containsKey( "maxSyncReplicas" ) )
					replication.put( "maxSyncReplicas", String.valueOf( GridUtilsConstants.defaultMaxSyncReplicas ) );
			}

			// Timeout defaults are fixed strings here: txTimeout "30" and lockTimeout "15".
			Map<String,String> timeouts = (Map<String,String>) resource.get( TIMEOUTS );

			if( timeouts == null ){
				timeouts = new HashMap<String, String>();
				timeouts.put( "txTimeout", String.valueOf( "30" ) );
				timeouts.put( "lockTimeout", String.valueOf( "15" ) );
				resource.put( TIMEOUTS, timeouts );
			}else{
				if( !timeouts.containsKey( "txTimeout" ) )
					timeouts.put( "txTimeout", String.valueOf( "30" ) );
				if( !timeouts.containsKey( "lockTimeout" ) )
					timeouts.put( "lockTimeout", String.valueOf( "15" ) );			
			}

			// TTL defaults are an evictor of "NONE" and a ttlValue of "3600"; the whole group is
			// moved to the external-ttl key further down.
			Map<String,String> ttl = (Map<String,String>) resource.get( TTL );
			
			if( ttl == null ){
				ttl = new HashMap<String, String>();
				ttl.put( "defaultEvictor", "NONE" );
				ttl.put( "ttlValue", "3600" );
				resource.put( TTL, ttl );
			}else{
				if( !ttl.containsKey( "defaultEvictor" ) )
					ttl.put( "defaultEvictor", "NONE" );
				if( !ttl.containsKey( "ttlValue" ) )
					ttl.put( "ttlValue", String.valueOf( "3600" ) );
				
			}

			// Unlike the groups above, a gridcap entry of the wrong type is caught here and
			// treated as missing, so it is replaced by the default map rather than failing the
			// create.
			Map<String,Object> gridcap = null;
			try{
				gridcap = (Map<String,Object>) resource.get( GRID_CAP );
			}catch(ClassCastException castProblem){
				//leave as null
			}
			if( gridcap == null ){
				gridcap = new HashMap<String, Object>();
				// A gridCap of "-1" means no limit; setGlobalContextGridCap treats it by removing
				// any cached limit for the grid.
				gridcap.put( GRIDCAP_LRU, "-1" );
				gridcap.put( "useLRU", GridUtilsConstants.defaultUseLRU );
				resource.put( GRID_CAP, gridcap );
			}else{
			    // need to update the global context with new value
				setGlobalContextGridCap((String) resource.get(NAME), 200, gridcap);
				if( !gridcap.containsKey( GRIDCAP_LRU ) )
					gridcap.put( GRIDCAP_LRU, "-1" );
				if( !gridcap.containsKey( "useLRU" ) )
					gridcap.put( "useLRU", GridUtilsConstants.defaultUseLRU );

			}
			
			// The defaults step above always leaves a ttl entry, so this branch runs on every
			// create and the record is stored with external-ttl and no ttl key.
			if (resource.containsKey(TTL)) {
				if (logger.isLoggable(Level.FINER)) {
					LogHelper
							.log(logger,
									Level.FINER,
									CLASS_NAME,
									methodName,
									"Detected ttl in createResource map, replacing it with external-ttl.",
									new Object[] {});
				}
				resource.put(TTL_KEY, resource.get(TTL));
				resource.remove(TTL);
			}
			
			// The template name set by createGrid is not part of the stored record.
			resource.remove( "template" );

			// The returned properties drive the audit: each returned key is looked up in resource,
			// so a key whose value in resource is null throws NullPointerException here and aborts
			// the create after the record is stored.
			Map<String, Object> properties = ApplianceZoneResource
					.createResource(table, resource, id, null);
			HashMap<String, String> auditParams = new HashMap<String, String>();
			for (String key : properties.keySet()) {
				auditParams.put(key, resource.get(key).toString());
			}

			AuditDataHelper.audit("Create", "Data Grid",
					"Grid collection " + resource.get(NAME) + " [id:" + id
							+ "] was created.", auditParams);

			// Access control is tied to the id the store returned in properties, together with the
			// caller's id.
			AccessControls.createAccessControl(table, properties.get("id"), id);

			String key = APPLIANCE_GRIDS + "/" + resource.get(NAME);

			Map<String, Object> gridData = null;

			// The lock and unlock posts bracket the read-modify-write of the grid entry, and the
			// finally block guarantees the unlock even when the update throws.
			GlobalContext.zpost("/appliance#lock", key);
			try {

				Object obj = GlobalContext.zget(key);

				// An older entry may be a bare list of map names; it is deleted and wrapped as the
				// mapNames value of a new map so the entry always ends up as a map.
				if (obj instanceof List) {
					GlobalContext.zdelete(key);
					gridData = new HashMap<String, Object>();
					gridData.put("mapNames", obj);
				} else if (obj instanceof Map) {
					gridData = (Map<String, Object>) obj;
				}

				if (gridData == null) {
					gridData = new HashMap<String, Object>();
				}

				// Records which collection and record id this grid belongs to, alongside any
				// existing mapNames.
				gridData.put("collection", table);
				gridData.put("resourceId", resource.get(ID));

				GlobalContext.zput(APPLIANCE_GRIDS + "/" + resource.get(NAME),
						gridData);

			} finally {
				GlobalContext.zpost("/appliance#unlock", key);
			}

			// The grid user is created only after the record exists, and its id and password are
			// then written back into the stored record by the second update.
			GridUser.User gridUser = GridUser.createGridUser((String) resource
					.get(NAME));

			resource.put(ACCESS_USERID, gridUser.getUserId());
			resource.put(ACCESS_PASSWORD, gridUser.getPassword());

			ApplianceZoneResource.updateResource(table, resource, null);

		} catch (Exception e) {

			// Every failure is logged and passed on, so the caller can report it; all later
			// steps are skipped.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
					"Error creating access control", new Object[] {}, e);
			throw e;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, methodName);
		}
	}

	/**
	 * Steps run in order: read record, parse id, audit, delete record, delete access controls,
	 * delete grid user, drop the cached gridcap. Any exception is logged and swallowed, so a
	 * failure part-way leaves the later steps undone; for instance id "abc" fails Long.parseLong
	 * before anything is removed.
	 */
	public static void deleteResource(String table, String id) {
		String methodName = "deleteResource";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { table, id });
		}

		try {

			Map<String, Object> resource = getResource(table, id);

			Long resourceId = Long.parseLong(id);

			HashMap<String, String> auditParams = new HashMap<String, String>();
			// A null attribute value makes toString throw here, which also stops the delete before
			// any record is removed.
			for (String key : resource.keySet()) {
				auditParams.put(key, resource.get(key).toString());
			}

			String gridName = ((String) resource.get(NAME));

			AuditDataHelper.audit("Delete", "Data Grid",
					"Grid collection " + gridName + " [id:" + id
							+ "] was deleted.", auditParams);

			ApplianceZoneResource.deleteResource(table, resourceId);

			AccessControls.deleteAllAccessControls(table, resourceId);

			// The grid user id comes from the accessId stored in the record by createResource.
			GridUser.deleteGridUser((String) resource.get(ACCESS_USERID));
			
			// Delete global context gridcap setting for this grid
			if (GlobalContext.zcontains("/appliance/gridCaps/" + gridName)) {
				GlobalContext.zdelete("/appliance/gridCaps/" + gridName);
			}
			
			

		} catch (Exception e) {

			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
					"error deleting grid for {0}", new Object[] { id }, e);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, methodName);
		}
	}

	/**
	 * Returns whether the update went through; only the gridcap path can report false, since other
	 * types always return true once the update task has been requested.
	 */
	public static boolean updateResource(String appName, String table,
			Map<String, Object> resource) {
		String methodName = "updateResource";
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"updateResource resource: {0}", new Object[] { resource });
		}


		boolean updateSucceeded = true;
		String type = (String) resource.get("type");
		// A request without a type is treated as a security update, and the type is written into
		// the request map as well.
		if (type == null){
			type ="security";
			resource.put("type", "security");
		}
		String id = (String) resource.get(ID);
		// Existing values are the base for the merge; the grid name used below is always the
		// stored one, not any name in the request.
		Map<String, Object> existingResource = getResource(table, id);
		String name = (String) existingResource.get(NAME);
		// Starts at a failing code so an unset value would read as failure; it is only read inside
		// the gridcap branch, where it is always assigned.
		int gridCapMapUpdateReturnCode = 400; // initialize return code;

		if (type.equals(GRID_CAP)) {
			BaseDataCacheTask task = null;
			// The settings are pushed to the admin server before anything is merged or stored;
			// with a null task no task messages are produced and only the returned code matters,
			// e.g. 404 makes updateSucceeded false.
			gridCapMapUpdateReturnCode = updateGridCapLRU(
					task, name, appName, resource);
			// indicates a non OK status code for gridcap map update
			if (gridCapMapUpdateReturnCode >= 300) {
				updateSucceeded = false;
			}
		}

		// Merging mutates existingResource in place, so it now holds the stored record with the
		// request layered on top.
		merge(existingResource, resource);
		// These request-only keys must not reach the stored record.
		existingResource.remove("type");
		existingResource.remove("template");
		existingResource.remove("appName");

		// A ttl group added by the merge (when the record had no external-ttl yet) is renamed so
		// the record keeps only external-ttl.
		if (existingResource.containsKey(TTL)) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper
						.log(logger,
								Level.FINER,
								CLASS_NAME,
								methodName,
								"Detected ttl in updateResource map, replacing it with external-ttl.",
								new Object[] {});
			}
			existingResource.put(TTL_KEY, existingResource.get(TTL));
			existingResource.remove(TTL);
		}

		if (type.equals(GRID_CAP)) {
			// A failed push to the admin server skips the store and audit entirely, so the record
			// keeps its old gridcap values.
			if (updateSucceeded) {
				boolean status = postTaskAudit(table, resource, id,
						existingResource, "data grid configuration");
				if (!status)
					updateSucceeded = false;
			}
		} else {
			// Non-gridcap updates are not stored here; the merged and new properties are handed to
			// the update_dg task, whose taskId is written into the request map.
			createUpdateTask(appName, table, id, name, resource, existingResource);
			updateSucceeded = true;
		}

		return updateSucceeded;
	}

	/**
	 * Writes existingResource as the record and audits the change; it returns true whenever no
	 * exception is thrown, and the boolean from the store goes into the audit as resultOfUpdate
	 * instead.
	 */
	public static boolean postTaskAudit(String table,
			Map<String, Object> gridConfiguration, String id,
			Map<String, Object> existingResource, String auditMessage) {
		String methodName = "postTaskAudit";
		if (logger.isLoggable(Level.FINE)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { table,
					gridConfiguration, id, existingResource, auditMessage });
		}
		boolean status = false;
		try {
			boolean result = ApplianceZoneResource.updateResource(table,
					existingResource, null);

			HashMap<String, String> auditParams = new HashMap<String, String>();
			// Audit keys come from the stored record but values from the request map, so only
			// attributes present in the request are audited; e.g. a stored name absent from the
			// request is skipped.
			for (String key : existingResource.keySet()) {
				Object valueObj = gridConfiguration.get(key);
				if (valueObj != null)
					auditParams.put(key, valueObj.toString());
			}
			auditParams.put("resultOfUpdate", String.valueOf(result));

			AuditDataHelper.audit("Update", "Data Grid", "Grid collection "
					+ existingResource.get(NAME) + " [id:" + id + "] "
					+ auditMessage + " was updated.", auditParams);
			status = true;
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
					"error update grid for {0}",
					new Object[] { gridConfiguration }, e);
		}
		return status;
	}

	/**
	 * Recursively overlays src onto dest: scalar values overwrite, nested maps merge key by key.
	 * Example: src {ttl:{ttlValue:"60"}} with dest {external-ttl:{defaultEvictor:"NONE",
	 * ttlValue:"3600"}} leaves external-ttl as {defaultEvictor:"NONE", ttlValue:"60"} and adds no
	 * ttl key.
	 */
	private static void merge(Map<String, Object> dest, Map<String, Object> src) {
		String methodName = "merge";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { dest, src });
		}

		for (String key : src.keySet()) {
			Object srcValue = src.get(key);
			if (srcValue instanceof Map) {
				Map<String, Object> srcMap = (Map<String, Object>) srcValue;

				// Request ttl maps are folded into the stored external-ttl map, since the record
				// holds TTL settings only under that key.
				if (key.equals(TTL) && dest.containsKey(TTL_KEY)) {
					merge((Map<String, Object>) dest.get(TTL_KEY), srcMap);
				} else if (key.equals(GRID_CAP) && dest.containsKey(GRIDCAP_LRU)) {
					dest.remove(GRIDCAP_LRU);
					dest.remove("useLRU");
					if (dest.containsKey(key)) {
						merge((Map<String, Object>) dest.get(key), srcMap);
					} else {
						dest.put(GRID_CAP, srcMap);
					}
				}  else if (!dest.containsKey(key)) {
					// A new nested map is attached by reference, so later changes to the request
					// map also show in dest.
					dest.put(key, srcMap);
				} else {
					merge((Map<String, Object>) dest.get(key), srcMap);
				}
			} else {
				dest.put(key, srcValue);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, methodName, dest);
		}
	}

	/*
	 * Sends the gridcap and LRU settings to the grid admin server and
	 * updates the global context after the gridcap change.
	 * Returns the HTTP status code of the update (200 if there is no
	 * gridcap map).
	 */
	public static int updateGridCapLRU(final BaseDataCacheTask task, final String gridName,
			final String gridMapName, final Map<String, Object> dataGridProps) {

		String methodName = "updateGridCapLRU";
		Map<String, Object> gridCapMap = null;
		int statusCode = 400;
		
		try{
			// A gridcap entry that is not a map is treated like a missing one, and the method
			// returns 200 without contacting the server or touching the global context.
			gridCapMap = (Map<String,Object>) dataGridProps.get( GRID_CAP );
		}catch(ClassCastException castProblem ){
			//leave as null
		}

		if (gridCapMap == null) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
						"null grid cap map, exiting with status: 200" );
			}
			return 200;
		}

		Task.Status status = Task.Status.failed;
		Map<String, Object> responseMap;

		try {
			// The admin path is "<gridName>.<gridMapName>", e.g. grid "orders" with map name
			// "simple" gives .../resources/grid/orders.simple.
			URL adminUrl = getGridAdminURL(gridName + "." + gridMapName);
			String url = adminUrl.toURI().toASCIIString();
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
						"url is {0}",
						new Object[] { adminUrl });
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
						"adminUrl.toURI().toASCIIString() is {0}",
						new Object[] { url });
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Both connection and read timeouts use the same scaled value for grid updates.
			int timeout = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_UPDATE);
			params.put("connectionTimeout", timeout);
			params.put("readTimeout", timeout);
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "text/json; charset=\"UTF-8\"");

			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"gridcap map is {0}", new Object[] { gridCapMap });
			}

			// put request returns a map with the status code
			responseMap = HTTPUtils.putRequest(url, headers, dataGridProps,
					params);
			// HTTPUtils reports the HTTP status in the code entry; any value of 300 or above
			// counts as failure.
			Integer code = (Integer) responseMap.get("code");
			statusCode = code.intValue();
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"Status from put is {0}", new Object[] { statusCode });
			}
			if (statusCode >= 300) {
				// failed to update gridcap map
				if (task != null)
					task.addMessage(new Message(Message.Type.error,
							"datacaches.base.error.cantUpdateGridcap", Arrays
									.asList(gridName)));
			} else {
				// success
				if (task != null)
					status = Task.Status.success;
			}
		} catch (MalformedURLException e) {			
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
					"error updating gridcap and lru settings on grid for {0}",
					new Object[] { gridName }, e);
			if (task != null)
				task.addMessage(new Message(Message.Type.error,
						"datacaches.base.error.cantUpdateGridcap", Arrays
								.asList(gridName)));
		} catch (URISyntaxException uriSyntaxException) {
			// A URI conversion failure is logged but adds no message to the task, which is still
			// marked completed as failed below.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
					"Could not convert URL to URI", uriSyntaxException);
			uriSyntaxException.printStackTrace();
		}

		// The task is always marked completed, whatever the outcome, so a task-driven caller never
		// waits on it.
		if (task != null)
			task.setCompleted(status);
		
		// Runs for every outcome; with a failing code such as 400 it only logs, so the cached
		// limit changes only after the server accepted the new settings.
		setGlobalContextGridCap(gridName, statusCode, gridCapMap);
		
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
					"exiting with status: {0}",
					new Object[] { statusCode });
		}	

		return statusCode;
	}

	/**
	 * For a success code the cached limit at /appliance/gridCaps/<gridName> follows the map: "500"
	 * stores 500, while "-1", a missing value or non-numeric text like "abc" all count as
	 * unlimited and remove the entry.
	 */
	public static void setGlobalContextGridCap(final String gridName, int statusCode,
			Map<String, Object> gridCapMap) {
		String methodName = "setGlobalContextGridCap";
		// use gridcap value to update the global context
		if (statusCode < 300) {
			// The value must be a String; any other type throws ClassCastException to the caller.
			String gridCapStr = (String) gridCapMap.get(GRIDCAP_LRU);
			int gridCap = Integer.parseInt("-1");
			if (gridCapStr != null) {
				try {
					gridCap = Integer.parseInt(gridCapStr);
				} catch (NumberFormatException parseExc) {

				}
			}
			// add new gridcap to global context
			String key = "/appliance/gridCaps/" + gridName;
			// if this is unlimited(-1) and the global context already contained
			// the key, remove it.
			// if -1 and key is not in global context, do nothing
			// if a limit other than -1, and key exists, update the value of
			// the key if it is different
			// if a limit other than -1, and key does not exist, add key to
			// global context
			if (gridCap == -1) {
				// unlimited, treat as default gridcap
				if (GlobalContext.zcontains(key))
					GlobalContext.zdelete(key);
			} else {
				// gridcap is one other than -1
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Updating key " + key + " with "
							+ gridCap);
				}
				if (GlobalContext.zcontains(key)) {
					// The stored value is unboxed as an Integer, so whatever sits under this key
					// must have been written as an int, as this method does.
					int gridCapValue = (Integer) GlobalContext.zget(key);
					if (gridCapValue != gridCap) {
						GlobalContext.zput(key, gridCap);
					}
				} else {
					GlobalContext.zput(key, gridCap);
				}
			}

		} else {
			LogHelper
					.log(logger, Level.SEVERE, CLASS_NAME, methodName,
							"error updating global context gridCap value on grid for {0}. Bad return status.",
							Arrays.asList( gridName ));
		}
	}
	
	/**
	 * Obtain the current gridcap value of a grid resource from the local
	 * resources service.
	 * 
	 * @return the external-gridCap value of the resource, or -1 if it could
	 *         not be read
	 */
	public static int getCurrentGridcap(String resourceType, String id) {
		String methodName = "getCurrentGridCap";
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					 "Get the current gridcap for grid type {0} and id {1}", new Object[] { resourceType, id });
		}
		// Reads the grid record back through the local resources REST service, authenticating as
		// the admin identity with the secret key taken from the global context.
		String targetURL = "https://localhost/resources/" + resourceType +
				           "/" + id;
//		security credentials
		
		HashMap<String, Object> queryParams = new HashMap<String, Object>();
		String secretKey = (String)GlobalContext.zget( "/appliance/security/secretKey" );
		// Both timeouts are 3 * 200 = 600.
		queryParams.put( "connectTimeout", 3 * 200 );
		queryParams.put( "readTimeout", 3 * 200 );
		queryParams.put( "userid", AdminCredential.ADMIN_IDENTITY );
		queryParams.put( "password", secretKey );
		
		// ask for the resource from the xsa admin server
		Map<String,Object> responseMap = HTTPUtils.getResource(targetURL, null, queryParams);

		// check the response and retrieve the body field
		Integer code = (Integer)responseMap.get( "code" );
    	Object responseBody = null;
    	int currentGridcap = -1;
		// Only a 2xx response yields a body; otherwise the result stays -1.
		if( code >= 200 &&
		code < 300 ) 
			responseBody = responseMap.get( "body");
    	
    	if( responseBody instanceof Map){
    		Map<String, Object> responseBodyMap = (Map<String, Object>)responseBody;
    		// A missing external-gridCap becomes the string "null" through String.valueOf, which
    		// fails to parse and yields -1, as does any non-numeric value.
    		Object sGridcap = responseBodyMap.get(GRID_CAP_KEY);
    		try {
    			currentGridcap = Integer.parseInt(String.valueOf(sGridcap));
    		} catch (NumberFormatException parseExc) {
    			currentGridcap = -1;
    		}
    	}
    	
		return currentGridcap;
	}

	/**
	 * Queues a create_dc task and, on success, renders a 201 response whose JSON body is the
	 * resource map including its new taskId and whose Location header points at the task in the
	 * dashboard; on failure it renders a 400 error and returns false.
	 */
	public static boolean createCreateGridTask(String appName,
			String table, Integer id, String name,
			List<Integer> permissions, Map<String, Object> resource) {
		String methodName = "createCreateGridTask";
		boolean status = false;
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"Create the {0} data cache {1}", new Object[] { appName,
							id });
		}

		Map<String, Object> taskType = new HashMap<String, Object>();
		taskType.put("type", "create_dc");

		Map<String, Object> taskParams = new HashMap<String, Object>();
		taskParams.put("template", appName);
		taskParams.put("table", table);
		taskParams.put(ID, id.toString());
		if (name != null) {
			// A name of the form "<map>#<count>" requests a partition count: "orders#4" queues
			// name "orders" with numPartitions "4", while "orders#x" fails to parse, counts as 0
			// and keeps the full name "orders#x".
			String[] parsedSpec = checkForSpecifiedParition(name);
			String mapName = null;
			String numPartitions = null;

			int specifiedPartitions = 0;
			if (parsedSpec != null) {
				try {
					specifiedPartitions = Integer.parseInt(parsedSpec[1]);
				} catch (NumberFormatException parseExc) {
					specifiedPartitions = 0;
				}
			}
			// Counts of zero or below are ignored too, so "orders#0" is passed on unchanged.
			if (specifiedPartitions > 0) {
				mapName = parsedSpec[0];
				name = mapName;
				numPartitions = parsedSpec[1];
				taskParams.put("numPartitions", numPartitions);
				if (logger.isLoggable(Level.FINER)) {
					LogHelper
							.log(logger,
									Level.FINER,
									CLASS_NAME,
									methodName,
									"Modified  {0} to {1} in resource map and added {2} with value {3} in parameter map",
									new Object[] { NAME, mapName,
											"numPartitions", numPartitions });
				}
			} else {
				if (logger.isLoggable(Level.FINEST)) {

					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
							"No user specified paritions found");
				}
			}
		}
		taskParams.put(NAME, name);
		taskParams.put("permissions", permissions);
		taskParams.put("resource", resource);

		try {
			String taskId = TaskManager.createTask(taskType, taskParams);
			// The task id is added to the caller's resource map, which is the same map the task
			// received as its resource parameter.
			resource.put("taskId", taskId);

			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", resource);

			GlobalContext.zput("/request/status",
					201);

			GlobalContext.zput("/request/headers/out/Location", URIUtils
					.getAbsoluteUri("/dashboard/tasks/#"
							+ taskId));

			ViewEngine.render();
			status = true;
		} catch (Exception postProcessingException) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					postProcessingException.getLocalizedMessage(),
					postProcessingException);
			RenderUtils.renderError(400,"datacaches.base.error.couldNotLauchTask");
		}
		return status;
	}

	/**
	 * Queues a delete_dc task and renders a 200 response whose JSON body holds only the taskId; a
	 * failure renders a 400 error and returns false.
	 */
	public static boolean createDeleteGridTask(String appName,
			String table, String id, String name) {
		String methodName = "createDeleteGridTask";
		boolean status = false;
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					"Delete the {0} data cache {1}", new Object[] { appName,
							id });
		}

		Map<String, Object> taskType = new HashMap<String, Object>();
		taskType.put("type", "delete_dc");

		Map<String, Object> taskParams = new HashMap<String, Object>();
		taskParams.put("template", appName);
		taskParams.put("table", table);
		taskParams.put(ID, id);
		taskParams.put(NAME, name);

		try {
			String taskId = TaskManager.createTask(taskType, taskParams);

			Map<String, Object> results = new HashMap<String, Object>();
			results.put("taskId", taskId);

			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", results);

			GlobalContext.zput("/request/status",
					200);

			ViewEngine.render();
			status = true;
		} catch (Exception postProcessingException) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					postProcessingException.getLocalizedMessage(),
					postProcessingException);
			RenderUtils.renderError(400,"datacaches.base.error.couldNotLauchTask");
		}

		return status;
	}

	/**
	 * Queues an update_dg task carrying both the merged record and the raw request map; the taskId
	 * is written into configMap, which is the caller's request map, and a failure renders a 400
	 * error.
	 */
	private static boolean createUpdateTask(String appName, String table,
			String id, String mapName, Map<String, Object> configMap, Map<String, Object> needToMerge) {
		String methodName = "createUpdateTask";
		boolean status = false;
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, 
					"Update configuration for the {0} data grid {1}",
					new Object[] { appName, id });
		}
		// This configuration map is logged at INFO without a level check, unlike the other log
		// calls here.
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
				"configuration Map {0}",
				new Object[] { configMap });

		Map<String, Object> taskType = new HashMap<String, Object>();
		taskType.put("type", "update_dg");

		Map<String, Object> taskParams = new HashMap<String, Object>();
		taskParams.put("template", appName);
		taskParams.put("table", table);
		taskParams.put(ID, id);
		taskParams.put(NAME, mapName);
		taskParams.put("mergedProperties", needToMerge);
		taskParams.put("newProperties", configMap);

		try {
			String taskId = TaskManager.createTask(taskType, taskParams);
			configMap.put("taskId", taskId);
			status = true;
		} catch (Exception postProcessingException) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					postProcessingException.getLocalizedMessage(),
					postProcessingException);
			RenderUtils.renderError(400,
					"datacaches.base.error.couldNotLauchTask");
		}

		return status;
	}

	/**
	 * Returns null when the grid was created on the admin server and its record stored; otherwise
	 * returns an XSA30004 error message built from the HTTP code. The caller's resource must carry
	 * the grid properties under its "resource" key, and that map is modified in place.
	 */
	public static Message createGrid(String table,
			Map<String, Object> resource, String name, String templateName,
			String numPartitions, Integer id) {
		String methodName = "createGrid";
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, methodName, new Object[] { table,
					resource, name, templateName, id });
		}

		try {
			URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"failed @765", e);
		}

		Map<String, Object> dataGridProps = (Map<String, Object>) resource
				.get("resource");
		// template and appName are sent to the admin server; createResource later drops template
		// but appName stays in the record.
		dataGridProps.put("template", templateName);
		dataGridProps.put("appName", name);
		dataGridProps.put(NAME, name);
		if (numPartitions != null) {
			dataGridProps.put("numPartitions", numPartitions);
		}

		Message returnMessage = null;
		URL adminUrl;
		try {
			// An empty path posts to the collection root, .../resources/grid/.
			adminUrl = getGridAdminURL("");
		} catch (MalformedURLException malformedURLException) {
			if (logger.isLoggable(Level.SEVERE)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
						"error creating grid for {0} due to Malformed URL",
						new Object[] { name },malformedURLException);
			}
			returnMessage = new Message(Message.Type.error, "XSA30004",
					Arrays.asList(HTTPUtils.getHTTPCodeMessage(400, 
					              new String[] { malformedURLException.getLocalizedMessage() })));
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, methodName, returnMessage);
			}
			return returnMessage;
		}

		if (adminUrl != null) {

			String url = adminUrl.toExternalForm();
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
						"url is " + url);
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			int timeout = TasksUtils.getScaledTimeout(TasksUtils.TaskType.GRID_CREATE);
			params.put("connectionTimeout", timeout);
			params.put("readTimeout", timeout);

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "text/json; charset=\"UTF-8\"");

			Map<String, Object> responseMap = HTTPUtils.postRequest(url,
					headers, dataGridProps, params);

			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
						"Response from Post to xsa.admin /resources/grid {0}",
						new Object[] { responseMap });
			}
			Integer code = (Integer) responseMap.get("code");
			Object responseBody = responseMap.get("body");

			// A missing body counts as failure even with a 2xx code, and triggers the same
			// rollback.
			if (code >= 300 || responseBody == null) {

				boolean rollBackError = false;

				if (logger.isLoggable(Level.SEVERE)) {
					LogHelper
							.log(logger,
									Level.SEVERE,
									CLASS_NAME,
									methodName,
									"Grid creation failed for {1} due to error {0}.  Beginning roll back of any changes.",
									new Object[] { code, name });
				}

				// Need to do some clean up
				String errorInfo[] = null;

				// A server error id in the body is translated for the caller's language from
				// /user/lang; if translation fails, errorInfo stays null and only the HTTP code is
				// reported.
				if (responseMap.containsKey("body")) {
					Map<String, Object> responseBodyMap = (Map<String, Object>) responseMap
							.get("body");
					if (responseBodyMap.containsKey("error")) {
						try {
							String msg = MessageUtils.message((String) GlobalContext
									.zget("/user/lang"), (String) responseBodyMap
									.get("error"), null);
							errorInfo = new String[] { msg };
						} catch (IOException e) {
							if (logger.isLoggable(Level.WARNING)) {
								LogHelper.log(logger, Level.WARNING,
										CLASS_NAME, methodName,
										"Untranslated message ID {0}",
										new Object[] { responseBodyMap
												.get("error") });
							}
						}
					}
				}

				returnMessage = new Message(Message.Type.error, "XSA30004",
						Arrays.asList(HTTPUtils.getHTTPCodeMessage(code,
								errorInfo)));

				// The base URL ends with a slash, so e.g. name "orders" and template "simple" give
				// .../resources/grid/orders.simple as the grid to delete.
				String deleteUrl = url + name + "." + templateName;

				// Delete grid call to rollback operation
				responseMap = HTTPUtils.deleteRequest(deleteUrl, null, null,
						params);

				code = (Integer) responseMap.get("code");
				// The rollback result is only logged; the returned message always describes the
				// original create failure.
				if (code >= 300) {
					rollBackError = true;
				}

				if (!rollBackError) {
					if (logger.isLoggable(Level.INFO)) {
						LogHelper
								.log(logger,
										Level.INFO,
										CLASS_NAME,
										methodName,
										"Rollback of grid creation for grid {0} completed successfully.",
										new Object[] { name });
					}
				} else {
					if (logger.isLoggable(Level.SEVERE)) {
						LogHelper
								.log(logger,
										Level.SEVERE,
										CLASS_NAME,
										methodName,
										"Rollback of grid creation for grid {0} completed unsuccessfully due to error {1}.  The grid name {0} may no longer be available.",
										new Object[] { name, code });
					}
				}

				if (logger.isLoggable(Level.FINER)) {
					logger.exiting(CLASS_NAME, methodName, returnMessage);
				}

				return returnMessage;
			} else {
				// Success
				try {
					// Only a successful POST stores the record; any failure there, such as a
					// duplicate audit key with a null value, is reported as a 500-based XSA30004
					// message while the grid stays on the admin server.
					createResource(table, id, dataGridProps);
				} catch (Exception e) {
					returnMessage = new Message(Message.Type.error, "XSA30004",
							Arrays.asList(HTTPUtils.getHTTPCodeMessage(500,
									new String[] { e.getLocalizedMessage() })));
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, methodName, null);
		}

		// null means the grid was created and its record stored.
		return returnMessage;
	}

	private static URL getGridAdminURL(String path) throws MalformedURLException {
		int port = 9080;
		String protocol = "http";
		String host = "localhost";
		String context = "/resources/grid/" + path;

		Map<String, String> config = (Map<String, String>) GlobalContext
				.zget("/config/xs/admin");

		if (config != null) {
			port = Integer.decode(config.get("port"));
			protocol = config.get("protocol");
			host = config.get("host");
		}
		return new URL(protocol, host, port, context);
	}
	/**
	 * Splits the name at its first '#' when something follows it: "orders#4" gives ["orders","4"],
	 * "a#b#3" gives ["a","b#3"], while "orders#" and names with no '#' give null; the count is not
	 * checked here, only by the caller's parse.
	 */
	protected static String[] checkForSpecifiedParition(String tempName) {
		String[] returnValue = null;
		String methodName = "checkForSpecifiedParition";
		int seperatorPos = tempName.indexOf("#");
		if (seperatorPos > -1 && seperatorPos < tempName.length() - 1) {
			String paritionString = tempName.substring(seperatorPos + 1);
			try {
				String mapName = tempName.substring(0, seperatorPos);
				returnValue = new String[2];
				returnValue[0] = mapName;
				returnValue[1] = paritionString;
				if( logger.isLoggable( Level.INFO ) )
					LogHelper.log( logger, Level.INFO, CLASS_NAME, methodName, 
								   "Found grid with custom partition specified.  Supplied name {0}.  Constructed name {1} and number of paritions {2}", 
								   new Object[]{tempName, returnValue[0], returnValue[1]});
			} catch (NumberFormatException e) {
				//Ignore this exception
			}
		}
		return returnValue;
	}
}
