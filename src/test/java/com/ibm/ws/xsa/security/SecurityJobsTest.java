/*
 * Runs the security features end to end over HTTP against the host started in start(). They
 * include Basic and form log-in with session cookies, blocking a host after failed log-ins, users,
 * groups, access controls, CSRF protection and the reply language. Log-in is also tested through
 * the grid Authenticator, an in-memory LDAP directory and an OAuth sign-in server. The static
 * helpers build Basic headers, send requests, take the zsessionid cookie from a reply, decode JSON
 * replies and create users. Changed GlobalContext settings and system properties are restored in
 * finally blocks, and the SMTP, LDAP and sign-in servers use loopback or system-chosen ports and
 * are stopped at the end.
 */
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
import com.ibm.ws.xsa.security.og.OAuthTokenCredential;
import com.ibm.ws.xsa.security.og.ObjectGridAuthorization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.subethamail.smtp.server.SMTPServer;

import signin.SignInServer;

import zero.core.HostTestSupport;
import zero.core.HostTestSupport.Reply;
import zero.core.context.GlobalContext;
import zero.groovy.bindings.InvalidSessionsBindings;
import zero.json.Json;

/** The security jobs (users, groups, access controls, log-in) over HTTP, through the handlers the registry names. */
class SecurityJobsTest {

    /**
     * The Basic header of the default admin made by the start, built once and used for every
     * administrative request.
     */
    static final String ADMIN = basic("admin", "passw0rd");

    /**
     * Encodes "user:password" as UTF-8 bytes in Base64, as the HTTP Basic scheme requires.
     */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The headers are name and value pairs in turn, such as "Authorization", ADMIN,
     * "Content-Type", "application/json".
     */
    static Reply http(String method, String path, String body, String... headers) throws Exception {
        return HostTestSupport.http(method, path, body, headers);
    }

    /** The session cookie the reply sets, as "zsessionid=...". */
    static String session(Reply r) {
        // Header names are compared without regard to case, and every Set-Cookie value is
        // searched.
        for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
            if (h.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String c : h.getValue()) {
                    if (c.startsWith("zsessionid=")) {
                        // Splitting at ";" keeps only name=value and drops the cookie's
                        // attributes, so the result can be sent back as a Cookie header.
                        return c.split(";")[0];
                    }
                }
            }
        }
        // Failing with the headers in the message shows what the reply did set.
        throw new AssertionError("no session cookie in " + r.headers);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(Reply r) {
        // Only for replies whose body is a JSON object; an array or plain value would fail the
        // cast.
        return (Map<String, Object>) Json.decode(r.body);
    }

    /** Creates a user through /resources/users and returns its id. */
    static int createUser(String name, String password) throws Exception {
        // The JSON is built by concatenation, so the name and password must hold no quote or
        // backslash.
        Reply r = http("POST", "/resources/users", "{\"username\": \"" + name + "\", \"name\": \"\", \"email\": \"\", \"password\": \"" + password + "\"}",
                "Authorization", ADMIN, "Content-Type", "application/json");
        assertEquals(201, r.status, r.body);
        // The id is read through Number, so whatever numeric type the decoder returns works.
        return ((Number) json(r).get("id")).intValue();
    }

    /** The start (StartHandler) makes the default admin and the Everyone group. */
    @BeforeAll
    static void start() throws Exception {
        HostTestSupport.start();
        // The default admin has user id 1 and the Everyone group has group id 1.
        assertEquals("admin", Users.getUser(1).get("username"));
        assertEquals("Everyone", Groups.getGroup(1).get("name"));
    }

    @Test
    void logInAndOut() throws Exception {
        // A Basic log-in also sets a session cookie, which the next request uses alone.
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
        // Logging out also answers 302; the same cookie then gets 401 with a Basic challenge.
        assertEquals(302, http("GET", "/logout", null, "Cookie", cookie).status);
        r = http("GET", "/resources/users", null, "Cookie", cookie);
        assertEquals(401, r.status);
        assertTrue(r.header("WWW-Authenticate").startsWith("Basic realm="), r.headers.toString());

        // A wrong password with Basic gets 401.
        assertEquals(401, http("GET", "/resources/users/1", null, "Authorization", basic("admin", "wrong")).status);
    }

    @Test
    void repeatedFailuresBlockTheHostAndMailTheAdmin() throws Exception {
        // The SMTP server calls the handler on its own thread, so the list must allow adding from
        // one thread while another reads.
        List<String> mails = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // Listens on a loopback port chosen by the system; the handler keeps each mail as the
        // recipient, a newline, then the message.
        SMTPServer smtp = SMTPServer.port(0).bindAddress(java.net.InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data, StandardCharsets.UTF_8))).build();
        smtp.start();
        // The current port is kept so it can be put back in finally.
        Object port = GlobalContext.zget("/config/connection/defaults/smtp/port");
        try {
            GlobalContext.zput("/config/connection/defaults/smtp/hostname", "127.0.0.1");
            GlobalContext.zput("/config/connection/defaults/smtp/port", smtp.getPortAllocated());
            // X-Forwarded-For makes the server see this host as the client, so the strikes count
            // against it.
            String host = "10.20.30.40";
            // Three failed log-ins from the one host.
            for (int i = 0; i < 3; i++) {
                assertEquals(401, http("GET", "/resources/users/1", null, "Authorization", basic("admin", "bad"), "X-Forwarded-For", host).status);
            }
            // only the xsa.app and xs.app applications count failed log-ins against the host
            String app = (String) GlobalContext.zget("/config/name");
            assertEquals(app.contains("xsa.app") || app.contains("xs.app"), HostBlocker.isHostBlocked(host), app);
            // When the host is blocked, even the right password from it is refused, while another
            // host still gets through.
            if (HostBlocker.isHostBlocked(host)) {
                // blocked: even the right password is refused from that host, but not from others
                assertEquals(401, http("GET", "/resources/users/1", null, "Authorization", ADMIN, "X-Forwarded-For", host).status);
                assertEquals(200, http("GET", "/resources/users/1", null, "Authorization", ADMIN, "X-Forwarded-For", "10.20.30.41").status);
            } else {
                // For applications that do not count failed log-ins, the strikes are added
                // directly, and three are enough to block the host.
                for (int i = 0; i < 3; i++) {
                    HostBlocker.addStrike(host);
                }
                assertTrue(HostBlocker.isHostBlocked(host));
            }
            // Either way exactly one mail goes out, to the admin's address, naming the blocked
            // host.
            assertEquals(1, mails.size(), mails.toString());
            assertTrue(mails.get(0).startsWith("admin@example.com\n") && mails.get(0).contains(host), mails.get(0));
        } finally {
            // The earlier port is restored and the SMTP server stopped even when an assertion
            // fails.
            GlobalContext.zput("/config/connection/defaults/smtp/port", port);
            smtp.stop();
        }
    }

    @Test
    void users() throws Exception {
        int bob = createUser("bob", "bobpass1");
        // user_created: CreateRolesHandler gave role 3, AddToEveryoneHandler put bob into Everyone (1)
        assertEquals(List.of(3), Users.getUserRoles(bob));
        assertTrue(Groups.isUserInGroup(1, bob));
        // a user created here can log in
        String bobSession = session(http("GET", "/resources/users/" + bob, null, "Authorization", basic("bob", "bobpass1")));
        // Bob's own session cookie from his Basic log-in is enough for his record.
        assertEquals(200, http("GET", "/resources/users/" + bob, null, "Cookie", bobSession).status);
        // role 3 lets bob see the tasks; once it is revoked and his session revalidated, it no longer does
        assertEquals(200, http("GET", "/resources/tasks", null, "Cookie", bobSession).status);
        Users.deleteUserRole(bob, 3);
        new InvalidSessionsBindings().invalidateSession(bob);
        assertEquals(403, http("GET", "/resources/tasks", null, "Cookie", bobSession).status);

        // The user list shows bob but never exposes password hashes.
        Reply r = http("GET", "/resources/users", null, "Authorization", ADMIN);
        assertEquals(200, r.status, r.body);
        assertTrue(r.body.contains("\"bob\"") && !r.body.contains("passwordhash"), r.body);
        // A PUT changes only the fields it names; here the display name and email.
        r = http("PUT", "/resources/users/" + bob, "{\"name\": \"Bob B\", \"email\": \"bob@example.com\"}", "Authorization", ADMIN);
        assertEquals(200, r.status, r.body);
        assertEquals("Bob B", json(http("GET", "/resources/users/" + bob, null, "Authorization", ADMIN)).get("name"));

        // An ACL entry for bob on simplecaches resource 8, so deleting him must also remove it.
        AccessControls.createAccessControl("simplecaches", 8, bob, false, 1);
        assertEquals(204, http("DELETE", "/resources/users/" + bob, null, "Authorization", ADMIN).status);
        // user_deleted: RemoveFromGroupsHandler and acl/UserDeletedHandler removed the memberships and ACLs
        assertFalse(Groups.isUserInGroup(1, bob));
        assertTrue(AccessControls.getAccessControlList("simplecaches", 8).isEmpty());
        assertEquals(404, http("GET", "/resources/users/" + bob, null, "Authorization", ADMIN).status);
        // a session marked invalid is checked again on its next request (ValidateSession): bob is gone, so it ends
        new InvalidSessionsBindings().invalidateSession(bob);
        Reply gone = http("GET", "/resources/users/" + bob, null, "Cookie", bobSession);
        assertEquals(302, gone.status);
        assertEquals("/", gone.header("Location"));
        // Once the invalid session has been handled, bob's id is taken off the invalid-sessions
        // list.
        assertFalse(((List<?>) GlobalContext.zget("/storage/rainmaker/sessions/invalid")).contains(bob));
        // still logged in from the authenticated-user cache, but without a session nothing is allowed
        assertEquals(403, http("GET", "/resources/users/1", null, "Authorization", basic("bob", "bobpass1")).status);

        // refused: an empty user name, and a name already taken
        r = http("POST", "/resources/users", "{\"username\": \"\", \"email\": \"\"}", "Authorization", ADMIN);
        // An empty name is refused with status 500, and the body carries the reason text.
        assertEquals(500, r.status, r.body);
        assertTrue(r.body.contains("The user name must have 1 to 255 characters."), r.body);
        r = http("POST", "/resources/users", "{\"username\": \"admin\", \"email\": \"\"}", "Authorization", ADMIN);
        assertEquals(500, r.status, r.body);
        assertTrue(r.body.contains("The user admin already exists."), r.body);
    }

    @Test
    void groups() throws Exception {
        int carl = createUser("carl", "carlpass1");
        // The new group's id comes back in the reply and is used in the membership paths.
        Reply r = http("POST", "/resources/groups", "{\"name\": \"ops\", \"description\": \"Operators\"}", "Authorization", ADMIN);
        assertEquals(201, r.status, r.body);
        int ops = ((Number) json(r).get("id")).intValue();
        assertTrue(http("GET", "/resources/groups", null, "Authorization", ADMIN).body.contains("\"ops\""));

        // The member to add is given by user id in the body; the reply is 201.
        assertEquals(201, http("POST", "/resources/groups/" + ops + "/users", "{\"id\": " + carl + "}", "Authorization", ADMIN).status);
        r = http("GET", "/resources/groups/" + ops + "/users", null, "Authorization", ADMIN);
        assertTrue(r.body.contains("\"carl\""), r.body);
        // Removing the member answers 204, and the group no longer contains carl.
        assertEquals(204, http("DELETE", "/resources/groups/" + ops + "/users/" + carl, null, "Authorization", ADMIN).status);
        assertFalse(Groups.isUserInGroup(ops, carl));

        // Carl is added back directly, and the group gets an ACL entry, so the group deletion
        // below has both to clean up.
        Groups.addGroupMember(ops, carl);
        AccessControls.createAccessControl("simplecaches", 9, ops, true, 2);
        assertEquals(204, http("DELETE", "/resources/groups/" + ops, null, "Authorization", ADMIN).status);
        // group_deleted: RemoveUsersFromGroupHandler and acl/GroupDeletedHandler cleaned up
        assertFalse(Groups.isUserInGroup(ops, carl));
        assertTrue(AccessControls.getAccessControlList("simplecaches", 9).isEmpty());
        assertEquals(404, http("GET", "/resources/groups/" + ops, null, "Authorization", ADMIN).status);
    }

    @Test
    void accessControls() throws Exception {
        int dana = createUser("dana", "danapass1");
        String auth = basic("dana", "danapass1");
        // role 3 only: another user's record and an ACL-controlled resource are refused
        assertEquals(403, http("GET", "/resources/users/1", null, "Authorization", auth).status);
        assertEquals(200, http("GET", "/resources/users/" + dana, null, "Authorization", auth).status);
        // /resources/users/current resolves to the caller's own record.
        assertEquals("dana", json(http("GET", "/resources/users/current", null, "Authorization", auth)).get("username"));
        assertEquals(403, http("GET", "/resources/simplecaches/7/acl", null, "Authorization", auth).status);

        // The admin grants dana permission 1 on simplecaches resource 7, which becomes readable
        // for her.
        Reply r = http("POST", "/resources/simplecaches/7/acl", "{\"userid\": " + dana + ", \"permissions\": 1}", "Authorization", ADMIN);
        assertEquals(201, r.status, r.body);
        // The stored permission is exactly the value that was granted.
        assertEquals(Integer.valueOf(1), AccessControls.getAccessControl("simplecaches", 7, dana));
        r = http("GET", "/resources/simplecaches/7/acl", null, "Authorization", auth);
        assertEquals(200, r.status, r.body);
        // The ACL body is compact JSON, so the check expects no space after the colon.
        assertTrue(r.body.contains("\"permissions\":1"), r.body);
        // read access does not allow granting
        assertEquals(403, http("POST", "/resources/simplecaches/7/acl", "{\"userid\": 1, \"permissions\": 4}", "Authorization", auth).status);

        // a role change reaches ACLRuntimeCacheUpdater, which drops the user's cached ACLs
        ACLRuntimeCache.setPermission(dana, false, "simplecaches", 7, 4);
        // A cached permission of 4 is set first, so the role change has something to drop.
        Users.addUserRole(dana, 5);
        // -1 is what the cache returns once the user's entry is gone.
        assertEquals(-1, ACLRuntimeCache.getPermission(dana, false, "simplecaches", 7));
    }

    @Test
    void securitySettingsAndCsrf() throws Exception {
        // Both settings paths are turned on in one request.
        String on = "{\"/appliance/enableRESTCSRFProtection\": true, \"/storage/rainmaker/security/enableRESTCSRFProtection\": true}";
        Reply r = http("POST", "/resources/security", on, "Authorization", ADMIN);
        assertEquals(200, r.status, r.body);
        assertEquals(Boolean.TRUE, GlobalContext.zget("/appliance/enableRESTCSRFProtection"));
        try {
            // With CSRF protection on, the form log-in returns a Pzcsrf token header and a
            // pzerocsrfprotectsec cookie beside the session cookie.
            r = http("POST", "/login", "username=admin&password=passw0rd", "Content-Type", "application/x-www-form-urlencoded");
            String token = r.header("Pzcsrf");
            assertNotNull(token, r.headers.toString());
            // The Cookie header carries the session and the CSRF cookie, joined with "; ".
            String cookies = session(r) + "; " + r.headers.get("set-cookie").stream().filter(c -> c.startsWith("pzerocsrfprotectsec="))
                    .findFirst().get().split(";")[0];
            String group = "{\"name\": \"csrf\"}";
            // a POST with the token goes through; without it, it is refused (and the session ends)
            assertEquals(201, http("POST", "/resources/groups", group, "Cookie", cookies, "Pzcsrf", token).status);
            assertEquals(403, http("POST", "/resources/groups", group.replace("csrf", "csrf2"), "Cookie", cookies).status);
        } finally {
            // Replacing "true" with "false" turns both settings off again, in finally, so later
            // tests do not need tokens.
            String off = on.replace("true", "false");
            assertEquals(200, http("POST", "/resources/security", off, "Authorization", ADMIN).status);
        }
    }

    @Test
    void languageFromTheRequestLocales() throws Exception {
        String cookie = session(http("GET", "/resources/users/1", null, "Authorization", ADMIN));
        // German has the default weight 1 and English only 0.5, so the 404 text comes in German.
        Reply r = http("GET", "/resources/users/999", null, "Cookie", cookie, "Accept-Language", "de-DE, en;q=0.5");
        assertEquals(404, r.status);
        assertTrue(r.body.contains("Die Ressource wurde nicht gefunden."), r.body);
    }

    @Test
    void gridLogInAndAuthorization() throws Exception {
        int erin = createUser("erin", "erinpass1");
        Authenticator authenticator = new Authenticator();
        // A wrong password and a null credential are both refused with InvalidCredentialException.
        assertThrows(InvalidCredentialException.class, () -> authenticator.authenticate(new UserPasswordCredential("erin", "nope")));
        assertThrows(InvalidCredentialException.class, () -> authenticator.authenticate(null));
        // The subject's first principal carries the user name.
        Subject subject = authenticator.authenticate(new UserPasswordCredential("erin", "erinpass1"));
        assertEquals("erin", subject.getPrincipals().iterator().next().getName());

        // Ties the grid name to a collection and resource id, so the authorization can find erin's
        // ACL on simplecaches 21.
        GlobalContext.zput("/appliance/grids/erinGrid", Map.of("collection", "simplecaches", "resourceId", 21));
        AccessControls.createAccessControl("simplecaches", 21, erin, false, 2);
        ObjectGridAuthorization authorization = new ObjectGridAuthorization();
        // Permission 2 allows reading and writing the grid's maps.
        assertTrue(authorization.checkPermission(subject, new MapPermission("erinGrid.map1", "read")));
        assertTrue(authorization.checkPermission(subject, new MapPermission("erinGrid.map1", "write")));
        // It does not allow insert.
        assertFalse(authorization.checkPermission(subject, new MapPermission("erinGrid.map1", "insert")));
        // A grid with no entry under /appliance/grids grants nothing.
        assertFalse(authorization.checkPermission(subject, new MapPermission("otherGrid.map1", "read")));
    }

    @Test
    void ldapLogIn() throws Exception {
        // An in-memory directory with base dc=example,dc=com, listening on a loopback port chosen
        // by the system.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry and the people and groups branches must exist before entries under them
        // can be added.
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // User lara with a password, and a group ldapers listing her DN as a member.
        ldap.add("dn: uid=lara,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lara", "cn: Lara", "sn: L",
                "userPassword: larapass1");
        ldap.add("dn: cn=ldapers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: ldapers",
                "member: uid=lara,ou=people,dc=example,dc=com");
        ldap.startListening();
        // Both settings are kept so that finally can restore them.
        Object shipped = GlobalContext.zget("/appliance/rainmaker/security/ldap");
        Object shippedConfig = GlobalContext.zget("/config/security/userservice/ldap");
        try {
            // Users are searched by uid and groups by member DN, each with {0} filled in. A search
            // scope of 2 is the JNDI subtree scope, and the time limit is in milliseconds.
            Map<String, Object> settings = Map.of("jndiProviderUrl", "ldap://127.0.0.1:" + ldap.getListenPort(),
                    "jndiInitialContextFactory", "com.sun.jndi.ldap.LdapCtxFactory", "jndiSecurityAuthentication", "simple",
                    "ldapUserIdBaseDn", "ou=people,dc=example,dc=com", "ldapUserIdSearchFilterPattern", "(uid={0})",
                    "ldapGroupBaseDn", "ou=groups,dc=example,dc=com", "ldapGroupSearchFilterPattern", "(member={0})",
                    "ldapGroupAttributeType", "cn", "ldapSearchScope", 2, "ldapSearchTimeLimit", 10000);
            GlobalContext.zput("/appliance/rainmaker/security/ldap", settings);
            // what LDAPConfigListener does with it when the change notification arrives
            GlobalContext.zput("/config/security/userservice/ldap", settings);
            // Security is turned on so that log-ins go to the directory.
            GlobalContext.zput("/appliance/rainmaker/security/enabled", true);
            // A local group named like the directory group, which lara's directory membership maps
            // onto.
            Reply r = http("POST", "/resources/groups", "{\"name\": \"ldapers\"}", "Authorization", ADMIN);
            assertEquals(201, r.status, r.body);
            int ldapers = ((Number) json(r).get("id")).intValue();

            // A wrong directory password gets 401.
            assertEquals(401, http("GET", "/resources/groups", null, "Authorization", basic("lara", "wrong")).status);
            // The right password logs in, but the group list needs more rights than she has, so
            // 403.
            r = http("GET", "/resources/groups", null, "Authorization", basic("lara", "larapass1"));
            assertEquals(403, r.status, r.body);
            // the directory user now exists here too, with its directory groups
            Map<String, Object> lara = Users.getUserByName("lara");
            assertNotNull(lara);
            int id = ((Number) lara.get("id")).intValue();
            // Lara's cached directory groups include the local ldapers group's id.
            assertTrue(com.ibm.websphere.users.LdapGroupCache.getUserGroups(id).contains(ldapers));
            // Her own user record is readable with the directory password.
            assertEquals(200, http("GET", "/resources/users/" + id, null, "Authorization", basic("lara", "larapass1")).status);
        } finally {
            // Security is turned off and both LDAP settings restored before the directory shuts
            // down.
            GlobalContext.zput("/appliance/rainmaker/security/enabled", false);
            GlobalContext.zput("/appliance/rainmaker/security/ldap", shipped);
            GlobalContext.zput("/config/security/userservice/ldap", shippedConfig);
            ldap.shutDown(true);
        }
    }

    /** GET url (absolute) without following redirects; returns the Location it redirects to. */
    static String redirect(String url) throws Exception {
        // The JDK HttpClient does not follow redirects by default, so the 302 itself comes back.
        java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(302, r.statusCode(), r.body());
        // get() throws when there is no Location header.
        return r.headers().firstValue("Location").get();
    }

    @Test
    void oauthLogIn() throws Exception {
        // A sign-in server on a free port with client id and secret. Its map gives dev the space
        // space1 and eve the space space2.
        SignInServer signIn = new SignInServer(0, "xsa", "secret", Map.of("dev", List.of("space1"), "eve", List.of("space2")));
        // The property must already point to a readable file, whose text is copied into the
        // temporary file.
        String saved = System.getProperty("xs.collective.properties");
        java.nio.file.Path props = java.nio.file.Files.createTempFile("collective", ".properties");
        try {
            String endpoint = "https://127.0.0.1:" + signIn.getPort();
            // The copied properties get the sign-in endpoint and the client credentials appended;
            // the property then points at the copy.
            java.nio.file.Files.writeString(props, java.nio.file.Files.readString(java.nio.file.Path.of(saved))
                    + "\nBLUE_MIX_API_HOST=" + endpoint + "\nOAUTH_ID=xsa\nOAUTH_PASSWORD=secret\n");
            System.setProperty("xs.collective.properties", props.toString());
            // User names take the form name$space, matching the sign-in server's users and spaces.
            int dev = createUser("dev$space1", "devpass12");
            createUser("eve$space1", "evepass12");

            // The $ is sent URL-encoded as %24.
            Reply r = http("GET", "/bluemix/login?username=dev%24space1", null);
            assertEquals(302, r.status, r.body);
            // The log-in redirects to the sign-in server's authorize page with a numeric state.
            String authorize = r.header("Location");
            assertTrue(authorize.startsWith(endpoint + "/oauth/authorize?state="), authorize);
            // the sign-in server sends the browser back with a code and the state
            String callback = redirect(authorize).replaceFirst("^http://[^/]*", "");

            // a callback with the wrong state ends at the log-in page
            r = http("GET", callback.replaceAll("state=\\d+", "state=12345"), null);
            // A state that does not match sends the browser to the log-in page.
            assertTrue(r.header("Location").contains("/login?postLoginTargetURI="), r.headers.toString());

            r = http("GET", callback, null);
            // With the right state the callback logs dev in and redirects to the dashboard, and
            // its session cookie reads dev's record.
            assertEquals(302, r.status, r.body);
            assertEquals("/dashboard/monitor/ecaas/", r.header("Location"));
            assertEquals(200, http("GET", "/resources/users/" + dev, null, "Cookie", session(r)).status);
            // Even without a cookie, the entry path redirects to the same dashboard.
            assertEquals("/dashboard/monitor/ecaas/", http("GET", "/bluemix", null).header("Location"));

            // a user who is not a developer of the space ends at the log-in page
            r = http("GET", "/bluemix/login?username=eve%24space1", null);
            // Eve's callback is followed the same way, but she is not a developer of space1, so
            // she ends at the log-in page.
            r = http("GET", redirect(r.header("Location")).replaceFirst("^http://[^/]*", ""), null);
            assertTrue(r.header("Location").contains("/login?postLoginTargetURI="), r.headers.toString());

            // the grid accepts a token for its space only
            String code = redirect(authorize).replaceAll(".*code=(\\w+).*", "$1");
            // Another trip to the authorize page gives a fresh code, which is exchanged at the
            // token endpoint with the client's Basic credentials.
            java.net.http.HttpResponse<String> token = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                    java.net.URI.create(endpoint + "/oauth/token")).header("Authorization", basic("xsa", "secret"))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString("client_id=xsa&grant_type=authorization_code&code=" + code)).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            // The access token is read from the JSON reply.
            String tok = (String) ((Map<?, ?>) Json.decode(token.body())).get("access_token");
            Authenticator authenticator = new Authenticator();
            // The token is accepted for space1, and the subject is named after the user.
            assertEquals("dev$space1", authenticator.authenticate(new OAuthTokenCredential("dev$space1", tok, "space1"))
                    .getPrincipals().iterator().next().getName());
            // The same token for space2 is refused.
            assertThrows(InvalidCredentialException.class, () -> authenticator.authenticate(new OAuthTokenCredential("dev$space1", tok, "space2")));
        } finally {
            // The property is restored, the temporary file deleted and the sign-in server closed
            // even when an assertion fails.
            System.setProperty("xs.collective.properties", saved);
            java.nio.file.Files.delete(props);
            signIn.close();
        }
    }
}
