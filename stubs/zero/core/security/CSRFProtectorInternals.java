// Stand-in for the web host's CSRF protector (zero.core.security): the on/off switch
// (/config/security/csrfProtection), the per-request "resource is protected" flag, the
// encrypted CSRF cookie set at log-in, and the URI to return to after log-in.
package zero.core.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.encryption.SecretToken;
import zero.json.Json;

public class CSRFProtectorInternals {
    static final String COOKIE_NAME = "pzerocsrfprotectsec";
    static final String HEADER_NAME = "Pzcsrf";

    public static boolean isCSRFEnabled() {
        return Boolean.TRUE.equals(GlobalContext.zget("/config/security/csrfProtection"));
    }

    public static void setCurrentResourceIsCSRFProtected(Boolean protect) {
        GlobalContext.zput("/request/_csrfProtected", Boolean.TRUE.equals(protect));
    }

    public static boolean currentResourceIsCSRFProtected() {
        return Boolean.TRUE.equals(GlobalContext.zget("/request/_csrfProtected"));
    }

    /** The URI the client asked for, path and query. */
    public static String preparePostSuccessAuthURI() {
        String path = (String) GlobalContext.zget("/request/path");
        String query = (String) GlobalContext.zget("/request/queryString");
        return (query == null || query.isEmpty()) ? path : path + "?" + query;
    }

    /** The post-log-in URI with the new CSRF token appended as a parameter. */
    public static String finalizePostSuccessAuthURI(String uri) {
        String token = (String) GlobalContext.zget("/request/headers/out/" + HEADER_NAME);
        if (token == null) {
            return uri;
        }
        return uri + (uri.contains("?") ? "&" : "?") + HEADER_NAME + "=" + token;
    }

    /** Sets a new CSRF value: encrypted in the secure cookie, plain in the response header. */
    static void generateToken() {
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("csrf.value", value);
        String key = (String) GlobalContext.zget("/config/security/secretKey");
        Cookie cookie = new Cookie(COOKIE_NAME, SecretToken.encryptString(key, Json.encode(token)));
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        GlobalContext.zpost("/request/cookies/out", cookie);
        GlobalContext.zput("/request/_csrfGeneratedToken", Boolean.TRUE);
        GlobalContext.zput("/request/headers/out/" + HEADER_NAME, value);
    }
}
