/*
 * Authenticates a username and password and returns the user's principals, or an empty set on
 * failure, auditing every outcome. login wraps _login, which first refuses requests from blocked
 * hosts (XS and XSA apps only), then accepts credentials already held in AuthenticatedUserCache,
 * then sends the appliance admin name to a Groovy script, LDAP users to LdapUserCache and everyone
 * else to a salted hash check against the users store. Each path returns a LoginResults value, and
 * login's finally block turns it into an audit entry, a host strike and an optional failure
 * e-mail. Static initialization reads the failed-login flags once and configures HostBlocker,
 * white-listing the collective's own addresses.
 */
package com.ibm.websphere.rainmaker.users;

import com.ibm.bedrock.BedrockUtils;
import com.ibm.websphere.rainmaker.auditing.AuditLogger;
import com.ibm.websphere.rainmaker.auditing.AuditResult;
import com.ibm.websphere.rainmaker.core.SMTPMessageForFailedLoginService;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.users.LdapUserCache;
import com.ibm.websphere.users.Users;
import com.ibm.ws.xsa.datastores.ApplianceZoneResource;
import com.ibm.ws.objectgrid.security.block.HostBlocker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import rainmaker.setup.SetupTasks;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.groovy.bindings.AuthenticationBindings;
import zero.wxs.og.WXSConfig;

/**
 * Implement LDAP, Zaas and local login with user service
 *
 */
public class RainmakerUserService extends AuthenticationBindings implements UserService {
	private static final String _DB_KEY = (String) GlobalContext.zget("/config/db/key");
	/**
	 * Shared immutable empty set returned for every unknown user and failed login, so callers must
	 * not add to it.
	 */
	private static final Set<Principal> _EMPTY_SET = Collections.emptySet();

	private static final String CLASS_NAME = RainmakerUserService.class.getName();
		
	private static Logger _logger = Logger.getLogger(CLASS_NAME);
	private AuditLogger _auditLogger = AuditLogger.getAuditLogger("");
	private static final String APPLIANCE_CONF_PATH = "/config/dependencies/ibm:rainmaker.appliance";
	private static final String AUTH_SCRIPT_PATH = "/app/scripts/groovy/rainmaker/appliance/Password.groovy";
	/**
	 * Set in the constructor from a message lookup; login compares usernames against it with
	 * equals, so while it is null no username takes the appliance admin path.
	 */
	protected String adminUsername = null;
	private File authScript = null;
	/**
	 * Defaults to true and keeps that value if SetupTasks.onAppliance throws in the constructor.
	 */
	private boolean onAppliance = true;
	/**
	 * Both flags keep their defaults unless the collective properties hold exactly "true" or
	 * "false", ignoring case and surrounding spaces; any other text leaves the default in place.
	 */
	private static boolean isSmtpMessageForFailedLogins = false;
	private static boolean isDelayOnFailedLogin = true;
	private final static String APPLICATION;
	private final static boolean IS_XSA_APP;
	private final static boolean IS_XS_APP;

	static {
		// Read the failed-login settings from the collective (WXS) properties
		APPLICATION = (String) GlobalContext.zget("/config/name");
		// The two substrings differ, so a name containing "xsa.app" sets only IS_XSA_APP; together
		// the flags decide whether host blocking and strike counting apply during login.
		IS_XSA_APP = APPLICATION.contains("xsa.app");
		IS_XS_APP = APPLICATION.contains("xs.app");

		// props may be null; the flag parsing is then skipped, but HostBlocker.configure below
		// still receives the null value.
		Properties props = WXSConfig.getCollectiveProperties();
		if (props != null) {
			String smtpMessageForFailedLogins = props.getProperty("smtpMessageForFailedLogins");
			String smtpMessageFailedLoginDelay = props.getProperty("delayOnFailedLogin");

			if (smtpMessageForFailedLogins != null) {
				if (smtpMessageForFailedLogins.trim().equalsIgnoreCase("true")) {
					isSmtpMessageForFailedLogins = true;
				} else if (smtpMessageForFailedLogins.trim().equalsIgnoreCase("false")) {
					isSmtpMessageForFailedLogins = false;
				}
			}

			if (smtpMessageFailedLoginDelay != null) {
				if (smtpMessageFailedLoginDelay.trim().equalsIgnoreCase("true")) {
					isDelayOnFailedLogin = true;
				} else if (smtpMessageFailedLoginDelay.trim().equalsIgnoreCase("false")) {
					isDelayOnFailedLogin = false;
				}
			}

			if (_logger.isLoggable(Level.FINER)) {
				_logger.log(Level.FINER, "RainmakerUserService isSmtpMessageForFailedLogins value set to: " +  isSmtpMessageForFailedLogins);
				_logger.log(Level.FINER, "RainmakerUserService isDelayOnFailedLogin value set to: " +  isDelayOnFailedLogin);
			}
		}

		// Now initialize the host blocking service
		try {
			// Everything here is guarded by a catch of Throwable so a host-blocking failure is
			// logged instead of stopping the class from loading; if configure or listener
			// registration throws, the white list is never built.
			HostBlocker.configure(props);
			if (!IS_XS_APP) {
				// XS apps get host blocking without the blocked-host listener.
				HostBlocker.setHostBlockedListener(new HostBlockedListenerImpl());
			}
			addCollectiveToWhitelist();
		} catch (Throwable t) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "<cinit>", "Error initializing host blocking service.", t);
		}

	}

	public RainmakerUserService() {
		// The script path is the appliance dependency's configured root plus a fixed relative
		// path; the file is only used when the admin username logs in on an appliance.
		authScript = new File(GlobalContext.zget(APPLIANCE_CONF_PATH) + AUTH_SCRIPT_PATH);

		try {
			// onAppliance is assigned first, so if the message lookup throws, onAppliance holds
			// its new value while adminUsername stays null.
			onAppliance = SetupTasks.onAppliance();
			adminUsername = MessageUtils.message("en", "RM02009");
		} catch (FileNotFoundException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Always returns a new mutable set holding one principal for the name. Every caller in this
	 * class uses the one-argument form, so the user_login event fires on each successful login and
	 * also on each successful getUser lookup.
	 */
	protected Set<Principal> getPrincipals(String u, boolean fireEvent) throws UserServiceException {
		Set<Principal> s = new HashSet<Principal>();
		s.add(new PrincipalImpl(u));

		if (fireEvent)
			fireUserLoginEvent(u);

		return s;
	}

	protected Set<Principal> getPrincipals(String u) throws UserServiceException {
		return getPrincipals(u, true);
	}

	public Set<Principal> getUser(String user) throws UserServiceException {
		Map<String, Object> u = getUserByName(user);
		
		if(u == null)
			return _EMPTY_SET;
	
		return getPrincipals(user);
	}
	
	protected Map<String, Object> getUserByName(String user) {
		// Read from the store Users.createUser writes (table "users"), with the password fields.
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("username", user);
		// Matching ignores case only while LDAP is enabled, so an LDAP user found under a
		// different spelling still resolves to the stored record.
		filters.put("ignoreCase", String.valueOf(RainmakerLdapService.isLdapEnabled()));
		filters.put("exactMatch", "true");
		// A null result means no matching user; every caller in this class treats null as an
		// unknown user.
		return ApplianceZoneResource.getResource("users", filters, null);

	}

	/**
	 * Immutable outcome of one login attempt, read only by login: empty principals mean failure,
	 * auditResult and auditMessage feed the audit record, resultOfError suppresses the failure
	 * e-mail, and a non-null remoteHost receives a host strike.
	 */
	private static class LoginResults {
		private final Set<Principal> principals;
		private final String auditResult;
		private final String auditMessage;
		private final boolean resultOfError;
		private final String remoteHost;

		LoginResults(Set<Principal> principals, String auditResult, String auditMessage, boolean resultOfError, String remoteHost) {
			// remoteHost is left out of the null check because success, host-blocked and non-XS
			// results all carry a null host.
			if (principals == null || auditResult == null || auditMessage == null) {
				throw new IllegalArgumentException("All arguments to the LoginResults constructor must be non-null");
			}
			this.principals = principals;
			this.auditResult = auditResult;
			this.auditMessage = auditMessage;
			this.resultOfError = resultOfError;
			this.remoteHost = remoteHost;
		}

		static LoginResults hostBlockedFailure(String username) {
			// The host is passed as null so a request that was already refused does not collect
			// another strike.
			return new LoginResults(_EMPTY_SET, AuditResult.HOST_BLOCKED, "User "+username+" was denied access because the user's host or proxy has been blocked.", false, null);
		}

		/**
		 * isError is true when an exception, not bad credentials, caused the failure.
		 */
		static LoginResults genericFailure(String username, boolean isError, String remoteHost) {
			return new LoginResults(_EMPTY_SET, AuditResult.FAILED, "User "+username+" failed to log in.", isError, remoteHost);
		}

		static LoginResults noSuchUserFailure(String username, String remoteHost) {
			return new LoginResults(_EMPTY_SET, AuditResult.FAILED, "User "+username+" does not exist.", false, remoteHost);
		}

		static LoginResults success(Set<Principal> principals, String username) {
			return new LoginResults(principals, AuditResult.SUCCESS, "User "+username+" has logged in.", false, null);
		}

		static LoginResults wrongPasswordFailure(String username, String remoteHost) {
			return new LoginResults(_EMPTY_SET, AuditResult.PASSWORD_INVALID, "Wrong password for user "+username+".", false, remoteHost);
		}
	}

	/**
	 * Attempt to login against OS admin user on the appliance, Zaas database user or LDAP user.
	 */
	public Set<Principal> login(String username, String password) throws UserServiceException {
	    // Auditing runs in finally, but only when _login returned; if it throws, loginResults
	    // stays null, nothing is audited and the exception propagates.
	    LoginResults loginResults = null;
	    try {
		loginResults = _login(username, password);
	    } finally {
	        if (loginResults != null) {
		        if (!loginResults.principals.isEmpty()) {
		            audit(loginResults.auditMessage, loginResults.auditResult);
		        } else {
		            // The returned map holds the result code, and its string form becomes the body
		            // of the admin e-mail.
		            Map<String, String> auditMap = audit(loginResults.auditMessage, loginResults.auditResult);
		            if ((IS_XSA_APP || IS_XS_APP) && loginResults.remoteHost != null) {
		                HostBlocker.addStrike(loginResults.remoteHost);
		            }
		            // Failures caused by exceptions never trigger the e-mail, even when e-mail is
		            // enabled.
		            if (!loginResults.resultOfError && isSmtpMessageForFailedLogins) {
				              SMTPMessageForFailedLoginService.emailToAdminUser(username, auditMap.toString());
	            }
				}
		  }
	}
	return loginResults.principals;
    }

    private LoginResults _login(String username, String password) throws UserServiceException {
	String remoteHost = null;

	// First, check if the host from which the request emanates is currently blocked.
	if (IS_XSA_APP || IS_XS_APP) {
	    // Resolved once and passed down so every failure result records the same host.
	    remoteHost = getOriginatingHost();
	    if (HostBlocker.isHostBlocked(remoteHost)) {
	        return LoginResults.hostBlockedFailure(username);
	    }
	}

	// If user is cached as authenticated, return immediately. Otherwise attempt full authentication.
	if (AuthenticatedUserCache.isAuthenticated(username, password)) {
	    return LoginResults.success(getPrincipals(username), username);
	}

	try {
	    // If we're on the appliance and 'username' is the appliance admin user, attempt OS authentication via Password.groovy
	    if (username.equals(adminUsername) && onAppliance) {
		// A null script result fails on unboxing and, like any script exception, is caught below
		// and reported as an error failure.
		boolean isAuthenticated = (Boolean) GroovySupport.invokeMethod(authScript, "applianceLogin", null, new Object[] {username, password});
		if (isAuthenticated) {
		    AuthenticatedUserCache.cache(username, password);
		    return LoginResults.success(getPrincipals(username), username);
		}

		// Wait 5 seconds before sending the response for a failed login
		if (isDelayOnFailedLogin) {
		    try {
		  		// Fixed 5000 ms pause on this failure path; an interruption is swallowed and the
		  		// failure is still returned.
		  		Thread.sleep(5000);
		    } catch (Exception ignore) {}
		}
		return LoginResults.genericFailure(username, false, remoteHost);
	    }
	} catch (Exception e) {
	    _logger.log(Level.SEVERE, e.getMessage(), e);
	    // Marked as an error, so login sends no failure e-mail for it, though the host still
	    // receives a strike.
	    return LoginResults.genericFailure(username, true, remoteHost);
	}

	/*
	 * LDAP login is used only if LDAP is enabled and the user is NOT
	 * a Zaas-hosted grid user (a name starting with the grid user prefix).
	 */
	String gridUserPrefix = (String) GlobalContext.zget("/config/xsa/gridUserPrefix");
	// Example: with a prefix of "grid_", the name "grid_abc" always uses the database while
	// "alice" follows the LDAP setting; without a configured prefix every name follows the LDAP
	// setting.
	boolean isLdapEnabled = (gridUserPrefix != null && username.startsWith(gridUserPrefix)) ? false : RainmakerLdapService.isLdapEnabled();

	// Otherwise, try to authenticate username/password against Rainmaker database (or LDAP if it is enabled)
	LoginResults loginResults = null;
	if (isLdapEnabled) {
		loginResults = loginWithLDAP(username, password, remoteHost);
	} else {
	    loginResults = loginWithDatabase(username, password, remoteHost);
	}
	
	// If login was successful, cache the authenticated user
	if (loginResults != null && !loginResults.principals.isEmpty()) {
		AuthenticatedUserCache.cache(username, password);
	}
	return loginResults;
    }

	/**
	 * Login and return the Set of user Principals.
	 */
	private LoginResults loginWithDatabase(String username, String password, String remoteHost) throws UserServiceException {
		Map<String, Object> u = getUserByName(username);
		// An unknown name gets the same pause as a wrong password, so response time alone does not
		// show whether the name exists.
		if (u == null) {
			// Wait 5 seconds before sending the response for a failed login
			if (isDelayOnFailedLogin) {
				try {
				  Thread.sleep(5000);
				} catch(Exception ignore) {};
			}
			return LoginResults.noSuchUserFailure(username, remoteHost);
		}

		return _loginWithDatabase(u, password, remoteHost);
	}

	private LoginResults _loginWithDatabase(Map<String, Object> user, String password, String remoteHost) throws UserServiceException {
		// Principal and audit names come from the stored record, so under case-insensitive lookup
		// they carry the stored spelling rather than the typed one.
		String username = (String) user.get("username");
		String hash = (String) user.get("passwordhash");
		String salt = (String) user.get("salt");

		Object p = null;
		try {
			// The supplied password is hashed with the stored salt and compared by equals with the
			// stored hash; a hashing failure becomes a UserServiceException that login lets
			// propagate without an audit entry.
			p = hashPassword(password, salt);
		} catch (Throwable t) {
			throw new UserServiceException(t);
		}

		if (p.equals(hash)) 
			return LoginResults.success(getPrincipals(username), username);

		// Wait 5 seconds before sending the response for a failed login
		if (isDelayOnFailedLogin) {
			try {
				Thread.sleep(5000);
			} catch (Exception ignore) {
			}
		}

		return LoginResults.wrongPasswordFailure(username, remoteHost);
	}

	/**
	 * If the user exists in the users table and is the superuser (id 1), perform database login and return the Set of Principals.
	 * Otherwise, perform LDAP login.
	 */
	private LoginResults loginWithLDAP(String username, String password, String remoteHost) throws UserServiceException {
		String auditMsg = null;
		Map<String, Object> u = getUserByName(username);
		if (u != null) {
			// The stored id is unboxed; id 1 bypasses LDAP and must match its stored password
			// hash.
			int userId = (Integer) u.get("id");
			if (userId == 1) {
				return _loginWithDatabase(u, password, remoteHost);
			}
		}

		try {
			// A non-empty set means LDAP accepted the credentials; an empty set falls through to
			// the delayed no-such-user result.
			Set<Principal> ret = LdapUserCache.login(username, password);

			_logger.fine("RainmakerUserService loginWithLDAP finds " + ret);

			if (ret.size() > 0) {
				if (u == null) {
					// User successfully logged in with LDAP, but doesn't exist.  Create a new User.
					Map<String, Object> userMap = new HashMap<String, Object>();
					userMap.put("name", username);
					userMap.put("username", username);
					userMap.put("email", "");

					// The next line reads "id" back from userMap, so the role deletion depends on
					// createUser storing the new id in the map it was given.
					Users.createUser(userMap);

					//delete 'user' role since this is ldap user
					Users.deleteUserRole((Integer) userMap.get("id"), 3);

					_logger.fine("RainmakerUserService loginWithLDAP created LDAP user " + username);
				}

				auditMsg = "User " + username + " has logged in.";
				audit(auditMsg, AuditResult.SUCCESS);

				return LoginResults.success(getPrincipals(username), username);
			}
		} catch (Exception e) //Login failed
		{
			// Any exception, including one from creating the local user, is logged and returned as
			// an error failure, so no failure e-mail is sent.
			_logger.severe(e.getMessage());
			return LoginResults.genericFailure(username, true, remoteHost);
		}


		// Wait 5 seconds before sending the response for a failed login
		if (isDelayOnFailedLogin) {
			try {
				Thread.sleep(5000);
			} catch (Exception ignore) {
			}
		}

		// An LDAP rejection is reported as a nonexistent user even when the name exists in the
		// local store.
		return LoginResults.noSuchUserFailure(username, remoteHost);
	}
	
	/**
	 * Event failures are logged and swallowed, so they never turn a successful login into a
	 * failure.
	 */
	private void fireUserLoginEvent(String user) {
		try {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("username", user);
			EventEngine.fire("user_login", event);
			
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * The map is returned so login can reuse it as the failure e-mail body.
	 */
	private Map<String, String> audit(String message, String result) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("result", result);
		_auditLogger.audit("Login", "Session", message, m);
		return m;
	}

  /**
   * Returns the request's remote address if it is not white listed. Otherwise returns the last address in the
   * "X-Forwarded-For" header that is not white listed, or null if there is none.
   */
  public static String getOriginatingHost()
  {
    // A direct peer that is not white-listed is taken as the client, and the forwarded header is
    // never read for it.
    String remoteAddr = (String) GlobalContext.zget("/request/remoteAddress");
    if (!HostBlocker.isHostWhitelisted(remoteAddr))
    {
      return remoteAddr;
    }
    // A white listed address is never reported as the originating host
    remoteAddr = null;

    String forwardedFor = null;
    List<String> inbound = GlobalContext.zlist("/request/headers/in", false);
    if (inbound != null)
    {
      // Header names are compared without regard to case, and only the first matching header is
      // read.
      for (String key : inbound)
      {
        if ("X-Forwarded-For".equalsIgnoreCase(key))
        {
          forwardedFor = (String) GlobalContext.zget("/request/headers/in/" + key);
          break;
        }
      }
    }

    if(forwardedFor != null)
    {
      String[] addrs = forwardedFor.split(",");
      for (int i=addrs.length-1; i>=0; i--)
      {
        String addr = addrs[i].trim();
        if (!addr.isEmpty())
        {
          if (!HostBlocker.isHostWhitelisted(addr))
          {
            return addr;
          }
        }
      }
    }
    // Always null here, because the white-listed peer was cleared above; _login passes this null
    // to HostBlocker and into failure results, where login skips the strike.
    return remoteAddr;
  }

  /**
   * Add the IP address of each ethernet and aggregate interface of each node in the collective to the host blocking service white list.
   */
  @SuppressWarnings("unchecked")
  private static void addCollectiveToWhitelist() {
  		// Each listed entry is a context path, used below as the prefix for the node's status and
  		// as the key for its recorded addresses.
  		List<String> appliances = GlobalContext.zlist("/appliance/appliances", true);
  		if(appliances != null) {
	      for (String appliance : appliances) {
	        Map<String, Object> status = (Map<String, Object>) GlobalContext.zget(appliance + "/appliance-status");
	        if (status == null) {
	          if (_logger.isLoggable(Level.WARNING)) {
	            _logger.log(Level.FINER, "Unable to find 'appliance-status' key for " + appliance);
	          }
	          continue;
	        }
	        Map<String, Object> networks = (Map<String, Object>) status.get("NETWORK");
	      
	        // Bedrock nodes take addresses from the COMM_STATUS entries of each interface; other
	        // nodes take them from the "ips" list stored at the appliance path.
	        if(BedrockUtils.isBedrock()) {
		        // Without a NETWORK map the whole node is skipped, aggregate interfaces included.
		        if (networks == null || networks.isEmpty()) {
			        if (_logger.isLoggable(Level.WARNING)) {
			          _logger.log(Level.WARNING, "Unable to find any networks for " + appliance);
			        }
			        continue;
		        }
		        List<Map<String, Object>> ethernetInterfaces = (List<Map<String, Object>>) networks.get("ETHERNET");
		        // Missing ethernet interfaces are only logged; aggregate interfaces for the same
		        // node are still processed.
		        if (ethernetInterfaces == null || ethernetInterfaces.isEmpty()) {
			        if (_logger.isLoggable(Level.WARNING)) {
			          _logger.log(Level.WARNING, "Unable to find any ethernet interfaces for " + appliance);
			        }
		        } else {
		        for (Map<String, Object> eth : ethernetInterfaces) {
			        List<Map<String, Object>> commStatus = (List<Map<String, Object>>) eth.get("COMM_STATUS");
			        if (commStatus == null || commStatus.isEmpty()) {
			          if (_logger.isLoggable(Level.WARNING)) {
			            _logger.log(Level.WARNING, "Unable to find 'COMM_STATUS' on " + eth.get("NAME") + " for " + appliance);
			          }
			          continue;
			        }
			        for (Map<String, Object> entry : commStatus) {
			          String ip = (String) entry.get("addr");
			          if (ip != null) {
				          HostBlocker.addToWhitelist(ip);
				          if (_logger.isLoggable(Level.INFO)) {
				            _logger.log(Level.INFO, "Added IP address " + ip + " for ethernet interface to host blocking service white list.");
				          }
			          }
			        }
		        }
		        }
		
		        // Add all the aggregate devices's IP address to the white list
		        List<Map<String, Object>> aggregateInterfaces = (List<Map<String, Object>>) networks.get("AGGREGATE");
		        // A missing AGGREGATE list is skipped silently, unlike missing ethernet
		        // interfaces, which are logged.
		        if (aggregateInterfaces != null) {
			        for (Map<String, Object> aggregate : aggregateInterfaces) {
					  List<Map<String, Object>> commStatus = (List<Map<String, Object>>) aggregate.get("COMM_STATUS");
					  if (commStatus == null || commStatus.isEmpty()) {
					    if (_logger.isLoggable(Level.WARNING)) {
					      _logger.log(Level.WARNING, "Unable to find 'COMM_STATUS' on " + aggregate.get("NAME") + " for "
					          + appliance);
					    }
					    continue;
					  }
					  for (Map<String, Object> entry : commStatus) {
					    String ip = (String) entry.get("addr");
					    if (ip != null) {
					      HostBlocker.addToWhitelist(ip);
					      if (_logger.isLoggable(Level.INFO)) {
					        _logger.log(Level.INFO, "Added IP address " + ip + " for aggregate interface to host blocking service white list.");
					      }
					    }
					  }
			        }
			     }
		        } else{ 
		          // Not on Bedrock: white list the IPs recorded for the appliance
				  Map<String,Object> map = (Map<String,Object>)GlobalContext.zget(appliance);
				  if(map != null) {
				  		List<String> ips = (List<String>)map.get("ips");
				  		for(String ip : ips) {
				  			HostBlocker.addToWhitelist(ip);
				            if (_logger.isLoggable(Level.INFO)) {
				              _logger.log(Level.INFO, "Added IP address " + ip + " for non-bedrock white list.");
				            }
				  		}
				 }
			}
		}
  }
}
}
