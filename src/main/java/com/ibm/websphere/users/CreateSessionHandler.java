/*
 * On a login event, builds a session map for the named user from the user record plus that user's
 * permission ids and settings, and stores it in the global context at /user/session. Nothing
 * happens when the event carries no username or a session is already present, and any failure is
 * logged rather than thrown.
 */
package com.ibm.websphere.users;

import com.ibm.websphere.rainmaker.logging.CleanStackTrace;
import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.groovy.bindings.SettingsBindings;

/**
 * Event handler to create user session. 
 *
 */
public class CreateSessionHandler {
    private static final String CLASS_NAME = CreateSessionHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * One SettingsBindings instance is shared by every login handled by this class.
     */
    private static final SettingsBindings SETTINGS_BINDINGS = new SettingsBindings();
    
    /**
     * Event handler to get the user information, set permissions and save it in the
     * session. Expects a user_login event.
     * 
     * @throws Exception
     */
    public void onUser_login() throws Exception {
        String username = (String)GlobalContext.zget("/event/username");
        Map oldSession = (Map)GlobalContext.zget("/user/session");
        // An existing session is left as is, so a repeated login event does not rebuild it.
        if (username == null || oldSession != null) {
        	return;
        }
        
        LOGGER.finer("Creating session for user " + username + "...");
        
        try {
            Map user = Users.getUserByName(username);
            if (user != null) {
                // The user map returned by the lookup is extended in place; the Integer cast means
                // any other id type throws and is caught below.
                user.put("permissions", PermissionUtils.getPermissionIds((Integer)user.get("id")));
                user.put("settings", SETTINGS_BINDINGS.getUserSettings(user.get("id")));
                // The session is stored only after both extra entries are added, so it is never
                // saved half built.
                GlobalContext.zput("/user/session", user);
                LOGGER.finer("Saved session for user " + username + ".");
            } else {
                List<String> args = new ArrayList<String>();
                args.add(username);
                args.add("User " + username + " not found. Global context may be temporarily unavailable.");
                // Uses the same message key as the catch path, with a text explanation standing in
                // for the exception message.
                LOGGER.severe(MessageUtils.message("RM02024", args));
            }
        } catch (Throwable e) {
            List<String> args = new ArrayList<String>();
            args.add(username);
            args.add(e.getMessage());
            LOGGER.severe(MessageUtils.message("RM02024", args));
            LOGGER.severe(CleanStackTrace.cleanStackTrace(e));
        }   
    }
}
