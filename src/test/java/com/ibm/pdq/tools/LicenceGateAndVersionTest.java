/*
 * Checks the licence gate from outside and inside the test JVM, then two message-printing entry
 * points. The gate test starts each command as a child java process on the test's class path and
 * reads its merged output. It then checks in-process that the licence flag is off and that merely
 * loading Merge fails. DataVersion.run and Messages.main are run against a captured writer or a
 * swapped System.out.
 */
package com.ibm.pdq.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands stop at the licence gate; DataVersion and Messages.main print from the bundle.
 */
class LicenceGateAndVersionTest {

    @TempDir
    Path dir;

    @Test
    void configureAndStaticBinderStopAtTheLicenceGate() throws Exception {
        Path file = CaptureFiles.write(dir, "cap.pdqxml", "SELECT ID FROM EMP", "INSERT", "INSERT INTO EMP (ID) VALUES (?)");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[][] commands = { { "com.ibm.pdq.tools.Configure", "Error: Configure cannot run because no valid license was found. [2.7.116 10737]" },
                                { "com.ibm.pdq.tools.StaticBinder", "Error: StaticBinder cannot run because no valid license was found. [2.7.116 10308]" } };
        for (String[] command : commands) {
            // Standard error is merged into standard output, so one stream holds both the gate
            // message and any stack trace.
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), command[0], "-pureQueryXml", file.toString())
                .redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a child that fills the pipe cannot
            // block while the test waits on it.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertNotEquals(0, process.exitValue());
            assertTrue(output.contains(command[1]), output);
            // Neither failure may appear, so the gate message must come from a loadable bundle and
            // not from a crash while producing it.
            assertFalse(output.contains("NoClassDefFoundError") || output.contains("MissingResourceException"), output);
        }
        assertFalse(Configuration.isLicensed_);
        // Loading the class with initialization is enough to hit the gate: Class.forName throws an
        // Error whose message is the licence text.
        Error merge = assertThrows(Error.class, () -> Class.forName("com.ibm.pdq.tools.Merge"));
        assertTrue(merge.getMessage().contains("Error: Merge cannot run because no valid license was found."), merge.getMessage());
    }

    @Test
    void dataVersionPrintsTheVersionOrItsUsage() {
        StringWriter out = new StringWriter();
        // With no arguments run prints the version line and returns 0; the later calls append to
        // the same writer, so each check searches the whole text.
        assertEquals(0, DataVersion.run(new String[0], new PrintWriter(out, true)));
        assertTrue(out.toString().contains(Configuration.pureQueryProductName + " version 2.2.0.1 (build 2.7.116)."), out.toString());
        assertEquals(0, DataVersion.run(new String[] { "-help" }, new PrintWriter(out, true)));
        assertTrue(out.toString().contains("java com.ibm.pdq.tools.DataVersion") && out.toString().contains("[-version]"), out.toString());
        // An unknown option makes run return 1 and print a numbered-style error for it.
        assertEquals(1, DataVersion.run(new String[] { "-bogus" }, new PrintWriter(out, true)));
        assertTrue(out.toString().contains("Error: -bogus is not an option of this tool."), out.toString());
    }

    @Test
    void messagesMainPrintsEveryMessage() {
        InputStream in = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Standard input becomes an empty stream and standard output a buffer; the finally
            // block restores both even if main throws, so later tests keep the real streams.
            System.setIn(new ByteArrayInputStream(new byte[0]));
            System.setOut(new PrintStream(out, true));
            Messages.main(new String[0]);
        }
        finally {
            System.setIn(in);
            System.setOut(stdout);
        }
        String printed = out.toString();
        assertTrue(printed.contains("Error: Configure cannot run because no valid license was found.") && printed.contains("TVT Test output is complete."), printed);
        // The listing must include the gate message and the end marker, and must hold no "Error
        // with key" text for any entry.
        assertFalse(printed.contains("Error with key"), printed);
    }
}
