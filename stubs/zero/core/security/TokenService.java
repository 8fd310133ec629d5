// Stand-in for the web host's token service (zero.core.security): validates the session token
// (event validateToken), logs in from Basic or form credentials, attaches a token to a subject
// (event attachToken) and invalidates it (event invalidateToken).
package zero.core.security;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

public class TokenService {

    /** Subject of the user whose session token the request carries; empty without one. */
    public static Subject validateToken() {
        Map<String, Object> event = EventEngine.fire("validateToken", new HashMap<String, Object>());
        String username = event == null ? null : (String) event.get("username");
        Subject subject = new Subject();
        if (username != null) {
            try {
                subject.getPrincipals().addAll(UserServiceFactory.getUserService().getUser(username));
            } catch (UserServiceException e) {
                throw new IllegalStateException(e);
            }
            if (!subject.getPrincipals().isEmpty()) {
                GlobalContext.zput("/request/subject/remoteUser", username);
            }
        }
        return subject;
    }

    /** Logs in with the request's Basic or form credentials and attaches a token on success. */
    public static Subject login() {
        String[] cred = credentials();
        Subject subject = new Subject();
        if (cred == null) {
            return subject;
        }
        try {
            // A name the user service does not know (such as the back end's own identity, which its
            // processes call each other with) logs in through the app's JAAS login module instead.
            Set<Principal> principals = UserServiceFactory.getUserService().getUser(cred[0]).isEmpty()
                    ? jaasLogin(cred[0], cred[1]) : UserServiceFactory.getUserService().login(cred[0], cred[1]);
            subject.getPrincipals().addAll(principals);
            if (!principals.isEmpty()) {
                attachToken(subject);
            }
        } catch (UserServiceException e) {
            throw new IllegalStateException(e);
        } catch (LoginException e) {
            subject.getPrincipals().clear();
        }
        return subject;
    }

    /** Logs in with the JAAS entry "XSALogin" of /config/security/jaas; no principal when it refuses. */
    private static Set<Principal> jaasLogin(final String user, final String password) {
        try {
            JAASConfig.initialize();
            javax.security.auth.login.LoginContext context = new javax.security.auth.login.LoginContext("XSALogin", callbacks -> {
                for (javax.security.auth.callback.Callback c : callbacks) {
                    if (c instanceof javax.security.auth.callback.NameCallback) {
                        ((javax.security.auth.callback.NameCallback) c).setName(user);
                    } else if (c instanceof javax.security.auth.callback.PasswordCallback) {
                        ((javax.security.auth.callback.PasswordCallback) c).setPassword(password.toCharArray());
                    }
                }
            });
            context.login();
            return context.getSubject().getPrincipals();
        } catch (LoginException | RuntimeException e) {
            return new java.util.HashSet<Principal>();
        }
    }

    private static String[] credentials() {
        String header = (String) GlobalContext.zget("/request/headers/in/Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
        }
        String user = (String) GlobalContext.zget("/request/params/username");
        String password = (String) GlobalContext.zget("/request/params/password");
        return (user == null || password == null) ? null : new String[] {user, password};
    }

    /** Gives the subject's user a session token (event attachToken) and, with CSRF on, a CSRF cookie. */
    public static void attachToken(Subject subject) throws LoginException {
        if (subject == null || subject.getPrincipals().isEmpty()) {
            throw new LoginException("subject has no principal");
        }
        String username = null;
        for (Principal p : subject.getPrincipals()) {
            if (!(p instanceof GroupImpl)) {
                username = p.getName();
                break;
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("username", username);
        EventEngine.fire("attachToken", data);
        GlobalContext.zput("/request/subject/remoteUser", username);
        if (CSRFProtectorInternals.isCSRFEnabled()) {
            CSRFProtectorInternals.generateToken();
        }
    }

    public static void invalidateToken() {
        EventEngine.fire("invalidateToken", new HashMap<String, Object>());
        GlobalContext.zdelete("/request/subject/remoteUser");
    }

    public static void setCacheControlHeader() {
        GlobalContext.zput("/request/headers/out/Cache-Control", "no-cache=\"set-cookie, set-cookie2\"");
        GlobalContext.zput("/request/headers/out/Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    }
}
