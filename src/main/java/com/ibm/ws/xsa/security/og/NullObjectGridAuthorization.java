/*
 * Grants every permission check by returning true for any subject and permission, so grid
 * operations proceed without authorization.
 */
package com.ibm.ws.xsa.security.og;

import java.security.Permission;

import javax.security.auth.Subject;

public class NullObjectGridAuthorization implements com.ibm.websphere.objectgrid.security.plugins.ObjectGridAuthorization {

    
    // No authorization checking will be done.
    
    @Override
    public boolean checkPermission(Subject subject, Permission permission) {
            
            return true;
        
    }

}
