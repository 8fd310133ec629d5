/*
 * Manages user accounts and their role assignments, stored as rows in the appliance zone tables
 * users and UserRoles. It creates users (with salt, password hash, duplicate, LDAP and name
 * checks), updates, deletes and looks them up, and grants or removes roles. Changes fire events
 * through the event bindings and are written to the audit log. Roles are cached in ROLES_MAP: a
 * background task rebuilds it from the table every four minutes starting at class load, and role
 * add and delete calls and getUserRolesInternal patch it in between. Message language comes from
 * the request context or the default locale.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.auditing.AuditDataHelper;
import com.ibm.websphere.rainmaker.core.SMTPSender;
import com.ibm.websphere.rainmaker.logging.CleanStackTrace;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rainmaker.users.RainmakerLdapService;
import com.ibm.ws.xsa.common.Utility;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.encryption.SecretToken;
import zero.groovy.bindings.AuthenticationBindings;
import zero.groovy.bindings.EventUtilsBindings;

public class Users
{
	private static final String CLASS_NAME = Users.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Used by createUser to generate salts, hash passwords and generate a password (with argument
	 * 8) when none is supplied.
	 */
	private static final AuthenticationBindings AUTH_BINDINGS = new AuthenticationBindings();
	private static final EventUtilsBindings EVENT_BINDINGS = new EventUtilsBindings();
	
	/**
	 * Columns requested by getUser and getUsers; salt and password hash are not among them.
	 */
	private static final List<String> USER_FIELDS_LIST;
	/**
	 * Status and message columns whose codes are turned into message text before a user map is
	 * audited.
	 */
	private static final List<String> FIELDS_TO_TRANS;
	
	private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool( 1 );
	/**
	 * Period of the roles refresh, used with TimeUnit.MINUTES, so four minutes.
	 */
	private static final long UPDATE_INTERVAL = 4;
	
	/**
	 * Cache of user id to role ids, read by getUserRoles. The lists are handed to callers as they
	 * are, and users without role rows may map to Collections.emptyList().
	 */
	private static final Map<Integer, List<Integer>> ROLES_MAP = new ConcurrentHashMap<Integer, List<Integer>>();
	
	private static class UpdateRolesTask implements Runnable
	{
		private static final String CLASS_NAME = UpdateRolesTask.class.getCanonicalName();
		
		public void run()
		{
			boolean logFine = logger.isLoggable( Level.FINE );
			
			if( logFine )
			{
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "run", "Running user roles update task." );
			}
			
			try
			{
				// Loads every UserRoles row (no filter) and groups role ids by user id; a user
				// with rows for roles 1 and 5 ends up mapped to [1, 5].
				List<Map<String, Object>> userRoles = ApplianceZoneResource.getResources( UserRolesKeys.TABLE, Collections.<String, Object>emptyMap(), null, Collections.<String>emptyList() );
				if( logFine )
				{
					LogHelper.log( logger, Level.FINE, CLASS_NAME, "run", "Found the following user roles: " + userRoles );
				}
				
				Map<Integer, List<Integer>> rolesMap = new HashMap<Integer, List<Integer>>();
				if( userRoles != null )
				{
					for( Map<String, Object> userRole : userRoles )
					{
						Integer userId = castAsInteger( userRole.get( UserRolesKeys.USER_ID ) );
						Integer roleId = castAsInteger( userRole.get( UserRolesKeys.ROLE_ID ) );
						
						List<Integer> roles = rolesMap.get( userId );
						if( roles == null )
						{
							roles = new ArrayList<Integer>();
							rolesMap.put( userId, roles );
						}
						
						roles.add( roleId );
					}
				}
				
				// Users with no role rows get an empty list so getUserRoles finds them in the
				// cache instead of querying. getUsers with an empty filter excludes system users,
				// so system users get no such entry.
				List<Map<String, Object>> users = getUsers( new HashMap<String, Object>() );
				if( users != null )
				{
					for( Map<String, Object> user : users )
					{
						Integer id = castAsInteger( user.get( UsersKeys.ID ) );
						if( !rolesMap.containsKey( id ) )
						{
							rolesMap.put( id, Collections.<Integer>emptyList() );
						}
					}
				}
				
				// The new map is built completely before being copied in. Between clear and putAll
				// a reader can miss an entry and fall back to a table query. If anything above
				// throws, the previous contents stay.
				ROLES_MAP.clear();
				ROLES_MAP.putAll( rolesMap );
			}
			catch( Throwable t )
			{
				LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "run", "Encountered unexpected error running user roles update task.", t );
			}
			
			if( logFine )
			{
				LogHelper.log( logger, Level.FINE, CLASS_NAME, "run", "Finished user roles update task." );
			}
		}
	}
	
	static
	{
		// Runs the refresh once immediately and then every four minutes on the single scheduler
		// thread. The task's calls into Users wait for class initialization to finish, so the
		// field lists set in the later static block are ready when it uses them.
		SCHEDULER.scheduleAtFixedRate( new UpdateRolesTask(), 0, UPDATE_INTERVAL, TimeUnit.MINUTES );
	}
	
	public class UsersKeys
	{
		public static final String TABLE = "users";
		public static final String ID = "id";
		public static final String USERNAME = "username";
		public static final String NAME = "name";
		public static final String EMAIL = "email";
		public static final String STATUS = "currentstatus";
		public static final String MESSAGE = "currentmessage";
		public static final String SYSTEMUSER = "systemuser";
		public static final String SALT = "salt";
		public static final String PASSWORD = "password";
		public static final String PASSWORD_HASH = "passwordhash";
		public static final String PASSWORD_VERIFICATION = "password.verification";
	}
	
	public class UserRolesKeys
	{
		public static final String TABLE = "UserRoles";
		public static final String USER_ID = "userid";
		public static final String ROLE_ID = "roleid";
	}
	
	public static void addUserRole( Integer id, Integer role ) throws Exception
	{
		// Reads the roles fresh from the table, which also refreshes the cache entry, so a role
		// the user already holds is not granted twice.
		List<Integer> roles = getUserRolesInternal( id );
		if( roles != null && roles.contains( role ) )
		{
			logger.fine( "user id " + id + " already has role " + role );
			return;
		}
		
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put( UserRolesKeys.USER_ID, id );
		fields.put( UserRolesKeys.ROLE_ID, role );
		
		Map<String, Object> result = ApplianceZoneResource.createResource( UserRolesKeys.TABLE, fields, null, Collections.<String>emptyList() );
		// The username is looked up only for the audit and log text.
		String username =  (String) getUser( id ).get( UsersKeys.USERNAME );
		if ( result != null )
		{
	        AuditDataHelper.audit("Create", "User", "User "+username+" [id: "+id+"] was granted role "+Permissions.getStringValue(role), result);
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put( "user", id );
			data.put( "role", role );
			EVENT_BINDINGS.fire( "user_role_added", data, false );
			
			// Keeps the cache in step with the new row so that getUserRoles sees the grant before
			// the next refresh.
			List<Integer> list = ROLES_MAP.get( id );
			if( list == null )
			{
				list = new ArrayList<Integer>();
				ROLES_MAP.put( id, list );
			}
			list.add( role );
		}
		else
		{
			String message = "Failed to grant user "+username+" [id: "+ id +"] role "+ Permissions.getStringValue( role );
			logger.warning(message);
			AuditDataHelper.audit("Create", "User", message);
		}
	}

	/*
	 * Creates the administrator account with the configured default password, stores the
	 * encrypted password as the appliance user in the persistent zone and grants the
	 * administrator roles 1, 2 and 5.
	 */	
	public static void createAdmin() throws Exception
	{
		String lang = _getLanguage();
		Map<String, Object> admin = new HashMap<String, Object>();
		admin.put( UsersKeys.USERNAME, MessageUtils.message(lang, "RM02009") );
	    admin.put( UsersKeys.NAME, MessageUtils.message(lang, "RM02010") );
	    admin.put( UsersKeys.EMAIL, "" );
	    
	    // Failures are logged, then rethrown: exceptions as they are, errors wrapped in an
	    // Exception. The role grants below therefore run only when creation and password storage
	    // succeeded.
	    try{
	    	String adminPass = (String)GlobalContext.zget("/config/rainmaker/admin/defaultPassword");
	    	String siKey = (String)GlobalContext.zget("/config/security/collectiveSecretKey");
			String persistenceZone = (String)GlobalContext.zget("/config/rainmaker/defaultPersistentZone");

	    	createUser(admin, false,  adminPass);
	    	// The plain default password is encrypted with the collective secret key before being
	    	// stored under the persistent zone.
	    	String apPwd = SecretToken.encryptString(siKey, adminPass);
			GlobalContext.zput(persistenceZone + "/applianceUser", apPwd.toString());
	    } catch (Throwable t){
	    	logger.severe(CleanStackTrace.cleanStackTrace(t));
	    	if (t instanceof Exception) throw (Exception)t;
	    	throw new Exception(t);
	    }
	    logger.info("user "+admin);
	    // The id is read from the same map that was passed to createUser, not by a separate
	    // lookup.
	    Integer id = castAsInteger( admin.get( UsersKeys.ID ) );
		addUserRole( id, 1 );
		addUserRole( id, 2 );
		addUserRole( id, 5 );
	}
	
	public static void createUser(Map<String, Object> user) throws Exception
	{
		createUser(user, false, null);
	}
	public static void createUser(Map<String, Object> user, boolean systemUser) throws Exception
	{
		createUser(user, systemUser, null);
	}
	/**
	 * Synchronized so that the duplicate-name check and the insert of one call cannot interleave
	 * with another call of this method. The caller's map is modified in place.
	 */
	public static synchronized void createUser( Map<String, Object> user, boolean systemUser, String password) throws Exception
	{
		String ldapDN = null;
		boolean gridUser = false;
		String lang = _getLanguage();
		String username = (String)user.get( UsersKeys.USERNAME );
		
		// Usernames starting with the configured grid prefix skip the LDAP lookup. With no prefix
		// configured, every user is checked against the directory when LDAP is enabled.
		String gridUserPrefix = (String)GlobalContext.zget( "/config/xsa/gridUserPrefix" );
		if (gridUserPrefix!=null){
			if (username.startsWith(gridUserPrefix))
				gridUser = true;
		}
		
		if (RainmakerLdapService.isLdapEnabled() && !gridUser )
		{
			// RainMaker is ldap enabled so verify the user exists in the directory server prior to adding it.
			ldapDN = RainmakerLdapService.findUserDnByUserName( username );
			if ( ldapDN == null )
			{
				throw new Exception( MessageUtils.message(lang, "RM02025") );
			}
		}
		
		// The lookup includes system users and ignores case when LDAP is enabled, so with LDAP on,
		// "Alice" is rejected when "alice" exists.
		Map<String, Object> existing = getUserByName( username );
		if( existing != null )
		{
			List<String> params = new ArrayList<String>();
			params.add( username );
			throw new Exception( MessageUtils.message( lang, "BR02004", params ) );
		}
		
		// Any character reported as invalid aborts creation, with those characters passed into the
		// message; the length message cites 255 as its parameter.
		List<String> invalidUsernameCharacters = Utility.getInvalidUsernameCharacters(username);
		if (invalidUsernameCharacters.size()>0)
			throw new Exception( MessageUtils.message( lang, "username.error.invalidName", invalidUsernameCharacters ) );
		
		if (!Utility.validateNameLength( username))
		{
			List<String> params = new ArrayList<String>();
			params.add( String.valueOf( 255 ));
			throw new Exception( MessageUtils.message( lang, "username.error.invalidNameLength", params ) );
		}
		
		if( !user.containsKey( UsersKeys.SYSTEMUSER ) )
		{
			user.put( UsersKeys.SYSTEMUSER, Boolean.FALSE );
		}
		
		// A map that already carries both salt and passwordhash is stored with those values;
		// otherwise credentials are derived here.
		boolean newUser = !( user.containsKey( UsersKeys.SALT ) && user.containsKey( UsersKeys.PASSWORD_HASH ) );
		String pass = null;
		if( newUser )
		{
			String p = (String)user.remove( UsersKeys.PASSWORD );
			// Password precedence: a non-blank password field in the map, then the password
			// argument, then a generated one. For example, a map password of "  " with a null
			// argument leads to a generated password.
			p = ( p == null || p.trim().isEmpty() ) ? password : p;
			pass = ( p != null ) ? p : (String)AUTH_BINDINGS.generatePassword( Integer.valueOf( 8 ) );
			// The plain password and its verification are removed from the map, so only the salt
			// and hash are written.
			user.remove( UsersKeys.PASSWORD_VERIFICATION );
			user.put( UsersKeys.SALT, AUTH_BINDINGS.generateSalt() );
			user.put( UsersKeys.PASSWORD_HASH, AUTH_BINDINGS.hashPassword( pass, user.get( UsersKeys.SALT ) ) );
		}
		
		user.put( UsersKeys.STATUS, "RM01062" );
		user.put( UsersKeys.MESSAGE, "RM02013" );
		// Only an empty display name is replaced by the username; a missing name key is left
		// missing.
		if( "".equals( user.get( UsersKeys.NAME ) ) )
		{
			user.put( UsersKeys.NAME, user.get( UsersKeys.USERNAME ) );
		}
		
		ApplianceZoneResource.createResource( UsersKeys.TABLE, user, null, Collections.<String>emptyList() );
		
		// Salt and hash are removed after the insert so they do not reach event listeners or the
		// caller's map.
		user.remove( UsersKeys.SALT );
		user.remove( UsersKeys.PASSWORD_HASH );
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put( "user", user );
		EVENT_BINDINGS.fire( "user_created", data, false );
		
		// The mail containing the password goes only to new users without an LDAP entry (ldapDN
		// null). That covers grid users, and every user when LDAP is off.
		if( newUser && ldapDN == null )
		{
			_sendNewUserEmail( (String)user.get( UsersKeys.USERNAME ), pass, (String)user.get( UsersKeys.EMAIL ) );	
		}
		
		// The audit record is built from a fresh read of the stored row, with status and message
		// codes turned into text.
		Map<String, Object> userMap = getUser( castAsInteger( user.get( UsersKeys.ID ) ) );
		if ( userMap!= null )
		{
			AuditDataHelper.transCodeToMessage(userMap, FIELDS_TO_TRANS);
	        AuditDataHelper.audit("Create", "User", "User " +userMap.get("name") + " [id: "+userMap.get("id")+"] is added.", userMap );
		}
		else
		{
			logger.warning("getUser returned null for user ID "+user.get( UsersKeys.ID ));
			AuditDataHelper.audit("Create", "User", "User UNKNOWN [id: "+user.get( UsersKeys.ID )+"] is added.", userMap );
		}
	}
	
	public static boolean deleteUser( Integer id ) throws Exception
	{
		// Read before deletion so the event and the audit entry can still name the user.
		Map<String, Object> user = getUser( id );
		
		// If this user is only assigned to one role, then remove it.
		List<Integer> roles = getUserRolesInternal( id );
		// With several roles, none are removed here; deleteUserRole itself removes nothing for a
		// user holding role 1.
		if( roles.size() == 1 )
		{
			deleteUserRole( id, roles.get( 0 ) );
		}
		
		// If the user is a member of exactly one group, remove
		// the user from that group.
		List<Integer> groups = getGroupUsers( id );
		if( groups.size() == 1 )
		{
			Groups.removeGroupMember( groups.get( 0 ), id );
		}
		
		// The event fires only if the row was deleted, but the audit entry is written either way.
		boolean userdeleted = ApplianceZoneResource.deleteResource( UsersKeys.TABLE, id.longValue() );
		
		if( userdeleted )
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data.put( "id", id );
			data.put( "username", user.get( UsersKeys.USERNAME ) );
			EVENT_BINDINGS.fire( "user_deleted", data, false );		
		}
		
		if ( user!= null )
		{
			AuditDataHelper.transCodeToMessage(user, FIELDS_TO_TRANS);
	        AuditDataHelper.audit("Delete", "User", "User " +user.get("name") + " [id: "+id+"] is deleted.", user);
		}
		else
		{
			logger.warning("getUser returned null for user ID "+id);
			AuditDataHelper.audit("Delete", "User", "User UNKNOWN [id: "+id+"] is deleted.", user);
		}
		
		return userdeleted;
	}
	
	public static boolean deleteUserRole( Integer id, Integer role ) throws Exception
	{
		List<Integer> roles = getUserRolesInternal( id );
		// If the user holds role 1, no row is removed for any requested role; the method writes an
		// audit entry and returns true.
		if( roles != null && roles.contains( 1 )  )
		{
			Map<String, Object> user = getUser( id );
			logger.finer("skip deleting user role for " + user + " since they are superUser");

	        AuditDataHelper.audit("Delete", "User", "User " +user.get("name") + " [id: "+id+"] is super user.  Deletion request ignored.", user);
			return true;
		}
		
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put( UserRolesKeys.USER_ID, id );
		fields.put( UserRolesKeys.ROLE_ID, role );
		
		// Deletes every UserRoles row matching both the user id and the role id, so duplicate rows
		// go together.
		boolean result = ApplianceZoneResource.deleteAllResources( UserRolesKeys.TABLE, fields );
		String username =  (String) getUser( id ).get( UsersKeys.USERNAME );
		
		if ( result ){
	        AuditDataHelper.audit("Delete", "User", "Removed role "+Permissions.getStringValue(role) +" for user "+username+" [id: "+id+"]");
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put( "user", id );
			data.put( "role", role );
			EVENT_BINDINGS.fire( "user_role_deleted", data, false );
			
			List<Integer> list = ROLES_MAP.get( id );
			if( list != null )
			{
				// role is an Integer, so this removes by value, not by index: removing role 5 from
				// [1, 5] leaves [1].
				list.remove( role );
			}
		}
		else
		{
			String message = "Failed to remove role "+ Permissions.getStringValue(role) +" for user "+username+" [id: "+id+"]";

			logger.warning(message);
	        AuditDataHelper.audit("Delete", "User", message);
		}

		return result;
	}
	
	public static Map<String, Object> getUser( Integer id ) throws Exception
	{
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put( UsersKeys.ID, id );
		
		// Single row matched by id, limited to the USER_FIELDS_LIST columns.
		return ApplianceZoneResource.getResource( UsersKeys.TABLE, filters, USER_FIELDS_LIST );
	}
	
	public static Map<String, Object> getUserByName( String userName ) throws Exception
	{
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put( UsersKeys.USERNAME, userName );
		// The ignoreCase flag is passed to the query as the string "true" or "false". The results
		// are then rechecked here with the same rule, returning the first matching name, or null
		// when none matches.
		Boolean ignoreCase = ( RainmakerLdapService.isLdapEnabled() ) ? true : false;
		filters.put( "ignoreCase", ignoreCase.toString() );
		logger.fine("filters: "+filters);
		List<Map<String, Object>> users = getUsers( filters, false, true );
		
		if( users != null )
		{
			for( Map<String, Object> user : users )
			{
				String name = (String)user.get( UsersKeys.USERNAME );
				if( ( name != null ) && ( ( ignoreCase ) ? name.equalsIgnoreCase( userName ) : name.equals( userName ) ) )
				{
					return user;
				}
			}
		}

		logger.fine("didn't find user for "+userName);
		return null;
	}
	
	public static List<Map<String,Object>> getUsers(Map<String, Object> filters) throws Exception
	{
		return getUsers(filters, false, false );
	}
	
	public static List<Map<String,Object>> getUsers(Map<String, Object> filters, boolean getAll) throws Exception
	{
		return getUsers(filters, getAll, false );
	}
	
	public static List<Map<String,Object>> getUsers(Map<String, Object> filters, boolean getAll, boolean getSystemUsers) throws Exception
	{
		// Copies the filters so the caller's map is not changed. Unless the caller filters on
		// systemuser or asks for system users, only rows with systemuser false are requested.
		Map<String, Object> f = new HashMap<String, Object>(filters);
		if(!f.containsKey(UsersKeys.SYSTEMUSER) && !getSystemUsers ){
			f.put(UsersKeys.SYSTEMUSER, false);
		}
		return ApplianceZoneResource.getResources(UsersKeys.TABLE, f, null, USER_FIELDS_LIST);
	}
	
	/**
	 * Gets all the roles for this user
	 * Caches in memory to avoid duplicate calls
	 * @param id
	 * @return roles
	 * @throws Exception 
	 */
	public static List<Integer> getUserRoles( Integer id ) throws Exception
	{
		// A cache hit returns the cached list itself; a miss queries the table and caches the
		// result. The result is never null.
		List<Integer> roles = ROLES_MAP.get( id );
		if( roles == null )
		{
			roles = getUserRolesInternal( id );
		}
		return roles;
	}

	private static List<Integer> getUserRolesInternal( Integer id ) throws Exception
	{
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put( UserRolesKeys.USER_ID, id );
		// Always rebuilds and stores this user's cache entry, an empty list when the user has no
		// role rows.
		List<Map<String,Object>> roles = ApplianceZoneResource.getResources( UserRolesKeys.TABLE, filters, null, Collections.<String>emptyList() );
		List<Integer> data = new ArrayList<Integer>();
		if( roles != null )
		{
			for( Map<String, Object> role : roles )
			{
				data.add( castAsInteger( role.get( UserRolesKeys.ROLE_ID ) ) );
			}
		}
		
		ROLES_MAP.put( id, data );
		return data;
	}
	
	/**
	 * Gets all the groups for this user
	 * @param id
	 * @return a list of the ids of the groups the user belongs to
	 * @throws Exception 
	 */
	public static List<Integer> getGroupUsers( Integer id ) throws Exception 
	{
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put( "userid", id );
		// Reads the user's membership rows from the GroupsUsers table and returns their group ids,
		// or an empty list when there are none.
		List<Map<String,Object>> groups = ApplianceZoneResource.getResources( "GroupsUsers", filters, null, Collections.<String>emptyList() );
		List<Integer> data = new ArrayList<Integer>();
		if( groups != null )
		{
			for( Map<String, Object> group : groups )
			{
				data.add( castAsInteger( group.get( "groupid" ) ) );
			}
		}
		return data;
	}
	
	private static void _sendNewUserEmail( String username, String password, String destination ) throws IOException
	{
		String lang = _getLanguage();
		String subject = MessageUtils.message( lang, "RM02001" );
		
		List<String> params = new ArrayList<String>();
		params.add( username );
		
		List<String> params1 = new ArrayList<String>();
		params1.add( password );

		List<String> params2 = new ArrayList<String>();
		params2.add( (String)GlobalContext.zget( "/request/serverName" ) );
		
		// Body: a greeting line, then lines with the username, the password and the server name of
		// the current request, separated by blank lines.
		StringBuffer sb = new StringBuffer();
		sb.append( MessageUtils.message( lang, "BR02002" ) ).append( "\n" ).append( "\n" );
		sb.append( MessageUtils.message( lang, "RM02003", params ) ).append( "\n" );
		sb.append( MessageUtils.message( lang, "RM02004", params1 ) ).append( "\n" ).append( "\n" );
		sb.append( MessageUtils.message( lang, "RM02006", params2 ) ).append( "\n" ).append( "\n" );
		
		try
		{
			// An empty address sends nothing. Any failure, including a null address, is logged as
			// a warning and not rethrown, so user creation still completes.
			if(!destination.equals(""))
				SMTPSender.sendEmail( destination, subject, sb.toString() );
		}
		catch( Throwable e )
		{
			List<String> parameters = new ArrayList<String>();
			parameters.add( destination );
			logger.warning( MessageUtils.message( lang, "RM02005", parameters ) );
		}
	}
	
	public static boolean updateUser( Map<String, Object> user ) throws Exception
	{
		// Only name, email, status and message are written; other keys in the map, such as
		// username, are not updated.
		List<String> fields = new ArrayList<String>();
		fields.add( UsersKeys.NAME );
		fields.add( UsersKeys.EMAIL );
		fields.add( UsersKeys.STATUS );
		fields.add( UsersKeys.MESSAGE );
		boolean result = ApplianceZoneResource.updateResource( UsersKeys.TABLE, user, fields );
		if ( result ){
			Map<String, Object> data = new HashMap<String, Object>();
			data.put( "user", user );
			EVENT_BINDINGS.fire( "user-updated", data, false );		
		}
		// Updates carrying message RM02011, which UserActivityHandler sets at the end of every
		// request, are not audited. All other updates are audited even when the update returned
		// false.
		if(!"RM02011".equals(user.get(UsersKeys.MESSAGE))){
	        Map<String, Object> userMap = getUser( castAsInteger( user.get( UsersKeys.ID ) ) );
			if ( userMap!= null )
			{
				AuditDataHelper.transCodeToMessage(userMap, FIELDS_TO_TRANS);
		        AuditDataHelper.audit("Update", "User", "User " +userMap.get("name") + " [id: "+userMap.get("id")+"] is updated.", userMap );
			}
			else
			{
				logger.warning("getUser returned null for user ID "+user.get( UsersKeys.ID ));
				AuditDataHelper.audit("Update", "User", "User UNKNOWN [id: "+user.get( UsersKeys.ID )+"] is updated.", userMap );
			}
		}        
		return result;
	}
	
	static String _getLanguage()
	{
		// Prefers the request user's language, falling back to the JVM default locale.
		String lang = (String)GlobalContext.zget( "/user/lang" );
		if( lang == null )
		{
			lang = MessageUtils.getLanguageFromLocale( Locale.getDefault() );
		}
		return lang;
	}

	/**
	 * Null stays null, and a Number is narrowed with intValue: Long 7 gives 7 and Double 3.9 gives
	 * 3. Anything else is parsed from its string, so "42" gives 42 and "abc" throws
	 * NumberFormatException.
	 */
	public static Integer castAsInteger( Object id )
	{
		if( id == null )
		{
			return null;
		}
		else if( id instanceof Number )
		{
			return ((Number)id).intValue();
		}
		else
		{
			return Integer.valueOf( id.toString() );
		}
	}
	
	static
	{
		// Set in this later static block; the refresh task started earlier still sees it, because
		// its calls wait for class initialization to complete.
		USER_FIELDS_LIST = new ArrayList<String>();
		USER_FIELDS_LIST.add( UsersKeys.ID );
		USER_FIELDS_LIST.add( UsersKeys.USERNAME );
		USER_FIELDS_LIST.add( UsersKeys.NAME );
		USER_FIELDS_LIST.add( UsersKeys.EMAIL );
		USER_FIELDS_LIST.add( UsersKeys.STATUS );
		USER_FIELDS_LIST.add( UsersKeys.MESSAGE );
		
		FIELDS_TO_TRANS = new ArrayList<String>();
		FIELDS_TO_TRANS.add(UsersKeys.STATUS);
		FIELDS_TO_TRANS.add(UsersKeys.MESSAGE);
	}

}
