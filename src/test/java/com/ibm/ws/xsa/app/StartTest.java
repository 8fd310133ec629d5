package com.ibm.ws.xsa.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
        assertEquals(GlobalContext.zget("/appliance/rainmaker/mail/smtp"), GlobalContext.zget("/config/connection/defaults/smtp/hostname"));
        assertEquals(GlobalContext.zget("/appliance/rainmaker/security/enabled"), GlobalContext.zget("/storage/rainmaker/security/enabled"));
        assertEquals(GlobalContext.zget("/appliance/rainmaker/security/ldap"), GlobalContext.zget("/config/security/userservice/ldap"));
        assertEquals(GlobalContext.zget("/appliance/rainmaker/allowRegistration"), GlobalContext.zget("/storage/rainmaker/allowRegistration"));
        assertEquals(GlobalContext.zget("/appliance/logging/levels"), GlobalContext.zget("/config/logging/levels"));

        // a task left at /storage/task/inprogress runs once at the (next) start and is removed
        AtomicInteger runs = new AtomicInteger();
        GlobalContext.zput("/storage/task/inprogress", (Runnable) runs::incrementAndGet);
        new StartHandler().onStartDaemon();
        assertEquals(1, runs.get());
        assertFalse(GlobalContext.zcontains("/storage/task/inprogress"));
        new StartHandler().onStartDaemon();
        assertEquals(1, runs.get());
        // a value that is not a Runnable is removed without running
        GlobalContext.zput("/storage/task/inprogress", "not a task");
        new StartHandler().onStartDaemon();
        assertFalse(GlobalContext.zcontains("/storage/task/inprogress"));
    }
}
