/*
 * Authenticates a request by first validating an existing token and then trying a login, writing
 * the outcome into the global request context. A successful login on a CSRF-protected resource is
 * answered with a 302 to the post-authentication URI. When both fail, the inherited CSRF flag
 * chooses between the superclass's token-failure handling and a 401 Basic challenge.
 */
package com.ibm.ws.xsa.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.views.ViewEngine;

public class BasicSecurityHandler extends CSRFSecurityHandler {
    private static final String CLASS_NAME = BasicSecurityHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    private static final String REALM_STRING = "Basic realm=\"";
    private static final String AUTH_CHALLENGE_HEADER = "WWW-Authenticate";

    public void onAuthenticate() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAuthenticate");
        }

        // This must be set before the login branch, because that branch reads it back through
        // currentResourceIsCSRFProtected to decide on the redirect.
        CSRFProtectorInternals.setCurrentResourceIsCSRFProtected((Boolean) GlobalContext.zget("/event/csrfProtect"));

        Subject subject = TokenService.validateToken();
        if (subject.getPrincipals().isEmpty()) {
            subject = TokenService.login();
            if (!subject.getPrincipals().isEmpty() && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
                // If login is successful on a CSRF protected resource,
                // redirect to the post-authentication URI
                String URI = CSRFProtectorInternals.preparePostSuccessAuthURI();
                GlobalContext.zput("/request/status", 302);
                GlobalContext.zput("/request/headers/out/Location", CSRFProtectorInternals.finalizePostSuccessAuthURI(URI));
                GlobalContext.zput("/request/view", "error");
                ViewEngine.render();
            }
        }

        // After the redirect above the subject has principals, so this failure path runs only when
        // neither the token nor the login produced any.
        if (subject.getPrincipals().isEmpty()) {
            if (isCSRFEnabled(logger)) {
                super.handleFailedTokenValidation(logger, CLASS_NAME);
            } else {
                handleFailedAuthentication();
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAuthenticate");
        }
    }

    private void handleFailedAuthentication() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "handleFailedAuthentication");
        }
        TokenService.invalidateToken();
        GlobalContext.zput("/request/status", 401);
        String realm = (String) GlobalContext.zget("/config/security/realm", "Secure Area");
        // With the default realm this builds the header value Basic realm="Secure Area"; the
        // current token has already been invalidated before the challenge is sent.
        String auth_challenge = REALM_STRING + realm + "\"";
        GlobalContext.zput("/request/headers/out/" + AUTH_CHALLENGE_HEADER, auth_challenge);
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedAuthentication");
        }
    }
}
