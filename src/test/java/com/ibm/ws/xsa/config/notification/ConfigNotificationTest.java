/*
 * Makes configuration changes through GlobalContext and then waits for their effects, because the
 * listeners are reached asynchronously over the notification POST. The first test records key
 * events from a listener into seen and waits on that list. The second saves the SMTP and log level
 * values, changes and deletes them, checks what the listeners wrote, and restores them in finally.
 * Both need HTTPS on port 443 and are skipped, not failed, when it cannot be bound within about 30
 * seconds.
 */
package com.ibm.ws.xsa.config.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.Main;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

/**
 * Job 2: a change under /appliance goes through WXSNotificationStore and Generator, which POSTs it to
 * https://127.0.0.1:443/resources/notification/events (the host, serving HTTPS there), where
 * Handler.onPOST passes it to the listeners registered with Factory.
 */
class ConfigNotificationTest {

    private static final String SMTP = "/appliance/rainmaker/mail/smtp";
    private static final String SMTP_HOST = "/config/connection/defaults/smtp/hostname";
    private static final String LEVELS = "/appliance/logging/levels";

    /**
     * Written by listener callbacks on other threads and read by the test thread. Every access
     * holds its monitor, and note() wakes awaitSeen().
     */
    private final List<String> seen = new ArrayList<String>();

    @Test
    void applianceChangesReachListenersThroughTheNotificationPost() throws Exception {
        HostTestSupport.start();
        assumeTrue(serveHttpsOn443(), "port 443 is held by another process");
        // Each event is recorded as a sign for its kind followed by the key: + for added, ! for
        // updated, - for deleted.
        Factory.addKeyListener("/appliance/cnt", new Listener() {
            public void keyAdded(String key) { note("+" + key); }
            public void valueUpdated(String key) { note("!" + key); }
            public void keyDeleted(String key) { note("-" + key); }
        });
        // The put, the update and the delete are each awaited before the next step, so each kind
        // of event is checked on its own.
        GlobalContext.zput("/appliance/cnt/k", "a");
        awaitSeen("+/appliance/cnt/k");
        GlobalContext.zput("/appliance/cnt/k", "b");
        awaitSeen("!/appliance/cnt/k");
        GlobalContext.zdelete("/appliance/cnt/k");
        awaitSeen("-/appliance/cnt/k");
    }

    /** Job 3: SMTP and log level changes at run time reach SMTPConfigListener and LogLevelConfigListener. */
    @Test
    void smtpAndLogLevelChangesReachTheirListenersAtRunTime() throws Exception {
        HostTestSupport.start();
        assumeTrue(serveHttpsOn443(), "port 443 is held by another process");
        Object smtp = GlobalContext.zget(SMTP);
        Object levels = GlobalContext.zget(LEVELS);
        Logger probe = Logger.getLogger("com.ibm.ws.xsa.cnt");
        Logger dropped = Logger.getLogger("com.ibm.ws.xsa");
        try {
            GlobalContext.zput(SMTP, "mail.example.test");
            // The SMTP host written under /appliance must appear as the connection default
            // hostname, and must vanish when the key is deleted.
            await(() -> "mail.example.test".equals(GlobalContext.zget(SMTP_HOST)));
            GlobalContext.zdelete(SMTP);
            await(() -> !GlobalContext.zcontains(SMTP_HOST));

            Map<String, String> changed = Collections.singletonMap("com.ibm.ws.xsa.cnt", "FINE");
            GlobalContext.zput(LEVELS, changed);
            await(() -> Level.FINE.equals(probe.getLevel()));
            assertEquals(changed, GlobalContext.zget("/config/logging/levels"));
            // a logger no longer named is reset, and the levels are saved for the next start
            assertNull(dropped.getLevel());
            // The levels are read back from the admin console logging file that the configuration
            // names, to check they were saved there too.
            File saved = new File((String) GlobalContext.zget("/config/xsa/adminConsoleLoggingConfigFile"));
            assertEquals(changed, ConfigLoader.parseFile(saved).get("/config/logging/levels"));
        } finally {
            GlobalContext.zput(SMTP, smtp);
            GlobalContext.zput(LEVELS, levels);
            // Waits until the restored values have reached their listeners, so the next test
            // starts from the saved state.
            await(() -> smtp.equals(GlobalContext.zget(SMTP_HOST)) && levels.equals(GlobalContext.zget("/config/logging/levels")));
        }
    }

    /**
     * Rechecks the condition up to 100 times, 200 ms apart, for about 20 seconds, then asserts it
     * once more and fails if it still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void note(String s) {
        synchronized (seen) {
            seen.add(s);
            seen.notifyAll();
        }
    }

    private void awaitSeen(String event) throws InterruptedException {
        // Waits up to 20 seconds. wait(200) releases the monitor so note() can add events, and it
        // wakes on notifyAll or after 200 ms to recheck the deadline.
        long end = System.currentTimeMillis() + 20000;
        synchronized (seen) {
            while (!seen.contains(event) && System.currentTimeMillis() < end) {
                seen.wait(200);
            }
            assertTrue(seen.contains(event), event + " not in " + seen);
        }
    }

    /** Port 443 is fixed in Generator; another test run on this machine may hold it for a while. */
    static boolean serveHttpsOn443() throws InterruptedException {
        // Tries up to 60 times, 500 ms apart, for about 30 seconds, retrying each time startHttps
        // throws IOException.
        for (int i = 0; i < 60; i++) {
            try {
                Main.startHttps(443);
                return true;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        return false;
    }
}
