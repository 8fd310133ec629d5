// Stand-in for the grid's authenticator plug-in type: turns a credential into a subject.
package com.ibm.websphere.objectgrid.security.plugins;

import javax.security.auth.Subject;

public interface Authenticator {
    Subject authenticate(Credential credential) throws InvalidCredentialException, ExpiredCredentialException;
}
