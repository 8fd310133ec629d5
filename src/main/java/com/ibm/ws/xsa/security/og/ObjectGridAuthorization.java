package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.objectgrid.security.AgentPermission;
import com.ibm.websphere.objectgrid.security.MapPermission;
import com.ibm.websphere.objectgrid.security.ObjectGridPermission;
import com.ibm.websphere.objectgrid.security.ServerMapPermission;
import com.ibm.websphere.users.PermissionUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.datastores.utils.UserUtils;
import com.ibm.ws.xsa.security.Permissions;

import java.security.Permission;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanPermission;
import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.wxs.og.WXSConfig;

/**
 * Reduces an ObjectGrid permission to a grid name and an access level. It then grants from the
 * cache, from the grid's access-control mode, or from the user's Rainmaker permissions.
 */
public class ObjectGridAuthorization implements
        com.ibm.websphere.objectgrid.security.plugins.ObjectGridAuthorization {
    
    private static String CLASS_NAME = ObjectGridAuthorization.class.getName();
    
    private static Logger log = Logger.getLogger(CLASS_NAME);
    
    /**
     * Static and shared by all instances, so cached grants and the synchronized block below span
     * the whole JVM.
     */
    private static AuthCache authCache = new AuthCache();
    
    public ObjectGridAuthorization() {
        
        if (log.isLoggable(Level.FINE))
            log.fine("instantiated ObjectGridAuthorization");
        
        
    }
 
    @Override
    public boolean checkPermission(Subject subject, Permission permission) {
        
        boolean authorized = false;
        String ogName = null;
        // Stays READ for agent, server map and unknown permission types.
        int perm = Permissions.READ;
        // Only the first principal is examined.
        Principal principal = subject.getPrincipals().iterator().next();
        
        if (principal == null) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, "checkPermission",
                    "checkPermission: subject has no principal");
            return false;
        }
        
        String userName = principal.getName();
        
        // if admin user and super user access setting enabled then allow full access
        // to the object grid.
        
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME,
                    "checkPermission", "checking permissions for username "+userName);
        }
        
        boolean allowSuperUserGridAccess = WXSConfig.allowSuperUserGridAccess();;
        boolean admin = userName.equals(AdminCredential.ADMIN_IDENTITY);
        // With super-user access enabled, the admin identity gets everything before any permission
        // parsing or caching.
        if (admin && allowSuperUserGridAccess)
            return true;
        
        if (permission instanceof MapPermission) {
            MapPermission mapPermission = (MapPermission)permission;
            
            String[] names = mapPermission.getParsedNames();
            if (names != null && names.length > 0)
                ogName = names[0];
            
            // The first matching bit in the order below wins. For example, actions 6 (create and
            // update) yield CREATE.
            int actions = mapPermission.getActionsInInt();
            
            // action bits: 8 and 16 map to delete, 4 to create, 2 to update, 1 to read
            if ((actions & 8) == 8)
                perm = Permissions.DELETE;
            else if ((actions & 0x10) == 0x10)
                perm = Permissions.DELETE;
            else if ((actions & 4) == 4)
                perm = Permissions.CREATE;
            else if ((actions & 2) == 2)
                perm = Permissions.UPDATE;
            else if ((actions & 1) == 1)
                perm = Permissions.READ;
            
        } else if (permission instanceof ObjectGridPermission) {
            ObjectGridPermission ogPermission = (ObjectGridPermission)permission;
            ogName = ogPermission.getName();
            int actions = ogPermission.getActionsInInt();
            
            // action bit 4: dynamic map creation, bit 1: query
            if ((actions & 4) == 4) {
                if (admin) {
                    if (log.isLoggable(Level.FINE))
                        LogHelper.log(log, Level.FINE, CLASS_NAME,
                        "checkPermission", "grant dynamic map creation for admin token id");
                    return true; // don't cache auth entries for the admin user
                }
                perm = Permissions.CREATE;
            }
            else if ((actions & 1) == 1) {
                if (admin) {
                    if (log.isLoggable(Level.FINE))
                        LogHelper.log(log, Level.FINE, CLASS_NAME,
                        "checkPermission", "grant query permission for admin token id");
                    return true; // don't cache auth entries for the admin user
                }
                perm = Permissions.READ;
            }
            else
                perm = Permissions.CREATE;
            
        } else if (permission instanceof AgentPermission) {
            AgentPermission agentPermission = (AgentPermission)permission;
            String[] names = agentPermission.getParsedNames();
            if (names != null && names.length > 0)
                ogName = names[0];
        } else if (permission instanceof ServerMapPermission) {
            ServerMapPermission serverMapPermission = (ServerMapPermission)permission;
            String[] names = serverMapPermission.getParsedNames();
            if (names != null && names.length > 0)
                ogName = names[0];            
        } else if (permission instanceof MBeanPermission) 
            perm = Permissions.ADMIN;
        else {
            // this applies to any new permissions or extensions that 
            // might not require a grid check.
            // We have to include a fall back test below to check whether the
            // user has rainmaker ADMIN or SUPERUSER permissions or both.
            LogHelper.log(log, Level.FINE, CLASS_NAME,
                    "checkPermission", "unknown permission class: " + permission.getClass().getName() + " " + permission);
        }
        
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME,
                    "checkPermission", "checkPermission ogName=" + ogName + " perm=" + perm);
        }
        
        // CRUD check allows read and write operations for full admin permissions
        // on a view for the admin token id
        
        boolean crud = false;
        // Only ADMIN among the levels set above counts as non-CRUD.
        if (perm == Permissions.READ || perm == Permissions.CREATE || perm == Permissions.UPDATE || perm == Permissions.DELETE) 
            crud = true;
        
        // if the _IBM_XC10_CONFIG_ map is checked or the access is not
        // a CRUD access type then grant access for the admin user since
        // this is an internal operation that needs to proceed.
        
        if (admin && ("_IBM_XC10_CONFIG_".equalsIgnoreCase(ogName) || !crud)) {
            if (log.isLoggable(Level.FINE))
                LogHelper.log(log, Level.FINE, CLASS_NAME,
                "checkPermission", "grant super user internal map for non CRUD access");
            return true;
        }
        
        // The first lookup happens without the monitor, so cached grants never wait behind a slow
        // access-control check.
        boolean cached = authCache.isAuthorized(principal, ogName, perm);
        
        if (log.isLoggable(Level.FINE))
            LogHelper.log(log, Level.FINE, CLASS_NAME, "checkPermission", "Authorization cache result: "+cached);
        
        if (cached)
            return true;
        
        // serialize access check in this JVM so we don't do a redundant access control lookup
        synchronized(authCache) {
            
            // Checked again under the monitor, because another thread may have cached this grant
            // while this one waited.
            cached = authCache.isAuthorized(principal, ogName, perm);
            
            if (log.isLoggable(Level.FINE))
                LogHelper.log(log, Level.FINE, CLASS_NAME, "checkPermission", "Authorization cache result: "+cached);
            
            if (cached)
                return true;
       
            // Next check Rainmaker AccessControls model which returns an integer
            // representing the access mode for the requested grid.
            
            Number userid = UserUtils.getUserId(userName);
            
            if (userid == null)
                return false;
            
            // Without a grid name, only the Rainmaker permission fallback below can grant access.
            if (ogName != null) {
                String collection = null;
                Integer resourceId = null;
                // A grid missing from the global context, or lacking collection or resourceId, is
                // refused.
                Map gridData = (Map)GlobalContext.zget("/appliance/grids/"+ogName);
                
                if (gridData != null) {
                    collection = (String)gridData.get("collection");
                    resourceId = (Integer)gridData.get("resourceId");
                }

                if (log.isLoggable(Level.FINE))
                    LogHelper.log(log, Level.FINE, CLASS_NAME,
                        "checkPermission", "collection=" + collection + " resourceId=" + resourceId);        
                
                if (resourceId == null || collection == null || userid == null) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME,
                            "checkPermission", "Authorization error resourcedId=" + resourceId + " collection=" + collection + " userid=" + userid +" userName=" + userName +" ogName=" + ogName);
                    return false;
                }

                // for an admin user doing CRUD access, check that the logged in user
                // is the owner of the grid.
                //
                // if this check fails due to an exception an authorized response of 'false' 
                // will be returned.
              
                try {
                    // don't check ownership if super user access is allowed
                    if (!(allowSuperUserGridAccess) && crud && AccessControls.isAdmin(userid.intValue())) {
                        Integer ownerId = null;
                        try {
                            ownerId = AccessControls.getResourceOwnerId(collection, resourceId);
                        } catch (Exception e) {
                            FFDCFilter.processException(e, CLASS_NAME + ".checkPermission", "170");
                            return false;
                        }
                        if (ownerId != null && !ownerId.equals(userid)) {
                            if (log.isLoggable(Level.FINE))
                                LogHelper.log(log, Level.FINE, CLASS_NAME,
                                        "checkPermission", "user is not owner of grid so return unauthorized.");
                            return false;
                        }
                    }
                } catch (Exception e) {
                    FFDCFilter.processException(e, CLASS_NAME + ".checkPermission", "184");
                    return false;        
                }
                        
                // Reached when the ownership check passed or did not apply.
                authorized = isAuthorized(collection, resourceId, userid, perm);
            
                if (log.isLoggable(Level.FINE))
                    LogHelper.log(log, Level.FINE, CLASS_NAME,
                        "checkPermission", "isAuthorized=" + authorized);        
                
                // Only grants are cached, so denials are looked up again on every call.
                if (authorized) {
                    authCache.addAuthEntry(principal, ogName, perm);
                    return true;
                }
            }
        
            
            List permissions = PermissionUtils.getPermissionIds(userid.intValue()); 

            // Rainmaker ADMIN and SUPERUSER permissions bypass all access checks except
            // for CRUD operations when allowSuperUserGridAccess is false.
            if (permissions.contains(Integer.valueOf(2)) || permissions.contains(Integer.valueOf(1))) {
                // Holders of these permissions always get non-CRUD access, but CRUD access only
                // with super-user access enabled.
                authorized = allowSuperUserGridAccess || !crud; 

                if (log.isLoggable(Level.FINE))
                    LogHelper.log(log, Level.FINE, CLASS_NAME,
                        "checkPermission", "userHasAdmin permissions="+authorized);
            }

            // The grant is cached under ogName even when ogName is null, giving a key such as
            // "user1:null:5".
            if (authorized)
                authCache.addAuthEntry(principal, ogName, perm);
        
            return authorized;
        }
    }
    
    /**
     * Grants when the stored mode is at least perm, so higher permission values must imply the
     * lower ones. A null mode or any exception denies.
     */
    private static boolean isAuthorized(String collection, Object resourceId, Number userid, int perm) {
        
        boolean authorized = false;
        
        try {
            
            Integer mode = AccessControls.getAccessControl(collection, resourceId, (Integer)userid, Boolean.FALSE, Boolean.FALSE);

            if (log.isLoggable(Level.FINE))
                LogHelper.log(log, Level.FINE, CLASS_NAME,
                    "isAuthorized", "mode=" + mode);
            
            if (mode != null)
                authorized = mode.intValue() >= perm;
            
        } catch (Exception e) {
            FFDCFilter.processException(e, CLASS_NAME + ".isAuthorized", "177");
            return false;
        }

        if (log.isLoggable(Level.FINE))
            LogHelper.log(log, Level.FINE, CLASS_NAME,
                "isAuthorized", "authorized=" + authorized);

        return authorized;
        
    }

}
