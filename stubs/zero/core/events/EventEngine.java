// Stand-in for the web runtime's event engine (the zero.* host, which can't be had): fires an event at the
// handlers of the registry (config/handlers.json) whose events name it and whose conditions hold.
package zero.core.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.OneDispatcher;

public class EventEngine {

    /**
     * One registry entry: {"class": handler class, "events": [names], "uri": pattern for HTTP events
     * ("{name}" captures a segment into /request/params/name, a trailing "*" matches the rest),
     * "rest": true maps GET/POST/PUT/DELETE to list/retrieve/create/update/delete, "secured": true
     * runs the security events for the route, "conditions": ["/path=value", ...]}.
     */
    public static final class Entry {
        public final String className;
        public final List<String> events;
        public final String uri;
        public final boolean secured;
        public final boolean rest;
        public final List<String> conditions;

        @SuppressWarnings("unchecked")
        public Entry(Map<String, Object> m) {
            className = (String) m.get("class");
            events = (List<String>) m.get("events");
            uri = (String) m.get("uri");
            secured = Boolean.TRUE.equals(m.get("secured"));
            rest = Boolean.TRUE.equals(m.get("rest"));
            conditions = m.containsKey("conditions") ? (List<String>) m.get("conditions") : new ArrayList<String>();
        }

        /** Path parameters when path matches uri (collection and member for rest), else null. */
        public Map<String, String> match(String path) {
            if (uri == null) {
                return new LinkedHashMap<String, String>();
            }
            if (path == null) {
                return null;
            }
            String[] p = uri.split("/");
            String[] s = path.split("/");
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*") && i == p.length - 1) {
                    return params;
                }
                if (i >= s.length) {
                    return null;
                }
                if (p[i].startsWith("{") && p[i].endsWith("}")) {
                    params.put(p[i].substring(1, p[i].length() - 1), s[i]);
                } else if (!p[i].equals(s[i])) {
                    return null;
                }
            }
            if (s.length == p.length) {
                return params;
            }
            if (rest && s.length == p.length + 1) {
                params.put(p[p.length - 1] + "Id", s[p.length]);
                return params;
            }
            return null;
        }

        boolean conditionsHold() {
            for (String c : conditions) {
                int eq = c.indexOf('=');
                Object v = GlobalContext.zget(c.substring(0, eq));
                if (v == null || !String.valueOf(v).equals(c.substring(eq + 1))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final List<Entry> registry = new CopyOnWriteArrayList<Entry>();

    public static void register(Entry e) {
        registry.add(e);
    }

    public static List<Entry> getRegistry() {
        return registry;
    }

    public static Map<String, Object> fire(String name, Map<String, Object> event) {
        return fire(name, event, null);
    }

    /**
     * Pushes /event (_name plus the map), calls on&lt;Name&gt;() of each handler registered for name
     * whose conditions (and uri, for a request) hold, and returns the /event values at the end.
     */
    public static Map<String, Object> fire(String name, Map<String, Object> event, OneDispatcher dispatcher) {
        GlobalContext.pushEvent();
        try {
            GlobalContext.zput("/event/_name", name);
            if (event != null) {
                for (Map.Entry<String, Object> e : event.entrySet()) {
                    GlobalContext.zput("/event/" + e.getKey(), e.getValue());
                }
            }
            String path = (String) GlobalContext.zget("/request/path");
            String method = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Entry e : registry) {
                if (!e.events.contains(name) || (e.uri != null && e.match(path) == null) || !e.conditionsHold()) {
                    continue;
                }
                invoke(e.className, method);
                if (dispatcher != null) {
                    break;
                }
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            List<String> keys = GlobalContext.zlist("/event");
            if (keys != null) {
                for (String k : keys) {
                    if (GlobalContext.zcontains("/event/" + k)) {
                        result.put(k, GlobalContext.zget("/event/" + k));
                    }
                }
            }
            return result;
        } finally {
            GlobalContext.popEvent();
        }
    }

    private static void invoke(String className, String methodName) {
        try {
            Class<?> c = Class.forName(className);
            Method m = c.getMethod(methodName);
            m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("handler " + className + "." + methodName + ": " + e, e);
        }
    }
}
