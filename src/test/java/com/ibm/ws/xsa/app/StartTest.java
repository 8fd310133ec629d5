/*
 * Starts the host and checks that the start listeners have copied each configured /appliance value
 * to its /config or /storage target. It then calls StartHandler.onStartDaemon directly to check
 * what happens to whatever is stored at /storage/task/inprogress. The copy check polls, because a
 * copy can lag behind a change made shortly before by another test.
 */
package com.ibm.ws.xsa.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import zero.core.DaemonManager;
import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/**
 * Job 1: the start loads config/zero.config and the registry and fires startDaemon, whose
 * listeners copy the configured appliance values where their code says.
 */
class StartTest {

    @Test
    void startDaemonAppliesTheConfiguredValuesAndRunsAPendingTaskOnce() throws Exception {
        HostTestSupport.start();
        assertEquals(DaemonManager.State.STARTED, DaemonManager.getState());
        assertNotNull(GlobalContext.zget("/appliance/rainmaker/mail/smtp"));
        // Each row pairs a source path with the path its value must be copied to.
        String[][] copies = { { "/appliance/rainmaker/mail/smtp", "/config/connection/defaults/smtp/hostname" },
                { "/appliance/rainmaker/security/enabled", "/storage/rainmaker/security/enabled" },
                { "/appliance/rainmaker/security/ldap", "/config/security/userservice/ldap" },
                { "/appliance/rainmaker/allowRegistration", "/storage/rainmaker/allowRegistration" },
                { "/appliance/logging/levels", "/config/logging/levels" } };
        // (other tests in this JVM may have changed a value shortly before; its notification then
        // brings the copy up to date a little later)
        for (int i = 0; i < 50 && !copied(copies); i++) {
            Thread.sleep(200);
        }
        for (String[] c : copies) {
            assertEquals(GlobalContext.zget(c[0]), GlobalContext.zget(c[1]), c[1]);
        }

        // a task left at /storage/task/inprogress runs once at the (next) start and is removed
        AtomicInteger runs = new AtomicInteger();
        // The stored task is a Runnable that counts its own runs, so the counter shows how often a
        // start ran it.
        GlobalContext.zput("/storage/task/inprogress", (Runnable) runs::incrementAndGet);
        new StartHandler().onStartDaemon();
        assertEquals(1, runs.get());
        assertFalse(GlobalContext.zcontains("/storage/task/inprogress"));
        // The second start finds nothing stored, so the count stays at 1.
        new StartHandler().onStartDaemon();
        assertEquals(1, runs.get());
        // a value that is not a Runnable is removed without running
        GlobalContext.zput("/storage/task/inprogress", "not a task");
        new StartHandler().onStartDaemon();
        assertFalse(GlobalContext.zcontains("/storage/task/inprogress"));
    }

    /**
     * True only when every source equals its target by Objects.equals, so a pair where both values
     * are missing also counts as copied.
     */
    private static boolean copied(String[][] copies) {
        for (String[] c : copies) {
            if (!Objects.equals(GlobalContext.zget(c[0]), GlobalContext.zget(c[1]))) {
                return false;
            }
        }
        return true;
    }
}
