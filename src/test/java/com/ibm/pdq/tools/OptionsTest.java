/*
 * Covers OptionsProcessor.parseOptionsFile on a small binder options file, and the binder's
 * rejection of bad option values and of inputs it cannot bind. One StaticBinderImpl writing to one
 * buffer is reused for three mainImpl calls, so the later checks search output that includes the
 * earlier runs.
 */
package com.ibm.pdq.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pdq.tools.internal.binder.StaticBinderImpl;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Options files, option values and the binder's error paths.
 */
class OptionsTest {

    @TempDir
    Path dir;

    @Test
    void optionsFileLinesDropCommentsOutsideQuotedStrings() throws Exception {
        Path options = dir.resolve("bind.options");
        Files.write(options, ("# comment line\n defaultOptions = -isolationLevel CS # trailing comment\n"
            + "cap.pdqxml = -bindOptions \"QUALIFIER A#B\"\n").getBytes(StandardCharsets.UTF_8));
        // Each kept line becomes a key and a value split at '='; surrounding blanks are dropped, a
        // '#' outside quotes ends the line, and the comment-only line yields nothing, so three
        // lines give two entries.
        List<String[]> lines = OptionsProcessor.parseOptionsFile(Tool.BINDER, options.toString());
        assertEquals(2, lines.size());
        assertArrayEquals(new String[] { "defaultOptions", "-isolationLevel CS" }, lines.get(0));
        // The '#' in "QUALIFIER A#B" sits inside quotes, so it is kept along with the quotes.
        assertArrayEquals(new String[] { "cap.pdqxml", "-bindOptions \"QUALIFIER A#B\"" }, lines.get(1));
    }

    @Test
    void badValuesAndBindErrorsAreReported() throws Exception {
        Path file = CaptureFiles.write(dir, "cap.pdqxml", "SELECT ID FROM EMP", "INSERT", "INSERT INTO EMP (ID) VALUES (?)");
        StringWriter out = new StringWriter();
        StaticBinderImpl binder = new StaticBinderImpl(new PrintWriter(out, true));
        // All three bad values are reported together with exit code 255, numbered isolationLevel
        // (1), traceLevel (2) and url (3) rather than in command-line order.
        assertEquals(255, binder.mainImpl(new String[] { "-pureQueryXml", file.toString(), "-url", "jdbc:h2:mem:x", "-isolationLevel", "XX", "-traceLevel", "LOUD" }));
        String text = out.toString();
        assertTrue(text.contains("(3)  Error: The value jdbc:h2:mem:x of -url is not a usable URL."), text);
        assertTrue(text.contains("(1)  Error: The -isolationLevel option takes one of these values: RR, RS, CS, UR, NC.Error: The value XX is not one of them."), text);
        assertTrue(text.contains("(2)  Error: The -traceLevel option takes one of these values:"), text);

        // a package the file does not hold, and an unconfigured file whose query has no cursor name
        assertEquals(127, binder.mainImpl(new String[] { "-pureQueryXml", file + ":NOPE", "-url", "jdbc:db2://127.0.0.1:50000/OPTDB" }));
        assertTrue(out.toString().contains("Error: The package NOPE is not in " + file), out.toString());
        // The capture was never configured, so its query has no cursorName and the binder stops
        // with 255.
        assertEquals(255, binder.mainImpl(new String[] { "-pureQueryXml", file.toString(), "-url", "jdbc:db2://127.0.0.1:50000/OPTDB" }));
        assertTrue(out.toString().contains("Error: The statement SELECT ID FROM EMP (id 1) opens a cursor but has no cursorName"), out.toString());
    }
}
