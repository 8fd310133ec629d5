/*
 * Checks how ExtendedManagedApp finds an app's processes from the pid files under the app home,
 * then stops them. Two sleep processes stand in for the app's processes, one started in the app
 * home. Each test kills both sleeps in finally, so a failed test does not leave them running. The
 * second test also points the disk root at a temp folder, so that the stopped marker is found next
 * to it, and puts the old root back afterwards.
 */
package com.ibm.websphere.xsa.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.GlobalContext;

class ExtendedManagedAppTest {

    @Test
    void readsTheAppsPidFilesAndStopsItsProcesses(@TempDir Path appHome) throws Exception {
        Path zsoDir = Files.createDirectories(appHome.resolve(".zero/private/zso"));
        Path instance = Files.createDirectories(appHome.resolve(".zero/private/instance/1"));
        // the zso process runs in the app home, as the pid check through /proc/<pid>/cwd expects
        Process zso = new ProcessBuilder("sleep", "60").directory(appHome.toFile()).start();
        // The second sleep runs in the test's own working folder, so only the zso process is tied
        // to the app home.
        Process jvm = new ProcessBuilder("sleep", "60").start();
        try {
            // Each pid file holds the pid and a trailing newline.
            Files.writeString(zsoDir.resolve("zso.pid"), zso.pid() + "\n");
            Files.writeString(instance.resolve("zero.pid"), jvm.pid() + "\n");
            ExtendedManagedApp app = new ExtendedManagedApp(appHome.toFile());

            assertTrue(app.isJVMRunning());
            assertEquals("Process[pid=" + jvm.pid() + "]", app.getJavaProcess().toString());
            assertEquals("Process[pid=" + zso.pid() + "]", app.getZSOProcess().toString());
            // With both processes alive, didLaunch with a 5-second limit returns 0.
            assertEquals(0, app.didLaunch(5000));

            assertTrue(app.killApp());
            assertTrue(zso.waitFor(10, TimeUnit.SECONDS) && jvm.waitFor(10, TimeUnit.SECONDS));
            // Stopping the app also removes both pid files, after which the app no longer reports
            // its JVM as running.
            assertFalse(Files.exists(zsoDir.resolve("zso.pid")) || Files.exists(instance.resolve("zero.pid")));
            assertFalse(app.isJVMRunning());
        } finally {
            zso.destroyForcibly();
            jvm.destroyForcibly();
        }
    }

    @Test
    void serviceStartWithoutTimeLimitEndsAtTheStopMarker(@TempDir Path dir) throws Exception {
        Path appHome = Files.createDirectories(dir.resolve("app"));
        Files.createDirectories(dir.resolve("root"));
        // Makes the stopped marker under the app's logs folder before the service start is
        // checked.
        Files.createFile(Files.createDirectories(appHome.resolve("logs")).resolve("stopped"));
        Path zsoDir = Files.createDirectories(appHome.resolve(".zero/private/zso"));
        Path instance = Files.createDirectories(appHome.resolve(".zero/private/instance/1"));
        Process zso = new ProcessBuilder("sleep", "60").directory(appHome.toFile()).start();
        Process jvm = new ProcessBuilder("sleep", "60").start();
        // Saved so that the finally block can put the disk root back.
        Object root = GlobalContext.zget("/config/rainmaker/disk/root");
        try {
            Files.writeString(zsoDir.resolve("zso.pid"), zso.pid() + "\n");
            Files.writeString(instance.resolve("zero.pid"), jvm.pid() + "\n");
            // the markers lie in <root>/../<app name>/logs
            GlobalContext.zput("/config/rainmaker/disk/root", dir.resolve("root").toString());
            ExtendedManagedApp app = new ExtendedManagedApp(appHome.toFile());

            // A limit of 0 sets no time limit, so only the stopped marker ends the wait, with
            // result 5. The preemptive 30-second timeout fails the test instead of letting it
            // hang.
            assertEquals(5, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> app.didServiceStart(0)));
        } finally {
            GlobalContext.zput("/config/rainmaker/disk/root", root);
            zso.destroyForcibly();
            jvm.destroyForcibly();
        }
    }
}
