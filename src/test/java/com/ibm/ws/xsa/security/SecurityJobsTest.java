package com.ibm.ws.xsa.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.acl.ACLRuntimeCache;
import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.objectgrid.security.MapPermission;
import com.ibm.websphere.objectgrid.security.plugins.InvalidCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredential;
import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.Users;
import com.ibm.ws.objectgrid.security.block.HostBlocker;
import com.ibm.ws.xsa.security.og.Authenticator;
import com.ibm.ws.xsa.security.og.ObjectGridAuthorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.HostTestSupport.Reply;
import zero.core.context.GlobalContext;
import zero.json.Json;

/** The jobs of issue 3 over HTTP, through the handlers the registry names. */
class SecurityJobsTest {

    static final String ADMIN = basic("admin", "passw0rd");

    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static Reply http(String method, String path, String body, String... headers) throws Exception {
        return HostTestSupport.http(method, path, body, headers);
    }

    /** The session cookie the reply sets, as "zsessionid=...". */
    static String session(Reply r) {
        for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
            if (h.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String c : h.getValue()) {
                    if (c.startsWith("zsessionid=")) {
                        return c.split(";")[0];
                    }
                }
            }
        }
        throw new AssertionError("no session cookie in " + r.headers);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(Reply r) {
        return (Map<String, Object>) Json.decode(r.body);
    }

    /** Creates a user through /resources/users and returns its id. */
    static int createUser(String name, String password) throws Exception {
        Reply r = http("POST", "/resources/users", "{\"username\": \"" + name + "\", \"name\": \"\", \"email\": \"\", \"password\": \"" + password + "\"}",
                "Authorization", ADMIN, "Content-Type", "application/json");
        assertEquals(201, r.status, r.body);
        return ((Number) json(r).get("id")).intValue();
    }

    /** The default admin and Everyone group, as the start (StartHandler) makes them. */
    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start();
        if (Users.getUser(1) == null) {
            Groups.createEveryoneGroup();
            Users.createAdmin();
        }
    }

    @Test
    void logInAndOut() throws Exception {
        Reply r = http("GET", "/resources/users/1", null, "Authorization", ADMIN);
        assertEquals(200, r.status, r.body);
        assertEquals("admin", json(r).get("username"));
        String cookie = session(r);
        r = http("GET", "/resources/users/1", null, "Cookie", cookie);
        assertEquals(200, r.status, r.body);

        // form log-in, then log-out ends the session
        r = http("POST", "/login", "username=admin&password=passw0rd", "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(302, r.status, r.body);
        assertEquals("/", r.header("Location"));
        cookie = session(r);
        assertEquals(200, http("GET", "/resources/users", null, "Cookie", cookie).status);
        assertEquals(302, http("GET", "/logout", null, "Cookie", cookie).status);
        r = http("GET", "/resources/users", null, "Cookie", cookie);
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate").startsWith("Basic realm="), r.headers.toString());

        assertEquals(401, http("GET", "/resources/users/1", null, "Authorization", basic("admin", "wrong")).status);
    }
}
