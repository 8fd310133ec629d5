package com.ibm.websphere.users;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class AddToEveryoneHandler {
    private static final String CLASS_NAME = AddToEveryoneHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
       
    /**
     * Event handler to add a user to the default Everyone group.
     * Expects a user_created event.
     * 
     * @throws Exception
     */
    public void onUser_created() throws Exception {
        // The event id may arrive as any Number subtype, so it is narrowed to int; a missing id
        // throws NullPointerException before any membership is written.
        Integer userId = ((Number) GlobalContext.zget("/event/user#id")).intValue();

        LOGGER.finest("Adding new user (id: " + userId + ") to Everyone group...");
        
        // default group
        Groups.addGroupMember(1, userId);
        
        LOGGER.finest("New user was added to the Everyone group.");
    }
    
}
