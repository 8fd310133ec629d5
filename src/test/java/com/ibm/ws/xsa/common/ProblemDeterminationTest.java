/*
 * Checks the dump helpers of ProblemDeterminationUtils against real JVMs. A heap dump and a thread
 * dump of this JVM are found as files in the working directory and then deleted by a name pattern.
 * A SIGQUIT is sent to a second JVM, started from a one-file Java program. That JVM is located
 * through its pid, written to a zero.pid file at c1/.zero/private/instance under the configured
 * binaries root.
 */
package com.ibm.ws.xsa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

class ProblemDeterminationTest {

    @Test
    void dumpsOfThisJvmAreWrittenAndDeleted() throws Exception {
        HostTestSupport.start();
        Logger threadDumps = Logger.getLogger("threaddump");
        try {
            ProblemDeterminationUtils.heapDump("xsa.app");
            // Heap dumps are looked for in user.dir with names matching heapdump.*.hprof; exactly
            // one must be there, so a file left over from an earlier run also fails this check.
            assertEquals(1, dumps("heapdump\\..*\\.hprof").length);

            threadDumps.setLevel(Level.FINEST);
            Thread dumper = new Thread(new XSAThreadDumper(), "XSAThreadDumper");
            dumper.setDaemon(true);
            dumper.start();
            boolean dumped = false;
            // Up to 100 polls, 100 ms apart, give a javacore text file about ten seconds to appear
            // and name the dumper thread itself, which shows that the dump was taken while that
            // thread ran.
            for (int i = 0; i < 100 && !dumped; i++) {
                Thread.sleep(100);
                for (File f : dumps("javacore\\..*\\.txt")) {
                    dumped |= Files.readString(f.toPath()).contains("\"XSAThreadDumper\"");
                }
            }
            assertTrue(dumped);
        } finally {
            // A null level makes the threaddump logger inherit its parent's level again.
            threadDumps.setLevel(null);
            ProblemDeterminationUtils.deleteDumps("(heapdump|javacore)\\..*");
        }
        assertEquals(0, dumps("(heapdump|javacore)\\..*").length);
    }

    @Test
    void sigquitMakesARunningJvmOfThisMachineDumpItsThreads(@TempDir Path root) throws Exception {
        // The java binary of this runtime runs the source file directly. The program prints ready
        // and then sleeps for a minute, so it is still alive when the signal arrives.
        Path program = Files.writeString(root.resolve("Wait.java"),
                "public class Wait { public static void main(String[] a) throws Exception {"
                        + " System.out.println(\"ready\"); Thread.sleep(60000); } }");
        Path out = root.resolve("out.txt");
        // Standard error is merged into standard output, and both go to one file that waitFor
        // reads.
        Process jvm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), program.toString())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        Object saved = GlobalContext.zget("/config/rainmaker/binaries/root");
        try {
            waitFor(out, "ready");
            Path instance = Files.createDirectories(root.resolve("c1/.zero/private/instance"));
            Files.writeString(instance.resolve("zero.pid"), jvm.pid() + "\n");
            // The binaries root now points at the temp directory, so the lookup for c1 finds the
            // pid file just written; the saved value is put back in finally.
            GlobalContext.zput("/config/rainmaker/binaries/root", root.toString());

            ProblemDeterminationUtils.sendSIGQUITsignal("c1", "1", null);
            waitFor(out, "Full thread dump");
            // On SIGQUIT the JVM prints its thread dump to its output and keeps running, so the
            // process must still be alive afterwards.
            assertTrue(jvm.isAlive());
        } finally {
            jvm.destroyForcibly().waitFor();
            GlobalContext.zput("/config/rainmaker/binaries/root", saved);
        }
    }

    private static File[] dumps(String name) {
        // listFiles returns null when the directory cannot be listed; that case becomes an empty
        // array.
        File[] f = new File(System.getProperty("user.dir")).listFiles((d, n) -> Pattern.matches(name, n));
        return f == null ? new File[0] : f;
    }

    private static void waitFor(Path file, String text) throws Exception {
        // Up to 300 checks, 100 ms apart, give the text about thirty seconds to appear; after that
        // the error shows what the file held, or (none).
        for (int i = 0; i < 300; i++) {
            if (Files.exists(file) && Files.readString(file).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no '" + text + "' in " + (Files.exists(file) ? Files.readString(file) : "(none)"));
    }
}
