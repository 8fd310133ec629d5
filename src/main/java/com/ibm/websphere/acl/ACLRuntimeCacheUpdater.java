/*
 * Handles role-added and role-deleted events by reading the event's user from the global context
 * and dropping that user's cached ACL entries, unless the /config/type/xs key is present.
 */
package com.ibm.websphere.acl;

import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class ACLRuntimeCacheUpdater
{
    private static final String CLASS_NAME = ACLRuntimeCacheUpdater.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    public void onUser_role_added() {
        execute();
    }

    public void onUser_role_deleted() {
        execute();
    }

    private void execute() {
        String eventname = (String) GlobalContext.zget("/event/_name");
        Integer user = (Integer) GlobalContext.zget("/event/user");
        LOGGER.fine("removing cache for user '"+user+"' because of an event '"+eventname+"'");
        // Only the user's entries are removed; group entries stay cached.
        if (!GlobalContext.zcontains("/config/type/xs"))
            ACLRuntimeCache.clear(user, false);
    }
}
