// Stand-in for the grid's host blocking service: a host that collects "hostBlockingStrikes"
// failed log-ins (default 5) within "hostBlockingTime" seconds (default 300) is blocked for
// "hostBlockingTime" seconds and the listener is told. White-listed hosts never get strikes.
package com.ibm.ws.objectgrid.security.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostBlocker {
    private static int maxStrikes = 5;
    private static long blockMillis = 300000L;
    private static HostBlockedListener listener;
    private static final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    private static final Map<String, long[]> strikes = new HashMap<String, long[]>(); // host -> {count, first}
    private static final Map<String, Long> blocked = new HashMap<String, Long>();

    public static void configure(Properties props) {
        if (props != null) {
            maxStrikes = Integer.parseInt(props.getProperty("hostBlockingStrikes", String.valueOf(maxStrikes)).trim());
            blockMillis = 1000L * Long.parseLong(props.getProperty("hostBlockingTime", String.valueOf(blockMillis / 1000)).trim());
        }
    }

    public static void setHostBlockedListener(HostBlockedListener l) {
        listener = l;
    }

    public static void addToWhitelist(String host) {
        whitelist.add(host);
    }

    public static boolean isHostWhitelisted(String host) {
        return host != null && whitelist.contains(host);
    }

    public static synchronized boolean isHostBlocked(String host) {
        Long since = host == null ? null : blocked.get(host);
        if (since == null) {
            return false;
        }
        if (System.currentTimeMillis() - since >= blockMillis) {
            blocked.remove(host);
            return false;
        }
        return true;
    }

    public static void addStrike(String host) {
        if (host == null || isHostWhitelisted(host)) {
            return;
        }
        long now = System.currentTimeMillis();
        HostBlockedListener notify = null;
        synchronized (HostBlocker.class) {
            long[] s = strikes.get(host);
            if (s == null || now - s[1] >= blockMillis) {
                s = new long[] {0, now};
                strikes.put(host, s);
            }
            if (++s[0] >= maxStrikes) {
                strikes.remove(host);
                blocked.put(host, now);
                notify = listener;
            }
        }
        if (notify != null) {
            notify.hostBlocked(host, now);
        }
    }
}
