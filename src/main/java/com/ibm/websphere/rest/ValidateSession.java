/*
 * Runs at the start of a request to bring a logged-in session up to date after its account
 * changed. The shared list at /storage/rainmaker/sessions/invalid holds user IDs whose sessions
 * need revalidating. A listed ID is removed and the list written back first, so each listing
 * triggers one revalidation. If the user no longer exists, the session is logged out and the
 * request redirected to "/"; otherwise the permission IDs in /user/session are reloaded.
 */
package com.ibm.websphere.rest;

import com.ibm.websphere.users.PermissionUtils;
import com.ibm.websphere.users.Users;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static zero.core.context.GlobalContext.zdelete;
import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.core.logging.LogHelper.log;
import zero.core.security.LoginService;
import zero.core.security.TokenService;

public class ValidateSession {
    private static final String CLASS_NAME = ValidateSession.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private static final String sessionURI = "/user/session";
    private static final String invalidURI = "/storage/rainmaker/sessions/invalid";
    
    @SuppressWarnings("unchecked")
    public void onRequestBegin() {
        String methodName = "onRequestBegin";
        Map<String, Object> session = (Map<String, Object>)zget(sessionURI);
        // Only a logged-in session (a map with an Integer "id") is checked.
        if (session == null || session.get("id") == null) {
            return;
        }
        int userId = (Integer)session.get("id");
        String username = (String)session.get("username");
        List<Integer> invalidIDs = (List<Integer>)zget(invalidURI);
        if (logger.isLoggable(Level.FINEST)) {
            log(logger, Level.FINEST, CLASS_NAME, methodName, "Invalid session data includes the following user IDs: {0}", new Object[]{invalidIDs});
        }
        // A session whose ID is not listed returns at once, with nothing written.
        if (invalidIDs.contains(userId)) {
            if (logger.isLoggable(Level.FINE)) {
                log(logger, Level.FINE, CLASS_NAME, methodName, "Account data has been changed for user {0} - revalidating session.", new Object[]{username});
            }
            // Integer.valueOf makes this call remove(Object). With a plain int, ID 3 in [1, 3, 5]
            // would be read as index 3 and throw instead of removing the value.
            invalidIDs.remove(Integer.valueOf(userId));
            zput(invalidURI, invalidIDs);
            try {
                // The list is already updated, so if this lookup or the permission reload throws,
                // the exception is only logged and the session is not revalidated again for this
                // change.
                if (Users.getUserByName(username) == null) {
                    if (logger.isLoggable(Level.FINE)) {
                        log(logger, Level.FINE, CLASS_NAME, methodName, "User {0} no longer exists - logging out.", new Object[]{username});
                    }
                    TokenService.setCacheControlHeader();
                    LoginService.logout();
                    zdelete(sessionURI);
                    // Status 302 with a Location of "/" sends the logged-out browser back to the
                    // root.
                    zput("/request/status", 302);
                    zput("/request/headers/out/Location", "/");
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        log(logger, Level.FINE, CLASS_NAME, methodName, "Reloading permissions and roles for user {0}.", new Object[]{username});
                    }
                    // The session is read again here, not reused. If it is absent, a new map is
                    // used, and its missing "id" reaches getPermissionIds as null.
                    Map<String, Object> sessionData = (Map<String, Object>)zget(sessionURI);
                    if (sessionData == null) {
                        sessionData = new HashMap<String, Object>();
                    }
                    List<Integer> roles = PermissionUtils.getPermissionIds((Integer)sessionData.get("id"));
                    // Stored even when empty, so revoked permissions stop applying to this session.
                    sessionData.put("permissions", roles);
                    zput(sessionURI, sessionData);
                }
            } catch (Exception e) {
                log(logger, Level.SEVERE, CLASS_NAME, methodName, "Exception while getting user by name: {0}", new Object[]{e}, e);
            }
        } else {
            if (logger.isLoggable(Level.FINEST)) {
                log(logger, Level.FINEST, CLASS_NAME, methodName, "User {0} has a valid session.", new Object[]{username});
            }
            return;
        }
        if (logger.isLoggable(Level.FINEST)) {
            log(logger, Level.FINEST, CLASS_NAME, methodName, "Finished evaluating invalid session data.");
        }
    }
}
