/*
 * Checks the path rules of the GlobalContext store: values and children at the same path, fields
 * after "#", listing, plain and recursive delete, and unknown zones. The request and event zones
 * are bound to the thread and exist only between beginRequest and endRequest; events nest on push
 * and pop. The user zone follows the zsessionid cookie across requests. A ZoneStore set for a zone
 * is told of every add, replace and delete.
 */
package zero.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import zero.core.context.zones.ZoneStore;
import zero.core.cookie.Cookie;

class GlobalContextPathTest {

    @Test
    void valuesChildrenFieldsAndSubtrees() {
        // A path can hold a value and still have children. "#f" names a field inside a map stored
        // at a path.
        GlobalContext.zput("/tmp/gct/a", "x");
        GlobalContext.zput("/tmp/gct/a/b", 1);
        GlobalContext.zput("/tmp/gct/a/c#f", "v");
        assertEquals("x", GlobalContext.zget("/tmp/gct/a"));
        assertEquals(Arrays.asList("b", "c"), GlobalContext.zlist("/tmp/gct/a"));
        // With true, zlist returns full paths instead of child names.
        assertEquals(Arrays.asList("/tmp/gct/a/b", "/tmp/gct/a/c"), GlobalContext.zlist("/tmp/gct/a", true));
        assertEquals("v", GlobalContext.zget("/tmp/gct/a/c#f"));
        // Writing a field makes c a map, and "/f" reaches the same field as "#f".
        assertTrue(GlobalContext.zget("/tmp/gct/a/c") instanceof Map);
        assertEquals("v", GlobalContext.zget("/tmp/gct/a/c/f"));
        assertFalse(GlobalContext.zcontains("/tmp/gct/a/c#g"));
        // The two-argument zget returns the default when the path or field is missing.
        assertEquals("d", GlobalContext.zget("/tmp/gct/a/c#g", "d"));
        assertTrue(GlobalContext.zdelete("/tmp/gct/a/c#f"));
        assertTrue(GlobalContext.zcontains("/tmp/gct/a/c"));
        // a plain delete keeps the children, a recursive one removes them
        assertTrue(GlobalContext.zdelete("/tmp/gct/a"));
        assertFalse(GlobalContext.zcontains("/tmp/gct/a"));
        assertEquals(1, GlobalContext.zget("/tmp/gct/a/b"));
        assertTrue(GlobalContext.zdelete("/tmp/gct", true));
        assertNull(GlobalContext.zget("/tmp/gct/a/b"));
        // After a recursive delete, zlist returns null, not an empty list.
        assertNull(GlobalContext.zlist("/tmp/gct"));
        assertFalse(GlobalContext.zdelete("/tmp/gct/a/b"));
        // A path whose first segment is not a known zone is rejected.
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zget("/nozone/x"));
    }

    @Test
    void requestAndEventAreThreadBoundAndEventsNest() throws Exception {
        // Outside a request, writing to the request zone throws, while reading it just gives null.
        assertThrows(IllegalStateException.class, () -> GlobalContext.zput("/request/x", 1));
        assertNull(GlobalContext.zget("/request/x"));
        GlobalContext.beginRequest();
        try {
            GlobalContext.zput("/request/x", 1);
            AtomicReference<Object> other = new AtomicReference<Object>("unset");
            // Another thread has no request bound, so it reads null even while this thread's
            // request is open.
            Thread t = new Thread(() -> other.set(GlobalContext.zget("/request/x")));
            t.start();
            t.join();
            assertNull(other.get());
            GlobalContext.pushEvent();
            GlobalContext.zput("/event/_name", "outer");
            // Each pushEvent starts an empty event zone, and popEvent brings back the one below
            // it.
            GlobalContext.pushEvent();
            assertNull(GlobalContext.zget("/event/_name"));
            GlobalContext.popEvent();
            assertEquals("outer", GlobalContext.zget("/event/_name"));
            GlobalContext.popEvent();
            GlobalContext.zput("/request/headers/in/X-Some-Header", "h");
            // Incoming header names are matched without case.
            assertEquals("h", GlobalContext.zget("/request/headers/in/x-some-header"));
            // zpost appends to a list at the path, so two posts give two cookies.
            GlobalContext.zpost("/request/cookies/out", new Cookie("a", "1"));
            GlobalContext.zpost("/request/cookies/out", new Cookie("b", "2"));
            assertEquals(2, ((List<?>) GlobalContext.zget("/request/cookies/out")).size());
        } finally {
            GlobalContext.endRequest();
        }
        // endRequest drops the request zone entirely.
        assertNull(GlobalContext.zget("/request/x"));
    }

    @Test
    void userZoneFollowsTheSessionCookie() {
        GlobalContext.beginRequest();
        String id;
        try {
            // With no incoming session cookie, the first write to the user zone starts a session
            // and queues a zsessionid cookie.
            GlobalContext.zput("/request/cookies/in", Collections.emptyMap());
            GlobalContext.zput("/user/name", "u1");
            Cookie c = (Cookie) ((List<?>) GlobalContext.zget("/request/cookies/out")).get(0);
            assertEquals("zsessionid", c.getName());
            id = c.getValue();
        } finally {
            GlobalContext.endRequest();
        }
        GlobalContext.beginRequest();
        try {
            assertNull(GlobalContext.zget("/user/name"));
            // A later request presenting that cookie sees the same user data.
            GlobalContext.zput("/request/cookies/in", Collections.singletonMap("zsessionid", Arrays.asList(new Cookie("zsessionid", id))));
            assertEquals("u1", GlobalContext.zget("/user/name"));
            // Invalidating the session and then setting the same id leaves the user zone empty.
            GlobalContext.zpost("/user#invalidate", true);
            GlobalContext.zpost("/user#setsession", id);
            assertNull(GlobalContext.zget("/user/name"));
        } finally {
            GlobalContext.endRequest();
        }
    }

    @Test
    void zoneStoreSeesAddsUpdatesAndDeletes() {
        List<String> seen = new ArrayList<String>();
        // Keys reach the store relative to the zone. A new key arrives with Context.NO_VALUE as
        // its old value, which the test records as "+", and a replacement as "!".
        GlobalContext.setZoneStore("app", new ZoneStore() {
            public boolean store(String key, Object value, Object oldvalue) {
                seen.add((oldvalue == Context.NO_VALUE ? "+" : "!") + key);
                return true;
            }

            public boolean delete(String key) {
                seen.add("-" + key);
                return true;
            }
        });
        try {
            GlobalContext.zput("/app/zs/k", 1);
            GlobalContext.zput("/app/zs/k", 2);
            GlobalContext.zput("/app/zs/k/c", 3);
            // A recursive delete reports the parent before its child, each as a separate delete.
            GlobalContext.zdelete("/app/zs", true);
        } finally {
            // Removes the store again so that later writes to the app zone go unobserved.
            GlobalContext.setZoneStore("app", null);
        }
        assertEquals(Arrays.asList("+zs/k", "!zs/k", "+zs/k/c", "-zs/k", "-zs/k/c"), seen);
    }
}
