// Stand-in for the web runtime's global context (the zero.* host, which can't be had): a tree of
// values keyed by path, with global, thread-bound (/request, /event) and session-bound (/user) zones.
package zero.core.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import zero.core.context.zones.ZoneStore;
import zero.core.cookie.Cookie;

public class GlobalContext {

    /** One key of the tree: it may hold a value and have children. */
    static final class Node {
        Object value = Context.NO_VALUE;
        final Map<String, Node> children = new LinkedHashMap<String, Node>();
    }

    private static final String[] GLOBAL_ZONES = { "config", "storage", "appliance", "tmp", "app", "connection" };
    private static final Map<String, Node> globals = new ConcurrentHashMap<String, Node>();
    private static final Map<String, Node> sessions = new ConcurrentHashMap<String, Node>();
    private static final Map<String, ZoneStore> stores = new ConcurrentHashMap<String, ZoneStore>();
    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();
    private static final ThreadLocal<Node> request = new ThreadLocal<Node>();
    private static final ThreadLocal<Deque<Node>> events = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<String> session = new ThreadLocal<String>();

    static {
        for (String z : GLOBAL_ZONES) {
            globals.put(z, new Node());
        }
    }

    // ---- host side: binding of the thread-bound zones and zone stores ----

    /** Binds a fresh /request zone to this thread (null unbinds it and the session). */
    public static void beginRequest() {
        request.set(new Node());
        session.remove();
    }

    public static void endRequest() {
        request.remove();
        session.remove();
    }

    /** Pushes a new /event zone for a fire (nests for a fire inside a fire). */
    public static void pushEvent() {
        events.get().push(new Node());
    }

    public static void popEvent() {
        events.get().pop();
    }

    /** Writes to the global zone name (e.g. "appliance") are passed on to store. */
    public static void setZoneStore(String zone, ZoneStore store) {
        if (store == null) {
            stores.remove(zone);
        } else {
            stores.put(zone, store);
        }
    }

    // ---- the API the application calls ----

    public static Object zget(String path) {
        return zget(path, null);
    }

    public static Object zget(String path, Object defaultValue) {
        synchronized (GlobalContext.class) {
            int hash = path.indexOf('#');
            Node n = find(hash < 0 ? path : path.substring(0, hash), false);
            if (n == null && hash < 0) {
                return inMapValue(path, defaultValue);
            }
            if (n == null || n.value == Context.NO_VALUE) {
                return defaultValue;
            }
            if (hash < 0) {
                return "appliance".equals(zoneOf(path)) ? copy(n.value) : n.value;
            }
            if (!(n.value instanceof Map)) {
                return defaultValue;
            }
            Map<?, ?> m = (Map<?, ?>) n.value;
            String field = path.substring(hash + 1);
            return m.containsKey(field) ? m.get(field) : defaultValue;
        }
    }

    public static boolean zcontains(String path) {
        synchronized (GlobalContext.class) {
            int hash = path.indexOf('#');
            Node n = find(hash < 0 ? path : path.substring(0, hash), false);
            if (n == null || n.value == Context.NO_VALUE) {
                return false;
            }
            return hash < 0 || (n.value instanceof Map && ((Map<?, ?>) n.value).containsKey(path.substring(hash + 1)));
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean zput(String path, Object value) {
        Object old;
        String zone;
        synchronized (GlobalContext.class) {
            int hash = path.indexOf('#');
            String base = hash < 0 ? path : path.substring(0, hash);
            Node n = find(base, true);
            old = n.value;
            if (hash < 0) {
                // The appliance zone is a shared store: it keeps (and zget hands out) copies, not the caller's objects.
                n.value = "appliance".equals(zoneOf(base)) ? copy(value) : value;
            } else {
                Map<String, Object> m = n.value instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) n.value)
                        : new LinkedHashMap<String, Object>();
                m.put(path.substring(hash + 1), value);
                n.value = m;
            }
            zone = zoneOf(base);
            path = base;
            value = n.value;
        }
        ZoneStore store = stores.get(zone);
        if (store != null) {
            store.store(relative(path), value, old);
        }
        return true;
    }

    public static boolean zdelete(String path) {
        return zdelete(path, false);
    }

    /** Removes the value at path; with recursive, also the subtree below it. */
    @SuppressWarnings("unchecked")
    public static boolean zdelete(String path, boolean recursive) {
        List<String> removed = new ArrayList<String>();
        Object fieldOld = null;
        Object fieldNew = null;
        String zone;
        synchronized (GlobalContext.class) {
            int hash = path.indexOf('#');
            String base = hash < 0 ? path : path.substring(0, hash);
            Node n = find(base, false);
            if (n == null) {
                return false;
            }
            zone = zoneOf(base);
            if (hash >= 0) {
                if (!(n.value instanceof Map) || !((Map<?, ?>) n.value).containsKey(path.substring(hash + 1))) {
                    return false;
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) n.value);
                m.remove(path.substring(hash + 1));
                fieldOld = n.value;
                n.value = m;
                fieldNew = m;
            } else {
                if (n.value != Context.NO_VALUE) {
                    removed.add(base);
                }
                n.value = Context.NO_VALUE;
                if (recursive) {
                    collect(base, n, removed);
                    n.children.clear();
                }
                prune(base);
            }
            path = base;
        }
        ZoneStore store = stores.get(zone);
        if (store != null && fieldNew != null) {
            store.store(relative(path), fieldNew, fieldOld);
            return true;
        }
        if (store != null) {
            for (String p : removed) {
                store.delete(relative(p));
            }
        }
        return fieldNew != null || !removed.isEmpty();
    }

    /** Child names of path (full paths with absolute), or null when path has no children. */
    public static List<String> zlist(String path) {
        return zlist(path, false);
    }

    public static List<String> zlist(String path, boolean absolute) {
        synchronized (GlobalContext.class) {
            Node n = find(path, false);
            if (n == null) {
                return null;
            }
            List<String> l = new ArrayList<String>();
            for (String c : n.children.keySet()) {
                l.add(absolute ? strip(path) + "/" + c : c);
            }
            return l;
        }
    }

    /** The subtree at path as text, one "path = value" line per stored value. */
    public static String zdump(String path) {
        synchronized (GlobalContext.class) {
            StringBuilder sb = new StringBuilder();
            Node n = find(path, false);
            if (n != null) {
                dump(strip(path), n, sb);
            }
            return sb.toString();
        }
    }

    /**
     * Operations: append to a List at /request/cookies/out (or any list path), /user#setsession,
     * /user#save, /user#invalidate, /appliance#lock and /appliance#unlock (value = key to lock).
     */
    @SuppressWarnings("unchecked")
    public static boolean zpost(String path, Object value) {
        int hash = path.indexOf('#');
        if (hash >= 0) {
            String op = path.substring(hash + 1);
            String base = path.substring(0, hash);
            if (base.equals("/user")) {
                if (op.equals("setsession")) {
                    // A new session id: its cookie goes out, and the new user zone knows its id.
                    session.set((String) value);
                    Cookie c = new Cookie((String) zget("/config/userZone/cookieName", "zsessionid"), (String) value);
                    c.setPath("/");
                    c.setHttpOnly(true);
                    zpost("/request/cookies/out", c);
                    zput("/user/zsessionid", value);
                    return true;
                }
                if (op.equals("invalidate")) {
                    String id = currentSession(false);
                    if (id != null) {
                        sessions.remove(id);
                    }
                    session.remove();
                    return true;
                }
                if (op.equals("save")) {
                    return currentSession(true) != null;
                }
            }
            if (op.equals("lock") || op.equals("unlock")) {
                String key = (String) value;
                String full = key.startsWith(base + "/") ? key : base + (key.startsWith("/") ? key : "/" + key);
                ReentrantLock lock = locks.computeIfAbsent(full, k -> new ReentrantLock());
                if (op.equals("lock")) {
                    lock.lock();
                } else if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
                return true;
            }
            throw new IllegalArgumentException("unsupported operation " + path);
        }
        synchronized (GlobalContext.class) {
            Object cur = zget(path);
            List<Object> l = cur instanceof List ? (List<Object>) cur : new ArrayList<Object>();
            if (value instanceof List) {
                l.addAll((List<Object>) value);
            } else {
                l.add(value);
            }
            if (cur != l) {
                zput(path, l);
            }
            return true;
        }
    }

    // ---- internals ----

    private static String strip(String path) {
        return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<Object, Object>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                m.put(e.getKey(), copy(e.getValue()));
            }
            return m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object o : (List<Object>) value) {
                l.add(copy(o));
            }
            return l;
        }
        return value;
    }

    private static String zoneOf(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int i = p.indexOf('/');
        return i < 0 ? p : p.substring(0, i);
    }

    private static String relative(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        int i = p.indexOf('/');
        return i < 0 ? "" : p.substring(i + 1);
    }

    private static Node zoneRoot(String zone, boolean create) {
        if (zone.equals("request")) {
            Node r = request.get();
            if (r == null && create) {
                throw new IllegalStateException("/request is not available outside a request");
            }
            return r;
        }
        if (zone.equals("event")) {
            Deque<Node> d = events.get();
            if (d.isEmpty() && create) {
                // a thread writing /event outside any fire (such as a task runner) gets its own
                d.push(new Node());
            }
            return d.peek();
        }
        if (zone.equals("user")) {
            String id = currentSession(create);
            return id == null ? null : sessions.computeIfAbsent(id, k -> new Node());
        }
        Node g = globals.get(zone);
        if (g == null) {
            throw new IllegalArgumentException("unknown zone /" + zone);
        }
        return g;
    }

    /** The session id: set by /user#setsession, or the session cookie; a new one when create. */
    @SuppressWarnings("unchecked")
    private static String currentSession(boolean create) {
        String id = session.get();
        if (id != null) {
            return id;
        }
        if (request.get() == null) {
            return null;
        }
        String name = (String) zget("/config/userZone/cookieName", "zsessionid");
        Object cookies = zget("/request/cookies/in");
        if (cookies instanceof Map) {
            List<Cookie> l = ((Map<String, List<Cookie>>) cookies).get(name);
            if (l != null && !l.isEmpty()) {
                id = l.get(0).getValue();
            }
        }
        if (id == null && create) {
            id = UUID.randomUUID().toString();
            Cookie c = new Cookie(name, id);
            c.setPath("/");
            c.setHttpOnly(true);
            zpost("/request/cookies/out", c);
        }
        if (id != null) {
            session.set(id);
        }
        return id;
    }

    private static Node find(String path, boolean create) {
        String[] parts = strip(path).split("/");
        if (parts.length < 2 || !parts[0].isEmpty()) {
            throw new IllegalArgumentException("invalid path " + path);
        }
        Node n = zoneRoot(parts[1], create);
        for (int i = 2; n != null && i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            Node c = n.children.get(parts[i]);
            if (c == null && i == 4 && parts[1].equals("request") && parts[2].equals("headers")) {
                // header names are matched without regard to case
                for (Map.Entry<String, Node> e : n.children.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(parts[i])) {
                        c = e.getValue();
                    }
                }
            }
            if (c == null && create) {
                c = new Node();
                n.children.put(parts[i], c);
            }
            n = c;
        }
        return n;
    }

    /** A path that goes on below a key holding a Map reads into the Map: /event/session/username. */
    private static Object inMapValue(String path, Object defaultValue) {
        String p = strip(path);
        int i = p.lastIndexOf('/');
        List<String> rest = new ArrayList<String>();
        Node n = null;
        while (i > 0 && n == null) {
            rest.add(0, p.substring(i + 1));
            p = p.substring(0, i);
            i = p.lastIndexOf('/');
            n = i > 0 ? find(p, false) : null;
        }
        if (n == null) {
            return defaultValue;
        }
        Object v = n.value;
        for (String k : rest) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(k)) {
                return defaultValue;
            }
            v = ((Map<?, ?>) v).get(k);
        }
        return v;
    }

    private static void collect(String path, Node n, List<String> out) {
        for (Map.Entry<String, Node> e : n.children.entrySet()) {
            String p = path + "/" + e.getKey();
            if (e.getValue().value != Context.NO_VALUE) {
                out.add(p);
            }
            collect(p, e.getValue(), out);
        }
    }

    /** Drops empty keys on the way up from path. */
    private static void prune(String path) {
        String p = strip(path);
        while (p.indexOf('/', 1) > 0) {
            int i = p.lastIndexOf('/');
            Node parent = find(p.substring(0, i), false);
            if (parent == null) {
                return;
            }
            Node n = parent.children.get(p.substring(i + 1));
            if (n == null || n.value != Context.NO_VALUE || !n.children.isEmpty()) {
                return;
            }
            parent.children.remove(p.substring(i + 1));
            p = p.substring(0, i);
        }
    }

    private static void dump(String path, Node n, StringBuilder sb) {
        if (n.value != Context.NO_VALUE) {
            sb.append(path).append(" = ").append(n.value).append('\n');
        }
        for (Map.Entry<String, Node> e : n.children.entrySet()) {
            dump(path + "/" + e.getKey(), e.getValue(), sb);
        }
    }
}
