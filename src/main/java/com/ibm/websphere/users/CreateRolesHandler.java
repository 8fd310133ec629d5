package com.ibm.websphere.users;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Handler to create user roles upon user creation.
 *
 */
public class CreateRolesHandler {
    private static final String CLASS_NAME = CreateRolesHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Event handler for user_created event.  Automatically adds the default role to the user.
     * 
     * @throws Exception
     */
    public void onUser_created() throws Exception {
        // The event id may arrive as any Number subtype, so it is narrowed to int; a missing id
        // throws NullPointerException before the role is added.
        Integer userId = ((Number) GlobalContext.zget("/event/user#id")).intValue();
        
        LOGGER.finest("Adding default roles for new user (id: " + userId + ")...");
        
        // default role
        Users.addUserRole(userId, 3);
        
        LOGGER.finest("Added default roles for new user.");
    }
    
}
