// Stand-in for the grid's authorization plug-in type: may this subject do this?
package com.ibm.websphere.objectgrid.security.plugins;

import java.security.Permission;

import javax.security.auth.Subject;

public interface ObjectGridAuthorization {
    boolean checkPermission(Subject subject, Permission permission);
}
