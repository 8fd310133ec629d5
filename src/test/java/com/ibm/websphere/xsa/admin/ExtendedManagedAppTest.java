package com.ibm.websphere.xsa.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedManagedAppTest {

    @Test
    void readsTheAppsPidFilesAndStopsItsProcesses(@TempDir Path appHome) throws Exception {
        Path zsoDir = Files.createDirectories(appHome.resolve(".zero/private/zso"));
        Path instance = Files.createDirectories(appHome.resolve(".zero/private/instance/1"));
        // the zso process runs in the app home, as the pid check through /proc/<pid>/cwd expects
        Process zso = new ProcessBuilder("sleep", "60").directory(appHome.toFile()).start();
        Process jvm = new ProcessBuilder("sleep", "60").start();
        try {
            Files.writeString(zsoDir.resolve("zso.pid"), zso.pid() + "\n");
            Files.writeString(instance.resolve("zero.pid"), jvm.pid() + "\n");
            ExtendedManagedApp app = new ExtendedManagedApp(appHome.toFile());

            assertTrue(app.isJVMRunning());
            assertEquals("Process[pid=" + jvm.pid() + "]", app.getJavaProcess().toString());
            assertEquals("Process[pid=" + zso.pid() + "]", app.getZSOProcess().toString());
            assertEquals(0, app.didLaunch(5000));

            assertTrue(app.killApp());
            assertTrue(zso.waitFor(10, TimeUnit.SECONDS) && jvm.waitFor(10, TimeUnit.SECONDS));
            assertFalse(Files.exists(zsoDir.resolve("zso.pid")) || Files.exists(instance.resolve("zero.pid")));
            assertFalse(app.isJVMRunning());
        } finally {
            zso.destroyForcibly();
            jvm.destroyForcibly();
        }
    }
}
