/*
 * Tracks a user's login token through GlobalContext paths and shares it with other collective
 * members through the appliance zone. onAttachToken gives the user named in /event/username a
 * fresh session ID, keeps only the matching session cookie in the outgoing list, and records the
 * user and a timestamp under /appliance/zsessions and /appliance/zsessionEnd. onValidateToken,
 * when the user zone has no username, looks the incoming session ID up in those shared entries and
 * accepts it unless its timestamp is missing or older than the idle timeout. onInvalidateToken
 * removes the user name and shared entries and expires the CSRF cookie. A static queue, shared by
 * all instances, bounds the shared sessions by evicting the oldest.
 */
package com.ibm.ws.xsa.security;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.support.SessionIdCreator;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

public class SessionTokenService  {

	private static final String CLASS_NAME = SessionTokenService.class.getCanonicalName();

	
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.resource.messages");

	// queue of session ids shared through /appliance/zsessions
	private static ConcurrentLinkedQueue<String> clqSessions = new ConcurrentLinkedQueue<String>();

	/**
	 * Both values are read from configuration when each instance is built; idleTimeout is compared
	 * with an idle time in seconds.
	 */
	private final String cookieName = (String) GlobalContext.zget("/config/userZone/cookieName");
	private Long idleTimeout = ((Number) GlobalContext.zget("/config/userZone/idleTimeout")).longValue();

	private static int MAXSESSIONSTOSHARE;

	protected SessionIdCreator idCreator = new SessionIdCreator();
	
	//Initialize the sessions data structure from global context
	static { 
		// Seeds the queue with the entries already in the shared zone so the bound also covers
		// sessions written earlier; any failure is only logged and the queue starts empty.
		if (isApplianceZoneAvailable()) {
			try {
				List<String> sessions = (List<String>) GlobalContext.zlist("/appliance/zsessions");
				if ((sessions != null) && (sessions.size() > 0)) {
					for (String sessionkey : sessions) {
						clqSessions.add(sessionkey);
					}
				}
			} catch (Exception ex) {
				logger.logp(Level.INFO, CLASS_NAME, "init", "Failed to load old zsessions");
			}
		} else {
			logger.logp(Level.INFO, CLASS_NAME, "init", "could not load old zessions");
		}
		MAXSESSIONSTOSHARE = 100;
	}
	 
	public final void onValidateToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onValidateToken");
		}

		// A username already in the user zone means a local token exists, so the shared lookup
		// runs only when it is null.
		String username = (String) GlobalContext.zget("/user/tokenusername");
		if (isApplianceZoneAvailable()) {
			try {
				if (username == null) {
					String cookieSession = (String) GlobalContext.zget("/user/zsessionid");
					if (cookieSession != null) {
						username = (String) GlobalContext.zget("/appliance/zsessions/" + cookieSession);
						if (username != null) {
							// The timestamp is the attach time written by onAttachToken; without
							// it the shared entry is treated as invalid and removed.
							Long sessionEndTime = (Long) GlobalContext.zget("/appliance/zsessionEnd/" + cookieSession);
							if (sessionEndTime == null) {
								username = null;
								GlobalContext.zdelete("/appliance/zsessions/" + cookieSession);
							} else {
								// Example: an entry written 2000 seconds ago with idleTimeout 1800
								// gives idleTime 2000 > 1800, so both entries are deleted and the
								// token is refused; the timestamp is not refreshed here, so the
								// limit counts from the attach time.
								long idleTime = (System.currentTimeMillis() - sessionEndTime) / 1000;
								if (idleTime > idleTimeout) {
									GlobalContext.zdelete("/appliance/zsessions/" + cookieSession);
									GlobalContext.zdelete("/appliance/zsessionEnd/" + cookieSession);
									username = null;
									if (logger.isLoggable(Level.FINE)) {
										logger.logp(Level.FINE, CLASS_NAME,
												"onValidateToken",
												"token from other collective timeed out");
									}
								}
							}
						}
						if ((username != null) && logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME,
									"onValidateToken",
									"honoring token from other collective member");
						}
					}
					if (username != null) {
						// Storing the name in the user zone lets later requests skip the shared
						// lookup.
						GlobalContext.zput("/user/tokenusername", username);
					}
				}
			} catch (Exception ex) {
				// Failures reading the shared zone are logged at FINE and the method goes on with
				// the username it holds at that point.
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "onValidateToken",
							"Could not read appliance zone of global context.");
				}
			}
		}

		// set username on the event
		if (username != null) {
			GlobalContext.zput("/event/username", username);
		}
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "username =[" + username + "]");
			logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "sessionid set =[" +
					(GlobalContext.zget("/user/zsessionid") != null) + "]");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onValidateToken");
		}
	}

	public final void onAttachToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onAttachToken");
		}

		String uname = (String) GlobalContext.zget("/event/username");
		if (uname != null) {
		    // Each attach switches the user to a new session ID rather than reusing the incoming
		    // one.
		    String sessionID = idCreator.getSessionID();
			
			// The session map is read before the switch and written back after it, so its contents
			// carry over to the new session ID.
			Map<String, Object> session = (Map<String, Object>) GlobalContext.zget("/user/session");
			
			GlobalContext.zpost("/user#setsession", sessionID);
			GlobalContext.zput("/user/session", session);
			
			String scheme = (String) GlobalContext.zget("/request/scheme");
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "scheme is " + scheme);
			}

			boolean sslConn = false;
			// Upper-casing makes the check case-insensitive, so "https" and "HTTPS" both count as
			// SSL.
			if (scheme != null && scheme.toUpperCase().equals("HTTPS")) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "ssl connection");
				}
				sslConn = true;
			}

			List<Cookie> outCookieList = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
			// Removal goes through the iterator so the list can shrink while it is walked; the
			// list is expected to be non-null here.
			Iterator<Cookie> outlist = outCookieList.iterator();

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "outlist size is " + outCookieList.size());
			}

			// Keep only the session cookie carrying the current session ID; remove any other one.
			while (outlist.hasNext()) {
				Cookie curCookie = outlist.next();
				if (curCookie.getName().equals(cookieName)) {
					if (!curCookie.getValue().equals(sessionID)) {
						outlist.remove();
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "removing extra cookie");
						}
					} else if (sslConn) {
						if (logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "setting cookie to secure");
						}
						// Secure and HttpOnly are set only on HTTPS; over HTTP the kept cookie is
						// left as it is.
						curCookie.setSecure(true);
						curCookie.setHttpOnly(true);
					}
				}
			}
 
			GlobalContext.zput("/user/tokenusername", uname);

			// Read after the session switch, so the shared entries are keyed by the ID the user
			// zone now holds.
			String zsession = (String) GlobalContext.zget("/user/zsessionid");
			if (isApplianceZoneAvailable()) {
				try {
					GlobalContext.zput("/appliance/zsessions/" + zsession, uname);
					GlobalContext.zput("/appliance/zsessionEnd/" + zsession, new Long(System.currentTimeMillis()));
					// Eviction is first-in, first-out: with 100 IDs queued, adding a 101st removes
					// the earliest one and deletes both of its shared entries.
					clqSessions.add(zsession);
					// drop the oldest shared sessions
					while (clqSessions.size() > MAXSESSIONSTOSHARE) {
						String item = clqSessions.remove();
						if (item != null) {
							GlobalContext.zdelete("/appliance/zsessions/" + item);
							GlobalContext.zdelete("/appliance/zsessionEnd/" + item);
							if (logger.isLoggable(Level.FINE)) {
								logger.logp(Level.FINE, CLASS_NAME, "onAttachToken",
										"deleting old session token from global context");
							}
						}
					}
				} catch (Exception ex) {
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "onAttachToken",
								"could not write to appliance zone of global context");
					}
				}
			}

			// Posted last so the user zone is saved with the new session and token name.
			GlobalContext.zpost("/user#save", true);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "attached token=[" + uname + "]");
			logger.logp(Level.FINE, CLASS_NAME, "onAttachToken", "sessionid set =[" +
					(GlobalContext.zget("/user/zsessionid") != null) + "]");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onAttachToken");
		}
	}

	public final void onInvalidateToken() {
		// The token is invalidated first, then the CSRF cookie is expired.
		_invalidateToken();
        removeCSRFCookie();
    }
	
    private void removeCSRFCookie() {
        String csrfCookieName="pzerocsrfprotectsec";
    	// Only when the request carried the CSRF cookie is a replacement with max age 0 and path
    	// "/" sent, which tells the browser to delete it.
    	if ((List) GlobalContext.zget("/request/cookies/in#" + csrfCookieName) != null) { 
	    	Cookie ck = new Cookie(csrfCookieName, "invalided");
			ck.setPath("/");
	    	ck.setMaxAge(0); // 0 is to remove the cookie
	    	GlobalContext.zpost("/request/cookies/out", ck);
        }
	}

    private final void _invalidateToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onInvalidateToken");
		}
		if (logger.isLoggable(Level.FINE)) {
			String uname = (String) GlobalContext.zget("/user/tokenusername");
			logger.logp(Level.FINE, CLASS_NAME, "invalidateToken", "invalidated token=[" + uname + "]");
			logger.logp(Level.FINE, CLASS_NAME, "invalidateToken", "sessionid set =[" +
					(GlobalContext.zget("/user/zsessionid") != null) + "]");
		}
		GlobalContext.zdelete("/user/tokenusername");

		if (isApplianceZoneAvailable()) {
			try {
				// Read before /user#invalidate is posted further down.
				String zsession = (String) GlobalContext.zget("/user/zsessionid");
				if (zsession != null) {
					GlobalContext.zdelete("/appliance/zsessions/" + zsession);
					GlobalContext.zdelete("/appliance/zsessionEnd/" + zsession);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "onInvalidateToken", "removed old cookie from appliance zone");
					}
				}
			} catch (Exception ex) {
				// Logged as a warning because a shared entry left behind could still be honored by
				// onValidateToken until it times out or is evicted.
				logger.logp(Level.WARNING, CLASS_NAME, "onInvalidateToken",
						"Could not remove cookie for global context. This is a security vulnerabilty because the token could be reused.");
			}
		}

		GlobalContext.zpost("/user#invalidate", true);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onInvalidateToken");
		}
	}

	/**
	 * The marker key holds the time the zone was flagged unavailable; within 15 minutes (900000
	 * ms) this returns false, after that the key is deleted and true is returned. Example: a
	 * marker set 20 minutes ago gives 1200000 > 900000, so callers try the zone again.
	 */
	private static boolean isApplianceZoneAvailable() {
		String method="isApplianceZoneAvailable";
		Boolean available = true;
		
		String key = "/tmp/xsa/applianceZone/unavailable";
		if(GlobalContext.zcontains(key)) {
			Long timestamp = (Long) GlobalContext.zget(key);
			Long now = new Date().getTime();
			
			if(now - timestamp > 15 * 60 * 1000 ) { // 15 minutes
				if(logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, method, "The appliance zone is not available, but has timed out to remove the key");
				}
				GlobalContext.zdelete(key);
			} else {
				available = false;
			}
		}
		
		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "The appliance zone availability is {0}", new Object[]{available});
		}
		return available;
	}

}
