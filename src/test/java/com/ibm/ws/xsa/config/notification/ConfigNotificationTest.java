package com.ibm.ws.xsa.config.notification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.Main;
import zero.core.context.GlobalContext;

/**
 * Job 2: a change under /appliance goes through WXSNotificationStore and Generator, which POSTs it to
 * https://127.0.0.1:443/resources/notification/events (the host, serving HTTPS there), where
 * Handler.onPOST passes it to the listeners registered with Factory.
 */
class ConfigNotificationTest {

    private final List<String> seen = new ArrayList<String>();

    @Test
    void applianceChangesReachListenersThroughTheNotificationPost() throws Exception {
        HostTestSupport.start();
        startHttpsOn443();
        try {
            Factory.addKeyListener("/appliance/cnt", new Listener() {
                public void keyAdded(String key) { note("+" + key); }
                public void valueUpdated(String key) { note("!" + key); }
                public void keyDeleted(String key) { note("-" + key); }
            });
            GlobalContext.zput("/appliance/cnt/k", "a");
            awaitSeen("+/appliance/cnt/k");
            GlobalContext.zput("/appliance/cnt/k", "b");
            awaitSeen("!/appliance/cnt/k");
            GlobalContext.zdelete("/appliance/cnt/k");
            awaitSeen("-/appliance/cnt/k");
        } finally {
            Main.stopHttps();
        }
    }

    private void note(String s) {
        synchronized (seen) {
            seen.add(s);
            seen.notifyAll();
        }
    }

    private void awaitSeen(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (seen) {
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                seen.wait(200);
            }
            assertTrue(seen.contains(event), event + " not in " + seen);
        }
    }

    /** Port 443 is fixed in Generator; another test run on this machine may hold it for a while. */
    private static void startHttpsOn443() throws IOException, InterruptedException {
        for (int i = 0;; i++) {
            try {
                Main.startHttps(443);
                return;
            } catch (BindException e) {
                if (i >= 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
