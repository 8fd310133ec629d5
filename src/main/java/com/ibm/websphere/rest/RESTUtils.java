/*
 * Gates and dispatches REST requests, reading and writing the request-scoped GlobalContext
 * throughout. Each handleOn* method first calls authorized(), which checks the caller's address
 * against configured host and operation restrictions and then role, identity and ACL rules in
 * _defaultAuthorized. That step also stores the resource type, id and access level under
 * /request/params/render, and the handlers read them from there. The handlers then find a Groovy
 * script for the type, or call Users/Groups directly, and render the result or an error through
 * RenderUtils and ViewEngine. Granted ACL decisions are cached in a bounded, time-stamped map,
 * measured against a clock that a daemon thread refreshes every five seconds.
 */
package com.ibm.websphere.rest;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.rainmaker.appliance.EthernetInterfaces;
import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.Users;
import com.ibm.ws.objectgrid.security.block.AddressEntry;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;
import zero.json.Json;
import zero.wxs.og.WXSConfig;

/*
 * Helper methods for REST resource handling and authorization.
 */
public class RESTUtils {

	private final static String CLASS_NAME = RESTUtils.class
			.getCanonicalName();

	private static final Logger logger = Logger
			.getLogger(CLASS_NAME);

	/**
	 * Address entries a caller must match to reach admin operations; filled once by the static
	 * block, and when empty isAdminAddress lets every address through.
	 */
	private static List<AddressEntry> hostAddresses = new ArrayList<AddressEntry>();
	/**
	 * Entries of the form type:id taken from the nonAdminOperations property; when the list is
	 * empty, isNonAdminOperation passes every request.
	 */
	private static List<String> nonAdminOperations = new ArrayList<String>();
	
	/**
	 * Resource-type lists from configuration, loaded lazily by _defaultAuthorized and read again
	 * on each call while null or empty.
	 */
	private static List<String> applianceMonitor = null;
	private static List<String> gridCreate = null;
	private static List<String> allUsers = null;
	
	static {
		// Both stay null when there are no collective properties, which leaves both restriction
		// lists empty and therefore unrestricted.
		String hostNames = null;
		String adminOperations = null;
		if (WXSConfig.getCollectiveProperties() != null) {
			// read host and operation restriction policies
			hostNames = WXSConfig.getCollectiveProperties().getProperty("adminPermittedHosts");
			adminOperations = WXSConfig.getCollectiveProperties().getProperty("nonAdminOperations");
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER,
					"administration host restriction policies: hosts="+ hostNames+
					" operations="+ adminOperations);
		}

		if (hostNames != null) {
			// Comma-separated; the special name localSubnets expands to the addresses of the local
			// Ethernet interfaces instead of being parsed as a host.
			String[] addresses = hostNames.trim().split(",");
			for (String hostName : addresses) {
				if (!hostName.equals("localSubnets")) {
					try {
						// An entry that cannot be built is logged at FINER and dropped, so one bad
						// name doesn't stop the rest of the list from loading.
						hostAddresses.add(new AddressEntry(hostName));
					} catch (Exception e) {
						// ignore bad names
						if (logger.isLoggable(Level.FINER)) {
							logger.log(Level.FINER, "Error in with host listed in adminPermittedHosts", e);
						}
					}
				} else {
					// get localSubnets address for ethernet interface
					try {
						// Each interface contributes its IPv4 address and its IPv6 address,
						// whichever its map holds; a failure here keeps only the entries added so
						// far.
						ArrayList interfaces = EthernetInterfaces.getEthernetInterfaces();
						if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER,"Local interfaces are: " + interfaces);
						Iterator iter = interfaces.iterator();
						while (iter.hasNext()) {
							Object eth = iter.next();
							Map iface = EthernetInterfaces.getEthernetInterface(eth.toString());
							if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER,"EthInterface "+eth+" has map "+iface);
							Object address = iface.get("address");
							if (address != null) hostAddresses.add(new AddressEntry(address.toString()));
							address = iface.get("ipv6address");
							if (address != null) hostAddresses.add(new AddressEntry(address.toString()));
						}
					} catch (Exception e) {
						if (logger.isLoggable(Level.FINER)) {
							logger.log(Level.FINER, "could not get local interfaces "+e);
						}
					}
				}

			}
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER,"hostAddresses for filtering are: " + hostAddresses);
			}
		}

		if (adminOperations != null) {
			// Entries are kept as written so isNonAdminOperation can compare them with type:id
			// keys such as users:current.
			String[] operations = adminOperations.trim().split(",");
			for (String operation : operations) {
				nonAdminOperations.add(operation);
			}
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO,"Non-admin operations are: " + nonAdminOperations);
			}
		}
		
		
		// Set up a cache so we can remember authorization results
		cacheEntries = new LinkedHashMap() {
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				// LinkedHashMap keeps insertion order here, so the put that makes the size 1025
				// evicts the oldest inserted key; putting an existing key again doesn't move it.
				return size() > MAX_ENTRIES;
			}

			private static final long serialVersionUID = 1L;
		};

		// Seeded before the thread starts so cache lookups have a usable time before its first
		// tick.
		currentTime = System.currentTimeMillis();

		// The cache compares against this value rather than reading the clock itself, so its ages
		// lag real time by up to about 5 seconds.
		Thread approx2 = new Thread() {
			@Override
			public void run() {
				while(true) {
					currentTime  = System.currentTimeMillis();
					try {  
						Thread.sleep(5000l); 
					} catch(Exception ee){}
				}
			}
		};
		approx2.setName("approximate time2");
		// A daemon thread, so this endless loop never keeps the JVM from exiting.
		approx2.setDaemon(true);
		approx2.start();		

	}

	/**
	 * Decides whether a remote address may reach admin operations: rejected when the string can't
	 * be parsed or resolved, allowed for loopback, and otherwise allowed only if some configured
	 * entry matches.
	 */
	public static boolean isAdminAddress(final String remoteIP) {
		if (hostAddresses.isEmpty()) return true; // list is empty, allow everything

		InetAddress inetRemoteIP = null;

		// remoteIP contains an IP address
		try {
			// A literal IP parses without a lookup; a host name would be resolved through DNS.
			inetRemoteIP = InetAddress.getByName(remoteIP);
		}
		catch (Exception e) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "isAdminAddress", "remoteIP is " + remoteIP + " " + e.getMessage() + " " + e);
			return false;
		}

		// Loopback callers always pass once a restriction list exists.
		if (inetRemoteIP.isLoopbackAddress()) return true;

		for (AddressEntry entry : hostAddresses) {
			if (entry.matches(inetRemoteIP)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Upper-cases the first character, for example users becomes Users; ips is special-cased to
	 * IPs rather than Ips.
	 */
	private static String _capitalize(String str) {
		String capitalized = Character.toUpperCase(str.charAt(0))
		+ str.substring(1);
		return str.equals("ips") ? "IPs" : capitalized;
	}

	/**
	 * Builds groovy/rainmaker/<dir>/<Type>.groovy, where dir comes from
	 * /config/rainmaker/resources#<type> with the type itself as the default; for example, ips
	 * with no mapping gives groovy/rainmaker/ips/IPs.groovy.
	 */
	private static String _getResourceScript(String resourceType) {
		String resourcesDir = (String) GlobalContext.zget(
				"/config/rainmaker/resources#" + resourceType, resourceType);
		String script = _capitalize(resourceType);
		String scriptPath = "groovy/rainmaker/" + resourcesDir + "/" + script + ".groovy";
		try {
			// Comparing canonical paths with the base plus a trailing separator rejects any type
			// or configured dir whose .. segments resolve outside groovy/rainmaker; the separator
			// also keeps a sibling such as groovy/rainmaker2 from passing.
			String base = new File("groovy/rainmaker").getCanonicalPath() + File.separator;
			if (!new File(scriptPath).getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("Invalid resource type: " + resourceType);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid resource type: " + resourceType, e);
		}
		return scriptPath;
	}

	/**
	 * Records the start time in the render params so _logExit can compute the duration; _logExit
	 * unboxes it directly, so it must run only after _logEnter in the same request.
	 */
	private static void _logEnter() {
		GlobalContext.zput("/request/params/render/startTime", System
				.currentTimeMillis());
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "_logEnter",
					"Processing HTTP request: " + GlobalContext.zget("/request/method") + " "
					+ GlobalContext.zget("/request/path") + "  for user "
					+ GlobalContext.zget("/user/session#username"));
	}

	private static void _logExit() {
		long startTime = (Long) GlobalContext
				.zget("/request/params/render/startTime");
		// The elapsed time is integer-divided by 1000, so a 1999 ms request logs as 1 second.
		long endTime = System.currentTimeMillis();
		if (logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "_logExit",
					"Completed HTTP request: " + GlobalContext.zget("/request/method") + " "
					+ GlobalContext.zget("/request/path") + "  for user "
					+ GlobalContext.zget("/user/session#username") + " in "
					+ ((endTime - startTime) / 1000) + " seconds");
	}

	/**
	 * Maps type::id::user::access keys to the approximate time of caching. The static block above
	 * assigns it, and because this declaration has no initializer that assignment stands. Only
	 * granted results are stored.
	 */
	private static Map<String,Long> cacheEntries; // used to cache authorization information
	
	/**
	 * 5 minutes in milliseconds: an entry cached at time T counts until currentTime passes T +
	 * 300000.
	 */
	private final static int CACHE_TIMEOUT = 300000;
	private final static int MAX_ENTRIES = 1024;
	/**
	 * Approximate clock written by the daemon thread and read by both cache methods.
	 */
	static long currentTime;
	
	/**
	 * Only a grant is cached; denials and exceptions (logged as warnings) are never stored, so
	 * they are checked again with AccessControls on every request.
	 */
	private static boolean isAuthorized(final String resourceType, final Object resourceID, final Integer currentID,
			final int accessLevel) {
		final String rm = "isAuthorized";
		boolean result = false;

		// Check cache first.  If result is cached then we don't even
		// have to call AccessControls.  Return results
		// immediately
		result = getCachedAuthorization(resourceType,resourceID,currentID,accessLevel);
		if (result) return result;

		try {
			result = AccessControls.isAuthorized(resourceType, 
					resourceID, currentID, accessLevel);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					rm, e.getMessage(), e);
		}
		// If authorized, add this result to the cache
		if (result) putCachedAuthorization(resourceType, resourceID, currentID,
				accessLevel);
		
		return result;
	}

	/**
	 * Only Integer and String ids are cached; other id types return without storing, and the
	 * lookup reports a miss for them. Example key: simplecaches::7::3::2 for type simplecaches, id
	 * 7, user 3, access level 2.
	 */
	private static void putCachedAuthorization(final String resourceType, final Object resourceID, 
			final Integer currentID, final int accessLevel) {	
		String sReourceID = null;
		if (resourceID instanceof Integer) {
			sReourceID = resourceID.toString();
		} else if (resourceID instanceof String) {
			sReourceID = (String)resourceID;
		} else {
			return;
		}

		String key = resourceType
		+ "::"
		+ sReourceID
		+ "::"
		+ currentID.toString()
		+ "::"
		+ Integer.toString(accessLevel);
		// The map is shared across request threads and LinkedHashMap is not synchronized, so every
		// access locks on it.
		synchronized(cacheEntries) {
			cacheEntries.put(key, new Long(currentTime) );
		}
	}

	/**
	 * Reports a hit only for an entry younger than CACHE_TIMEOUT by the approximate clock; an
	 * expired entry is removed during lookup, so the caller checks again and caches a fresh
	 * result.
	 */
	private static boolean getCachedAuthorization(
			final String resourceType, final Object resourceID,
			final Integer currentID, final int accessLevel) {
		String sReourceID = null;
		if (resourceID instanceof Integer) {
			sReourceID = resourceID.toString();
		} else if (resourceID instanceof String) {
			sReourceID = (String) resourceID;
		} else {
			return false; // if it is something else, don't handle it
		}

		String key = resourceType
		+ "::"
		+ sReourceID
		+ "::"
		+ currentID.toString()
		+ "::"
		+ Integer.toString(accessLevel);
		Long cacheTime = null;
		synchronized(cacheEntries) {
			cacheTime = (Long) cacheEntries.get(key);
		}
		if (cacheTime == null) {
			return false;  // not there, need to update cache
		}
		// Example: an entry cached at 1,000,000 with currentTime 1,300,001 gives 1,300,000 <
		// 1,300,001, so it is stale.
		if (cacheTime + CACHE_TIMEOUT < currentTime) {
			// remove object from cache because it timed out
			synchronized(cacheEntries){
				cacheEntries.remove(key);
			}
			return false;
		}
		return true;  // it was found in the cache and it wasn't timed out
	}	

	/**
	 * Returns false only while the unavailable key exists and is at most 15 minutes (900,000 ms)
	 * old, for example 600,000 ms after it was set; a missing key means available.
	 */
	public static boolean isApplianceZoneAvailable() {
		final String rm = "isApplianceZoneAvailable";
		boolean returnValue = true;
		final String UNAVAILABLE_KEY = "/tmp/xsa/applianceZone/unavailable";
		if(GlobalContext.zcontains(UNAVAILABLE_KEY)) {
			Long startTime = (Long)GlobalContext.zget(UNAVAILABLE_KEY);
			Long now = Long.valueOf(new Date().getTime());
			// after a 15 minute timeout the key is removed and the zone counts as available again
			if ( now - startTime > 15 * 60 * 1000 ) {
				if (logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, rm, 
							"The appliance zone is not available, but has timed out to remove the key");
				}
				GlobalContext.zdelete(UNAVAILABLE_KEY);
			} else {
				returnValue = false;
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE,CLASS_NAME, rm, 
					"The appliance zone availability is {0}", new Object[] { returnValue });
		}
		return returnValue;
	}

	/**
	 * Authorizes the current request path for the session user.
	 */
	public static boolean authorized() {
		return authorized((String) GlobalContext.zget("/request/path"));
	}

	public static boolean authorized(final String path) {
		return authorized(path, null);
	}

	/**
	 * When no user map is given, falls back to the session; a missing session or permissions list
	 * gives no roles and a null id.
	 */
	public static boolean authorized(final String path, final Map<String, Object> currentUser) {
		final String  rm = "authorized";
		Map<String, Object> usersession = currentUser;

		if (usersession == null) {
			usersession = (Map<String, Object>) GlobalContext.zget("/user/session");
		}

		Integer currentID = null;
		List currentRoles = null;
		if (usersession != null) {
			currentID = (Integer) usersession.get("id");
			currentRoles = (List) usersession.get("permissions");
		}

		if (currentRoles == null) {
			currentRoles = new ArrayList();
		}

		// The type and id come from the given path, while the datacaches test below always uses
		// the real request path, and the two may differ.
		Map resourceMap = AccessControls.parseResourcePath(path);
		final String resourceType = (String) resourceMap.get("name");
		final Object resourceID = resourceMap.get("id");
		final String remoteAddress = (String) GlobalContext.zget("/request/remoteAddress");
		final String realPath = (String) GlobalContext.zget("/request/path");

		if( logger.isLoggable(Level.FINE) ) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, rm, "Resource type = " + resourceType
					+ " Resource ID = " + resourceID+ " remoteIP = " + remoteAddress);
			LogHelper.log(logger, Level.FINE, CLASS_NAME, rm, "requestPath:" + path+" realPath: " + realPath);
			LogHelper.log(logger, Level.FINE, CLASS_NAME, rm, "requestMethod:" + GlobalContext.zget("/request/method"));
		}

		// Auditing happens before the decision, so denied admin requests are audited too.
		auditAdminOperation(resourceType);

		final boolean canInvoke;
		// Java precedence groups this as (datacaches path without /acl/) or admin address or
		// non-admin operation; passing any one only reaches the role checks and never grants
		// access by itself.
		if ((realPath.startsWith("/resources/datacaches")) && (!path.contains("/acl/"))
				|| (isAdminAddress(remoteAddress))
				|| (isNonAdminOperation(resourceType, resourceID.toString())) ) {

			canInvoke = _defaultAuthorized(currentID, currentRoles, resourceType,
					resourceID);

		} else {
			canInvoke = false;
		}

		if( logger.isLoggable(Level.FINE) ) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, rm, "Authorized returned {0}", new Object[]{canInvoke});
		}
		return canInvoke;
	}

	/**
	 * Writes an audit record only for types listed in /config/rainmaker/applianceAdmin; when that
	 * list is absent, nothing is audited.
	 */
	private static void auditAdminOperation(String resourceType) {
		if ( logger.isLoggable(Level.FINE) )
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "auditAdminOperation",
					"auditing admin operation: " + resourceType);
		if( ((List)GlobalContext.zget("/config/rainmaker/applianceAdmin", Collections.emptyList())).contains(resourceType) ) {
			AuditDataHelper.audit("Access", resourceType , "invoking administrative operation: " + resourceType);
		}
	}

	/**
	 * The key is type:id, for example users:current; with no list configured every operation
	 * qualifies.
	 */
	private static boolean isNonAdminOperation(String resourceType, String resourceID) {
		String operationKey = resourceType + ":" + resourceID; 
		boolean authorized = nonAdminOperations.isEmpty() || nonAdminOperations.contains(operationKey);
		return authorized;
	}

	/**
	 * Checks run in order and the first that decides wins: permission 1, the admin identity, the
	 * zone-unavailable fallback, ACLs for owned types, the user's own record, then the configured
	 * type lists.
	 */
	private static boolean _defaultAuthorized(final Integer currentID,
			final List<?> currentRoles, final String resourceType, Object resourceID) {
		final String rm = "_defaultAuthorized";
		boolean returnValue = false;
		boolean trc = logger.isLoggable(Level.FINE);

		if (trc) {
			logger.logp(Level.FINE, CLASS_NAME, rm, "currentID = " + currentID + 
					", currentRoles = " + currentRoles + ", resourceType = " + resourceType +  
					",  resourceID = "+ resourceID);
		}
		// The access level comes from the HTTP method; the same value keys the authorization cache
		// and drives the access < 4 self-access rule below.
		final int access = AccessControls.parseAccessLevel ((String) GlobalContext.zget("/request/method"));

		if (trc) {
			logger.logp(Level.FINE, CLASS_NAME, rm, "access " + access);
		}

		// stored in the render namespace for later use by the request handlers
		GlobalContext.zput("/request/params/render/resourceType",resourceType);
		GlobalContext.zput("/request/params/render/resourceID",resourceID);
		GlobalContext.zput("/request/params/render/accessLevel",access);

		// Permission 1 short-circuits everything else, including ownership ACLs.
		if (currentRoles.contains(1)) {
			if (trc) {
				logger.logp(Level.FINE, CLASS_NAME, rm, 
						"superUser .. skip rest of authorization processing");
			}
			return true; // superUser 
		}

		// The admin name is a localized message; if it can't be loaded, the sentinel NOT_AVAILABLE
		// is compared instead.
		String adminUser = "NOT_AVAILABLE";
		try {
			adminUser = MessageUtils.message("en", "RM02009");
		} catch (IOException e) {
			// get error, the adminUser will be NOT_AVAILABLE
		}

		final String remoteUser = (String) GlobalContext.zget("/request/subject/remoteUser");
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER,CLASS_NAME, rm, 
					"The remote user is {0}. The admin user is {1}", new Object[]{remoteUser, adminUser});
		}
		if ( adminUser.equals(remoteUser) || AdminCredential.ADMIN_IDENTITY.equals(remoteUser) ) {
			if (trc) {
				logger.logp(Level.FINE, CLASS_NAME, rm, "Administrator user " + remoteUser + " is authorized.");
			}
			return true;
		}

		boolean applianceAvailable = isApplianceZoneAvailable();

		if( !applianceAvailable ) {
			if (logger.isLoggable(Level.INFO)) {
				LogHelper.log(logger, Level.INFO,CLASS_NAME, rm, "Appliance zone is not available, id is {0}, permissions is {1}", new Object[]{currentID, currentRoles});
			}
			// While the zone is unavailable, the ACL and configured-list checks are skipped and
			// only permission 2 grants access.
			return currentRoles.contains(2);
		} 
		
		List ownership = (List) GlobalContext.zget("/config/rainmaker" +
				"/ownership");

		if (trc) {
			logger.logp(Level.FINE, CLASS_NAME, rm, "ownership " + ownership);
		}

		// Owned types are decided purely by ACL; on /acl/ paths the owner id is also stored for
		// the handler, and a failed owner lookup is logged without changing the decision.
		if (ownership != null && ownership.contains(resourceType)) {
			// handle ACL cases
			if(((String)GlobalContext.zget("/request/path")).contains("/acl/")){
				try {
					Object owner = AccessControls.getResourceOwnerId(resourceType, resourceID);
					GlobalContext.zput("/request/params/render/owner",owner);
				} catch (Exception e) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							rm, "error getting owner", e);
				}
			}
			returnValue =  isAuthorized(resourceType, resourceID, currentID, access);
			if (trc) {
				logger.logp(Level.FINE, CLASS_NAME, rm, "returning is authorized " + returnValue);
			}
			return returnValue;

		}

	    // current in the path stands for the session user's own id.
	    if ("current".equals(resourceID)) {
	        resourceID = GlobalContext.zget("/user/session#id");
	    }
	    // Users may act on their own users record at access levels below 4 without any role.
	    if ("users".equals(resourceType) && resourceID.equals(currentID) && (access < 4)) {
	        return true;
	    }

		if (trc) {
			logger.logp(Level.FINE, CLASS_NAME, rm, "current roles -> " + currentRoles);
		}

		// These lists stay cached in statics after the first non-empty load; while configuration
		// yields an empty list, each call reads it again.
		if( applianceMonitor == null || applianceMonitor.isEmpty()) {
			applianceMonitor = (List) GlobalContext.zget("/config/rainmaker" +
					"/applianceMonitor", Collections.emptyList());  
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, rm, "applianceMonitor ->" + applianceMonitor);
			}
		}

		if( gridCreate == null || gridCreate.isEmpty()) {			
			gridCreate = (List) GlobalContext.zget("/config/rainmaker" +
					"/gridCreate", Collections.emptyList());  
			if (trc) {
				logger.logp(Level.FINE, CLASS_NAME, rm, "gridCreate -> " + gridCreate);
			}
		}

		if (allUsers == null || allUsers.isEmpty()) {
			allUsers = (List) GlobalContext.zget("/config/xsa/resources/allUsers");
			if (trc) {
				logger.logp(Level.FINE, CLASS_NAME, rm, "allUsers -> " + allUsers);
			}
		}

		// Permission 2 grants every type; permissions 3 and 5 grant only the types in
		// applianceMonitor and gridCreate; types in allUsers are open to any caller reaching this
		// point.
		returnValue = 
		currentRoles.contains(2)
		|| (applianceMonitor.contains(resourceType) 
				&& currentRoles.contains(3)
		)
		|| (gridCreate.contains(resourceType) 
				&& currentRoles.contains(5)
		)
		|| allUsers.contains(resourceType);

		return returnValue;
	}

	/**
	 * Resolves the usersId parameter: current gives the session id, otherwise the text is parsed,
	 * so 42 gives 42 and non-numeric text throws NumberFormatException.
	 */
	public static Integer getRequestedUserID() {
		final String usersId = (String) GlobalContext.zget("/request/params/usersId");
		return usersId.equals("current") ? (Integer) GlobalContext
				.zget("/user/session#id") : Integer.valueOf(usersId);
	}

	public static boolean handleOnList(Map<String, String> params) {
		return handleOnList(params, null);
	}

	/**
	 * Lists resources: authorizes, builds query params, fetches through ACLs, Users/Groups or the
	 * type's script, and renders the output; error paths return renderError's result.
	 */
	public static boolean handleOnList(Map<String, String> params,
			Object reserved) {
		final String rm = "handleOnList";
		if (params == null) {
			params = Collections.emptyMap();
		}
		if (!authorized()) {
			return RenderUtils.renderError(403, "RM08008");
		}
		// Runs after authorized(), which has just stored the resource type that is read next.
		_logEnter();

		final String resourceType = (String) GlobalContext
				.zget("/request/params/render/resourceType");
		String script = _getResourceScript(resourceType);

		// Caller params are copied so the added paging keys leave the caller's map unchanged; the
		// request's count, page and order override same-named caller keys.
		Map newParams = new HashMap();
		newParams.putAll(params);
		newParams.put("count", GlobalContext
				.zget("/request/params/count"));
		newParams.put("page", GlobalContext
				.zget("/request/params/page"));
		newParams.put("order", GlobalContext
				.zget("/request/params/order"));

		// ips listings drop the order parameter.
		if (resourceType.equals("ips")) {
			newParams.remove("order");
		}

		Object output = null;
		try {
			List ownership = (List) GlobalContext.zget("/config/rainmaker/" +
			"ownership");
			if (ownership != null
					&& ownership.contains(resourceType)) {
				output = AccessControls.getResourcesByUserACL(resourceType, newParams,
						(Integer) GlobalContext.zget("/user/session#id"));

				if ("simplecaches".equals(resourceType)) {
					if (logger.isLoggable(Level.FINER)) {
						LogHelper.log(logger, Level.FINER, CLASS_NAME, rm, "Filtering out caches.");
					}
					try {
						// A failure partway through is logged and leaves the list filtered only up
						// to that point.
						if (output instanceof List) {
							Iterator iterator = ((List) output).iterator();
							while (iterator.hasNext()) {
								Object element = iterator.next();
								if (element instanceof Map) {
									Map mapElement = (Map)element;
									String grid	= (String)mapElement.get("name");
									if (grid.equals("IBM_SYSTEM_xsastats.cache")) {
										iterator.remove();
									}
								}								
							}
						}
					} catch (Exception e) {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME, rm, "Could not filter stats cache", e);
					}
				}

				// Credentials stay only on entries the caller owns, or also for admins when
				// superuser grid access is enabled; every other entry loses accessId and
				// accessPassword.
				if (output instanceof List) {
					Iterator iterator = ((List) output).iterator();
					Integer currentUser = (Integer) GlobalContext.zget("/user/session#id");
					while (iterator.hasNext()) {
						Object element = iterator.next();
						if(element instanceof Map) {
							Map mapElement = (Map)element;
							Integer owner = (Integer) mapElement.get("ownerid");
							boolean allowedToSeePassword = true;
							if (WXSConfig.allowSuperUserGridAccess()) {
								allowedToSeePassword = currentUser.equals(owner) || AccessControls.isAdmin(currentUser);
							} else {
								allowedToSeePassword = currentUser.equals(owner);
							}
							if (! allowedToSeePassword) {
								mapElement.remove("accessId");
								mapElement.remove("accessPassword");
							}
						}
					}
				}
			} else {
				String capitalizedResourceType = _capitalize(resourceType);

				try {
					// Scripts receive the session id, or the string false when there is no
					// session.
					Object currentId = "false";
					Map session = (Map) GlobalContext.zget("/user/session");
					if (session != null) {
						currentId = session.get("id");
					}
					// Users and Groups are served directly; any other type calls get<Type> in its
					// script with the params and id, for example getSimplecaches.
					if ("Users".equals(capitalizedResourceType)) {
						output = Users.getUsers(newParams);
					} else if ("Groups".equals(capitalizedResourceType)) {
						output = Groups.getGroups(newParams);
					} else {
						output = GroovySupport.invokeMethod(new File(script),
								"get" + capitalizedResourceType, null, new Object[] {
							newParams, currentId });
					}
				} catch (Throwable e) {
					// Wrapped so the outer catch turns it into a 500 with RM08000.
					throw new RuntimeException(e);
				}
			}
		} catch (Throwable e) {
			return RenderUtils.renderError(500, "RM08000", e);
		}

		// A null result skips rendering but still counts as handled.
		if (output != null) {
			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", output);
			if (GlobalContext.zcontains("/request/filters/out")) {
			}
			ViewEngine.render();
		}

		_logExit();
		return true;
	}

	public static boolean handleOnRetrieve(Object id) {
		return handleOnRetrieve(id, null);
	}

	/**
	 * Fetches one resource; a non-null id argument overrides the id parsed from the path.
	 */
	public static boolean handleOnRetrieve(Object id, Object reserved) {
		if (!authorized()) {
			return RenderUtils.renderError(403, "RM08008");
		}
		_logEnter();
		final String resourceType = (String) GlobalContext
				.zget("/request/params/render/resourceType");
		final String script = _getResourceScript(resourceType);

		final Object resourceID = (id == null) ? GlobalContext
				.zget("/request/params/render/resourceID") : id;

		Object resource = null;
		// 120 is a sentinel: if the lookup leaves it in place, this method renders the result; if
		// the called code changed the status, rendering is left alone.
		int status = 120;
		try {
			GlobalContext.zput("/request/status", status);
			String capitalizedResourceType = _capitalize(resourceType);
			// A Groovy helper singularizes the plural type, for example Users to User, to pick the
			// service or the get<Type> script method.
			Object singularizedResourceType = GroovySupport.invokeMethod(new File(
			"groovy/rainmaker/core/StringUtils.groovy"), "singularize", null,
					new Object[] { capitalizedResourceType });
			if ("User".equals(singularizedResourceType)) {
				resource = Users.getUser((Integer) resourceID);
			} else if ("Group".equals(singularizedResourceType)) {
				resource = Groups.getGroup((Integer) resourceID);
			} else {
				resource = GroovySupport.invokeMethod(new File(script),
						"get" + singularizedResourceType, null,
						new Object[] { resourceID });
			}
		} catch (Throwable e) {
			return RenderUtils.renderError(500, "RM08000", e);
		}
		if ( ((Integer) GlobalContext.zget("/request/status")).intValue() == status) {
			// A null lookup result is reported as not found with a 404.
			if (resource == null) {
				return RenderUtils.renderError(404, "RM08001");
			}
			GlobalContext.zput("/request/status", 200);
			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", resource);
			ViewEngine.render();
		}

		_logExit();
		return true;
	}

	public static boolean handleOnCreate() {
		return handleOnCreate(null);
	}

	/**
	 * Creates a resource from the JSON request body; a body that fails to decode is treated as an
	 * empty map rather than as an error.
	 */
	public static boolean handleOnCreate(Object reserved) {
		final String rm = "handleOnCreate";

		if (!authorized()) {
			return RenderUtils.renderError(403, "RM08008");
		}
		_logEnter();
		final String resourceType = (String) GlobalContext
				.zget("/request/params/render/resourceType");
		String script = _getResourceScript(resourceType);
		Object result = null;

		Map resource;
		try {
			resource = (Map) Json.decode((InputStream) GlobalContext.zget("/request/input"));
		} catch (Throwable e) {
			resource = new HashMap();
		}

		try {

			// When a value contains markup the error has already been rendered, so returning true
			// ends the request as handled.
			if(failXSS(resource))
				return true;

			String capitalizedResourceType = _capitalize(resourceType);
			Object singularizedResourceType = GroovySupport.invokeMethod(new File(
			"groovy/rainmaker/core/StringUtils.groovy"), "singularize", null,
					new Object[] { capitalizedResourceType });

			Object currentId =  GlobalContext.zget("/user/session#id");
			// Without a session, groups get a null owner and scripts get only the resource; with
			// one, the id is passed along, and users are created the same way in both cases.
			if(currentId == null) {
				if ("User".equals(singularizedResourceType)) {
					Users.createUser(resource);
				} else if ("Group".equals(singularizedResourceType)) {
					Groups.createGroup(resource, null);
				} else {
					result = GroovySupport.invokeMethod(new File(script),
							"create" + singularizedResourceType, null,
							new Object[] { resource });
				}
			} else {
				if ("User".equals(singularizedResourceType)) {
					Users.createUser(resource);
				} else if ("Group".equals(singularizedResourceType)) {
					Groups.createGroup(resource, (Integer) currentId);
				} else {
					result = GroovySupport.invokeMethod(new File(script),
							"create" + singularizedResourceType, null,
							new Object[] { resource, currentId});
				}
			}
			// A Map returned by the script replaces the request body as the response.
			if (result instanceof Map) resource = (Map) result;
		} catch (Throwable e) {
			return RenderUtils.renderError(500, "RM08003", e);
		}

		// Unlike retrieve and delete, no sentinel is set first, so this is whatever status the
		// request holds after the create call.
		final int status = (Integer) GlobalContext.zget("/request/status");

		if (logger.isLoggable(Level.FINER))
			LogHelper.log(logger, Level.FINER, CLASS_NAME, rm,
					"status code is {0}", new Object[] { status });
		// A task id recorded for the request is copied into the response unless the resource
		// already has one.
		if (!resource.containsKey("taskId") && GlobalContext.zcontains("/request/taskId")) {
			resource.put("taskId", GlobalContext.zget("/request/taskId") );
			if (logger.isLoggable(Level.FINER))
				LogHelper.log(logger, Level.FINER, CLASS_NAME, rm,
						"resource is {0}", new Object[] {resource });
		}

		// Only a status of 200 becomes 201, with a Location of the request path plus the new id,
		// for example <path>/12 for id 12; any other status renders nothing here.
		if (status == 200) {
			GlobalContext.zput("/request/status", 201);
			GlobalContext.zput("/request/headers/out/Location",URIUtils
					.getAbsoluteUri(GlobalContext.zget("/request/path")
							+ "/" + resource.get("id")));
			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", resource);
			ViewEngine.render();
		}
		_logExit();
		return true;

	}

	public static boolean handleOnUpdate(Object id) {
		return handleOnUpdate(id, null);
	}

	/**
	 * Updates a resource from the JSON body; the id from the argument or the path is written into
	 * the body so the update code sees it.
	 */
	public static boolean handleOnUpdate(Object id, Object reserved) {

		if (!authorized()) {
			return RenderUtils.renderError(403, "RM08008");
		}
		_logEnter();
		final String resourceType = (String) GlobalContext
				.zget("/request/params/render/resourceType");
		String script = _getResourceScript(resourceType);
		Object result = null;
		InputStream is = (InputStream) GlobalContext.zget("/request/input");
		Map resource;
		try {
			try {
				resource = (Map) Json.decode(is);
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINER)) {
					e.printStackTrace();
				}
				resource = new HashMap();
			}
			resource.put("id", (id != null) ? id : GlobalContext
					.zget("/request/params/render/resourceID"));
		} catch (Throwable e) {
			// Decode errors are absorbed above, so this catch covers failures beyond decoding,
			// such as the put.
			return RenderUtils.renderError(400, "RM08002", e);
		}

		boolean ret = false;
		try {
			// A status other than 200 at this point stops the update and returns false without
			// rendering.
			if ( ((Integer) GlobalContext.zget("/request/status"))
					.intValue() != 200) {
				return false;
			}
			if(failXSS(resource))
				return true;
			String capitalizedResourceType = _capitalize(resourceType);
			Object singularizedResourceType = GroovySupport.invokeMethod(new File(
			"groovy/rainmaker/core/StringUtils.groovy"), "singularize", null,
					new Object[] { capitalizedResourceType });
			if ("User".equals(singularizedResourceType)) {
				ret = Users.updateUser(resource);
			} else if ("Group".equals(singularizedResourceType)) {
				ret = Groups.updateGroup(resource);
			} else {
				Object o = GroovySupport.invokeMethod(new File(script),
						"update" + singularizedResourceType, null,
						new Object[] { resource });
				// The script must return a Boolean; false means nothing was updated and becomes a
				// 404.
				ret = ((Boolean) o).booleanValue();
			}
			if (ret == false) {
				return RenderUtils.renderError(404, "RM08001");
			}
		} catch (Throwable e) {
			return RenderUtils.renderError(500, "RM08004", e);
		}

		final int status = (Integer) GlobalContext.zget("/request/status");
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"handleOnUpdate", "status code is {0}",
					new Object[] { status });
		}
		// Any status below 400 is normalized to 200, and the updated body is echoed with a
		// Location header.
		if (status < 400) {
			GlobalContext.zput("/request/status", 200);
			GlobalContext.zput("/request/headers/out/Location",URIUtils
					.getAbsoluteUri(GlobalContext.zget("/request/path")
							+ "/" + resource.get("id")));
			GlobalContext.zput("/request/view", RenderUtils
					.getRequestedView());
			GlobalContext.zput("/request/json/output", resource);
			ViewEngine.render();
		}
		_logExit();
		return ret;
	}

	public static boolean handleOnDelete(Object id) {
		return handleOnDelete(id, null);
	}

	/**
	 * Deletes one resource using the same 120 sentinel as retrieve: if nothing changed the status,
	 * false gives 404 and true gives 204; a changed status is kept as is.
	 */
	public static boolean handleOnDelete(Object id, Object reserved) {
		final String rm = "handleOnDelete";
		if (!authorized()) {
			return RenderUtils.renderError(403, "RM08008");
		}
		_logEnter();
		final String resourceType = (String) GlobalContext
				.zget("/request/params/render/resourceType");
		final String script = _getResourceScript(resourceType);

		final Object resourceID = (id == null) ? GlobalContext
				.zget("/request/params/render/resourceID") : id;

		int status = 120;
		GlobalContext.zput("/request/status", status);

		boolean ret;
		try {
			String capitalizedResourceType = _capitalize(resourceType);
			Object singularizedResourceType = GroovySupport.invokeMethod(new File(
			"groovy/rainmaker/core/StringUtils.groovy"), "singularize", null,
					new Object[] { capitalizedResourceType });
			if ("User".equals(singularizedResourceType)) {
				ret = Users.deleteUser((Integer) resourceID);
			} else if ("Group".equals(singularizedResourceType)) {
				ret = Groups.deleteGroup((Integer) resourceID);
			} else {
				ret = ((Boolean) GroovySupport.invokeMethod(new File(script),
						"delete" + singularizedResourceType, null,
						new Object[] { resourceID })).booleanValue();
			}
		} catch (Throwable e) {
			return RenderUtils.renderError(500, "RM08005", e);
		}
		final int newStatus = (Integer) GlobalContext.zget("/request/status");
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, rm,
					"status code is {0}", new Object[] { newStatus });
		}
		if (newStatus == status) {
			if (ret == false) {
				return RenderUtils.renderError(404, "RM08001");
			}
			GlobalContext.zput("/request/status", 204);
		}
		_logExit();
		return ret;
	}

	/**
	 * Creates a user from the task fields and, when grid name, type and permission are all
	 * present, grants the new user access to that grid.
	 */
	public static Map<String,Object> subscribeUser(final Map<String,Object> params) {
		Map<String,Object> commandParams = new HashMap();
		Map task = (Map)params.get("task");
		commandParams.put("username",(String)task.get("userName"));
		commandParams.put("password.verification",(String)task.get("passwordVerification"));
		commandParams.put("email",(String)task.get("emailAddress"));
		commandParams.put("name",(String)task.get("fullUserName"));
		commandParams.put("password",(String)task.get("userPassword"));
		try{
			Users.createUser(commandParams);
			String gridName = (String)task.get("gridName");
			String gridType = (String)task.get("gridType");
			String permission = (String)task.get("permission");
			// The id is read back from the same map that was passed to createUser.
			Integer userId = (Integer)commandParams.get("id");
			if((gridName != null)&&(gridType != null)&&(permission != null)){
				// The short types simple and session map to simplecaches and sessions; any other
				// type passes through unchanged.
				if("simple".equals(gridType)) gridType = "simplecaches";
				else if("session".equals(gridType)) gridType = "sessions";
				Map params1 = new HashMap();
				params1.put("name",gridName);
				Map resource = ApplianceZoneResource.getResource(gridType, params1, null);
				// permission must be an integer string; a missing grid is logged and skipped
				// rather than treated as an error.
				if(resource!=null) AccessControls.createAccessControl(gridType, resource.get("id"), userId, false, Integer.parseInt(permission), false);
				else {
					if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, "subscribeUser", "Grid '"+ gridName + "' doesn't exist. Skip the accessControl call for user " + task.get("userName"));
				}
			}
			Map result = new HashMap();
			result.put("commandName","Subscribeuser");
			result.put("status","success");
			result.put("commandResult",commandParams);
			return result;
		} catch (Throwable e) {
			// Every failure, including user creation, surfaces as a RuntimeException wrapping the
			// cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the raw API-version request header as received.
	 */
	public static String externalApiVersion() {
		return (String)GlobalContext.zget("/request/headers/in/X-CloudBurst-API-Version");
	}

	/**
	 * Fires the current event again with the path rewritten; from /v1 to /v2 turns /v1/users into
	 * /v2/users, and String.replace rewrites every occurrence, not only a prefix.
	 */
	public static void restProxy(final String from, final String to) {
		final String path = (String) GlobalContext.zget("/request/path");

		try {
			GlobalContext.zput("/request/path", path.replace(from, to));

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "restProxy",
						"forwarding {0} REST call from {1} to {2}",
						new Object[] {
						GlobalContext.zget("/event/_name"),
						path,
						GlobalContext.zget("/request/path") });
			}

			EventEngine.fire((String) GlobalContext.zget("/event/_name"),
					null, OneDispatcher.INSTANCE);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			// Restored in finally so code running after this call, including error paths, sees the
			// original path.
			GlobalContext.zput("/request/path", path);
		}
	}

	/**
	 * Scans only top-level values: a String containing < triggers a rendered 500 (RM08093) whose
	 * renderError result is returned; nested maps, lists and non-String values aren't checked, and
	 * false means nothing matched.
	 */
	public static boolean failXSS(Map<String,Object> resource) throws Exception {
		for(Object key:resource.keySet()){
			if(resource.get(key) instanceof String && ((String) resource.get(key)).contains("<"))
			{
				return RenderUtils.renderError(500, "RM08093");
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> boolean areValidParameters (final Map<String, T> map) {
		// Both the key and the value's toString() must pass the String check; the first failure
		// stops the scan.
		for (final Map.Entry<String, T> entry : map.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue().toString();
			if (!areValidParameters(key)) {
				return false;
			}

			if (!areValidParameters(value)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static <T> boolean areValidParameters (List<T> list) {
		// Each element's toString() is validated; an empty list passes.
		for (T item : list) {
			String value = item.toString();
			if (!areValidParameters(value)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static boolean areValidParameters (String candidate) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "areValidParameters", "validating: " + candidate);
		}
		try {
			Object validation = ACFFactory.getActiveContentProcessor("text/html").validate(candidate);
			if (validation != null) {
				logger.severe("Stopping request, found potential attack: "+ candidate);
				return false;
			}
		} catch (ACFException acfe) {
			logger.severe(acfe.getMessage());
			return false;
		}
		return true;
	}

}
