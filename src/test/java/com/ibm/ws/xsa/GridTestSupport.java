/*
 * Sends requests to the back end as its default admin, after making sure the everyone group and
 * the admin exist. Before each request it points the grid's app settings at the back end's test
 * port. The session cookie from each reply is kept in a static field and sent on the next request,
 * so the session carries over between calls. The helpers decode replies as JSON, poll a task until
 * it is complete, and build maps from key and value pairs.
 */
package com.ibm.ws.xsa;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.users.Groups;
import com.ibm.websphere.users.Users;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * Requests to the started back end as its default admin (Basic log-in; the admin is made as the
 * start makes it), with the grid's tasks pointed at the back end's test port.
 */
public final class GridTestSupport {

    private GridTestSupport() {
    }

    public static HostTestSupport.Reply call(String method, String path, Object body) throws Exception {
        // start returns the port of the running back end, which is then written into
        // /config/xs/app as the target for the grid's tasks.
        int port = HostTestSupport.start();
        // The lock keeps concurrent callers from both finding user 1 missing and making the admin
        // twice.
        synchronized (GridTestSupport.class) {
            if (Users.getUser(1) == null) {
                Groups.createEveryoneGroup();
                Users.createAdmin();
            }
        }
        Map<String, Object> app = new HashMap<String, Object>();
        app.put("protocol", "http");
        app.put("host", "127.0.0.1");
        app.put("port", String.valueOf(port));
        GlobalContext.zput("/config/xs/app", app);
        // The user name comes from message RM02009 and the password from the configured default.
        String user = MessageUtils.message("en", "RM02009") + ":" + GlobalContext.zget("/config/rainmaker/admin/defaultPassword");
        HostTestSupport.Reply reply = HostTestSupport.http(method, path, body == null ? null : Json.encode(body), "Authorization",
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)), "Content-Type", "text/json",
                "Cookie", session);
        // the session (and its /user zone) is kept from one request to the next
        for (Map.Entry<String, List<String>> h : reply.headers.entrySet()) {
            // Only Set-Cookie headers are looked at, with the header name compared
            // case-insensitively. For any other header the loop runs over an empty list.
            for (String c : h.getKey().equalsIgnoreCase("Set-Cookie") ? h.getValue() : new java.util.ArrayList<String>()) {
                // Keeps only the name=value part before the first ";". A cookie not named
                // zsessionid leaves the kept session unchanged.
                session = c.startsWith("zsessionid=") ? c.split(";")[0] : session;
            }
        }
        return reply;
    }

    /**
     * Sent as the cookie until a reply sets a zsessionid cookie.
     */
    private static String session = "zsessionid=none";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> json(HostTestSupport.Reply reply) throws Exception {
        return (Map<String, Object>) Json.decode(reply.body);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> jsonList(HostTestSupport.Reply reply) throws Exception {
        return (List<Map<String, Object>>) Json.decode(reply.body);
    }

    /** Waits (at most 30 seconds) until the task is complete and returns it. */
    public static Map<String, Object> completed(String taskId) throws Exception {
        // The deadline is checked only after a poll, so at least one request is always made, and
        // there are 200 ms between polls.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            HostTestSupport.Reply r = call("GET", "/resources/tasks/" + taskId, null);
            // A status of 300 or more, or an empty body, is not an error here: the loop just keeps
            // polling.
            if (r.status < 300 && !r.body.isEmpty()) {
                Map<String, Object> task = json(r);
                if ("complete".equals(task.get("state"))) {
                    return task;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("task " + taskId + " did not complete: " + r.status + " " + r.body);
            }
            Thread.sleep(200);
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Reads pairs. An odd last key with no value is ignored, so map("a", 1, "b") gives {a=1}.
        // A key that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
