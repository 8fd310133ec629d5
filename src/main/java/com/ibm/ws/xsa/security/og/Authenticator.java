/*
 * Checks credentials handed in by the grid and returns a JAAS Subject for them, or throws
 * InvalidCredentialException. A static block prepares the JAAS configuration and reads a
 * collective property that turns on e-mail to the admin user on failed logins; both login paths
 * share that flag. User/password credentials go through a JAAS LoginContext. OAuth token
 * credentials are accepted when the token grants developer access to the named space.
 */
package com.ibm.ws.xsa.security.og;

import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.ExpiredCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.InvalidCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredential;
import com.ibm.websphere.rainmaker.core.SMTPMessageForFailedLoginService;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.objectgrid.security.auth.callback.UserPasswordCallbackHandlerImpl;
import com.ibm.ws.xsa.security.BlueMixAuthenticateHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import zero.core.context.GlobalContext;
import zero.core.security.JAASConfig;
import zero.wxs.og.WXSConfig;

public class Authenticator implements com.ibm.websphere.objectgrid.security.plugins.Authenticator {

    private static Logger log = Logger.getLogger(Authenticator.class.getName());
    private static boolean isSmtpMessageForFailedLogins = false;

    static {
        // JAAS setup errors are reported to FFDC and swallowed so the class still loads.
        try {
            JAASConfig.initialize();
        } catch (Throwable t) {
            FFDCFilter.processException(t, Authenticator.class.getName()
                    + ".<static init>", "31");
        }
        if (WXSConfig.getCollectiveProperties() != null) {
            String smtpMessageForFailedLogins = WXSConfig.getCollectiveProperties().getProperty("smtpMessageForFailedLogins");
            if (smtpMessageForFailedLogins != null ) {
               // The value is trimmed and matched without regard to case, so " TRUE " turns e-mail
               // on; any value other than true or false leaves the flag at its default of false.
               if (smtpMessageForFailedLogins.trim().equalsIgnoreCase("true"))
                   isSmtpMessageForFailedLogins = true;
               else if (smtpMessageForFailedLogins.trim().equalsIgnoreCase("false"))
                   isSmtpMessageForFailedLogins = false;
            }
            if (log.isLoggable(Level.FINER)) log.log(Level.FINER,"Authenticator isSmtpMessageForFailedLogins value set to: "+isSmtpMessageForFailedLogins);
        }
    }

    public Subject authenticate(Credential credential)
            throws InvalidCredentialException, ExpiredCredentialException {

        if (log.isLoggable(Level.FINE)) log.fine("authenticate credential="
                + credential);
        if (credential == null)
            throw new InvalidCredentialException("Supplied credential is null");

        // Token credentials are checked before the type test below, so an OAuthTokenCredential
        // never reaches the UserPasswordCredential path.
        if (credential instanceof OAuthTokenCredential)
            return oauth_authenticate((OAuthTokenCredential) credential);

        if (!(credential instanceof UserPasswordCredential))
            throw new InvalidCredentialException(
                    "Supplied credential is not a UserPasswordCredential");

        UserPasswordCredential upCred = (UserPasswordCredential) credential;

        String userid = upCred.getUserName();
        if (log.isLoggable(Level.FINE)) log.fine("userid=" + userid);
        
        try {
            // The callback handler supplies the user name and password to the login modules
            // configured under XSALogin. A login failure, or any other exception raised here, is
            // handled by the catch below.
            LoginContext loginContext = new LoginContext("XSALogin", new UserPasswordCallbackHandlerImpl(userid, upCred.getPassword().toCharArray()));
            loginContext.login();
            return loginContext.getSubject();
        } catch (Exception e) {
            // Failure logging and e-mail are best effort: an IOException from them goes to FFDC,
            // and the original login exception is still rethrown as InvalidCredentialException.
            try {
                List<String> names = new ArrayList<String>();
                names.add(userid);
                log.warning(MessageUtils.message((String) GlobalContext.zget("/user/lang"), "AUTH_FAILED", names));
                if(isSmtpMessageForFailedLogins) {
                	SMTPMessageForFailedLoginService.emailToAdminUser(userid, MessageUtils.message((String) GlobalContext.zget("/user/lang"), "AUTH_FAILED", names));
                	if (log.isLoggable(Level.FINE)) log.fine("invoking SMTPMessageForFailedLoginService.emailToAdminUser to: " + userid);
                }
            } catch (IOException ioe) {
                FFDCFilter.processException(ioe, this.getClass().getName() + ".authenticate()", "69");
            }
            throw new InvalidCredentialException(e);
        }
    }

    private Subject oauth_authenticate(OAuthTokenCredential credential)
            throws InvalidCredentialException {

        // Access is granted when the token gives developer access to the credential's space; the
        // returned Subject is built from the user name alone.
        if (BlueMixAuthenticateHandler.hasDeveloperAccessToSpace(
                credential.getToken(), credential.getSpaceId())) {
            return BlueMixAuthenticateHandler.getSubject(credential
                    .getUserName());
        } else {
        	// A rejected token gets the same optional admin e-mail as a failed password login
        	// before the exception is thrown.
        	if(isSmtpMessageForFailedLogins) {
                SMTPMessageForFailedLoginService.emailToAdminUser(credential.getUserName(), "Invalid token for user "
                        + credential.getUserName() + " space "
                        + credential.getSpaceId());
                if (log.isLoggable(Level.FINE)) log.fine("invoking SMTPMessageForFailedLoginService.emailToAdminUser to: " + credential.getUserName());
            
        	}
            throw new InvalidCredentialException("Invalid token for user "
                    + credential.getUserName() + " space "
                    + credential.getSpaceId());
        }

    }

}
