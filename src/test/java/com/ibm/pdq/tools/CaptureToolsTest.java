/*
 * Runs the Configure, Merge and StaticBinder implementations in-process on capture files from
 * CaptureFiles, and checks their exit codes, printed messages and written files. Every run goes
 * through run, which gives each new tool an autoflushing writer over one shared buffer, so a
 * test's later assertions also see the output of its earlier runs. Binding tests configure first
 * and then read what was bound through DB2Driver.getBoundPackages, which is keyed by database
 * name.
 */
package com.ibm.pdq.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.db2.jcc.DB2Driver;
import com.ibm.db2.jcc.SQLJPackage;
import com.ibm.pdq.tools.internal.binder.ConfigureImpl;
import com.ibm.pdq.tools.internal.binder.MergeImpl;
import com.ibm.pdq.tools.internal.binder.StaticBinderImpl;
import com.ibm.pdq.tools.internal.PureQueryUtility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Configure, Merge and the binder behind the licence gate, on capture files the tests write.
 */
class CaptureToolsTest {

    @TempDir
    Path dir;

    private final StringWriter out = new StringWriter();

    /**
     * The factory, usually a constructor reference, receives the writer, so one helper serves
     * every tool; mainImpl's return value is the exit code.
     */
    private int run(Function<PrintWriter, PureQueryUtility> tool, String... args) {
        return tool.apply(new PrintWriter(out, true)).mainImpl(args);
    }

    private String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private Path capture(String name) throws Exception {
        return CaptureFiles.write(dir, name, "SELECT ID FROM EMP WHERE NAME = ?", "INSERT", "INSERT INTO EMP (ID, NAME) VALUES (?, ?)");
    }

    private Path configured(String name) throws Exception {
        Path file = capture(name);
        // Configure must return 0 with -cleanConfigure TRUE; the shared output is the failure
        // message.
        assertEquals(0, run(ConfigureImpl::new, "-pureQueryXml", file.toString(), "-rootPkgName", "EMP", "-collection", "COLL1", "-cleanConfigure", "TRUE"), out.toString());
        return file;
    }

    @Test
    void configureNamesThePackageAndKeepsABackup() throws Exception {
        Path file = capture("cap.pdqxml");
        byte[] original = Files.readAllBytes(file);
        // configured rewrites the same name, so the capture is replaced by an identical one before
        // Configure changes it, and original still matches that pre-configure content.
        configured("cap.pdqxml");
        String xml = read(file);
        assertTrue(xml.contains("collection=\"COLL1\"") && xml.contains("name=\"EMP\""), xml);
        assertTrue(xml.contains("cursorName=\"DB_PDQ_SPC1\""), xml);
        // The pre-configure content is kept in a copy with .org appended.
        assertArrayEquals(original, Files.readAllBytes(dir.resolve("cap.pdqxml.org")));
    }

    @Test
    void configureReportsAMissingFileAndAnUnknownOptionWithTheirCount() throws Exception {
        // A missing input gives exit code 255 and a numbered error naming the path.
        assertEquals(255, run(ConfigureImpl::new, "-pureQueryXml", dir.resolve("none.pdqxml").toString(), "-rootPkgName", "EMP"));
        assertTrue(out.toString().contains("(1)  Error: The file " + dir.resolve("none.pdqxml") + " given with -pureQueryXml does not exist."), out.toString());
        Path file = capture("cap.pdqxml");
        // an unknown option is reported as a warning and the file is still configured
        assertEquals(0, run(ConfigureImpl::new, "-pureQueryXml", file.toString(), "-rootPkgName", "EMP", "-bogus", "x"));
        assertTrue(out.toString().contains("Warning:  The options given on the command line have these problems:") && out.toString().contains("(1)  Error: -bogus is not an option of this tool."), out.toString());
    }

    @Test
    void mergeKeepsEachStatementOnce() throws Exception {
        Path first = capture("a.pdqxml");
        Path second = CaptureFiles.write(dir, "b.pdqxml", "SELECT ID FROM EMP WHERE NAME = ?", "DELETE", "DELETE FROM EMP WHERE ID = ?");
        Path merged = dir.resolve("merged.pdqxml");
        assertEquals(0, run(MergeImpl::new, "-inputPureQueryXml", first.toString(), second.toString(), "-outputPureQueryXml", merged.toString()), out.toString());
        String xml = read(merged);
        // Splitting on "<statement " gives one more piece than there are matches, so three
        // statements give four pieces; the trailing space keeps <statements> and <statementSet>
        // from counting. The SELECT is in both inputs and must appear only once beside the INSERT
        // and the DELETE.
        assertEquals(3, xml.split("<statement ").length - 1, xml);
        assertTrue(xml.contains("DELETE FROM EMP WHERE ID = ?") && xml.contains("INSERT INTO EMP"), xml);
    }

    @Test
    void mergeAgainWithTheSameToolWritesOnlyTheNewInputs() throws Exception {
        // One MergeImpl instance serves both runs, so the test shows that inputs from the first
        // run are not carried into the second output.
        MergeImpl merge = new MergeImpl(new PrintWriter(out, true));
        Path first = capture("a.pdqxml");
        Path second = CaptureFiles.write(dir, "b.pdqxml", "SELECT ID FROM DEPT", "DELETE", "DELETE FROM EMP WHERE ID = ?");
        assertEquals(0, merge.mainImpl(new String[] { "-inputPureQueryXml", first.toString(), "-outputPureQueryXml", dir.resolve("m1.pdqxml").toString() }), out.toString());
        assertEquals(0, merge.mainImpl(new String[] { "-inputPureQueryXml", second.toString(), "-outputPureQueryXml", dir.resolve("m2.pdqxml").toString() }), out.toString());
        String xml = read(dir.resolve("m2.pdqxml"));
        // b.pdqxml holds only its own SELECT and DELETE, so the output has two statements and no
        // INSERT from a.pdqxml.
        assertEquals(2, xml.split("<statement ").length - 1, xml);
        assertTrue(xml.contains("DELETE FROM EMP WHERE ID = ?") && !xml.contains("INSERT INTO EMP"), xml);
    }

    @Test
    void bindRecordsEveryIsolationPackageAndReportsWarningsAndErrors() throws Exception {
        Path file = configured("cap.pdqxml");
        String url = "jdbc:db2://127.0.0.1:50000/BINDDB";
        assertEquals(0, run(StaticBinderImpl::new, "-pureQueryXml", file.toString(), "-url", url, "-username", "u", "-password", "p"), out.toString());
        Map<String, SQLJPackage> packages = DB2Driver.getBoundPackages("BINDDB");
        // One configured file yields four packages in collection COLL1, each named EMP with a
        // suffix from 1 to 4.
        assertEquals("[COLL1.EMP1(), COLL1.EMP2(), COLL1.EMP3(), COLL1.EMP4()]", packages.keySet().toString());
        // Section numbers follow the capture's sectionNumber, so section 2 is the INSERT, and each
        // '?' is bound as a :H:H host variable.
        assertEquals("INSERT INTO EMP (ID, NAME) VALUES (:H:H, :H:H)", packages.get("COLL1.EMP2()").getSections().get(2));
        // The cursor name is the one Configure wrote, and WITH HOLD matches the query's
        // HOLD_CURSORS_OVER_COMMIT attribute.
        assertTrue(packages.get("COLL1.EMP2()").getSections().get(1).startsWith("DECLARE DB_PDQ_SPC1 CURSOR  WITH HOLD  FOR SELECT ID FROM EMP WHERE NAME = :H:H"));

        // binding again replaces the packages, which the database reports as warnings
        assertEquals(0, run(StaticBinderImpl::new, "-pureQueryXml", file.toString(), "-url", url, "-isolationLevel", "UR"));
        assertTrue(out.toString().contains("Package COLL1.EMP1() was replaced."), out.toString());

        // the database refuses NC, so the bind completes with errors
        assertEquals(127, run(StaticBinderImpl::new, "-pureQueryXml", file.toString(), "-url", url, "-isolationLevel", "NC"));
        assertTrue(out.toString().contains("Isolation level 0 is not supported by database BINDDB"), out.toString());
    }

    @Test
    void bindDeclaresAnUpdatableQueryAfterAReadOnlyOneForUpdate() throws Exception {
        Path file = CaptureFiles.write(dir, "cap.pdqxml", "SELECT ID FROM EMP", "QUERY", "SELECT NAME FROM EMP");
        // The first replace hits only the query, the one statement whose attributes start with
        // resultSetType, and adds FOR READ ONLY as a prepare option. The second replace hits only
        // the second SELECT, whose attributes were empty, making it updatable and closing its
        // cursor at commit.
        Files.write(file, read(file).replace("resultSetType=", "prepareOptions=\"FOR READ ONLY\" resultSetType=")
            .replace("<statementAttributes isBindable=", "<statementAttributes resultSetConcurrency=\"UPDATABLE\" resultSetHoldability=\"CLOSE_CURSORS_AT_COMMIT\" isBindable=")
            .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, run(ConfigureImpl::new, "-pureQueryXml", file.toString(), "-rootPkgName", "UPD", "-collection", "COLL1"), out.toString());
        assertEquals(0, run(StaticBinderImpl::new, "-pureQueryXml", file.toString(), "-url", "jdbc:db2://127.0.0.1:50000/UPDDB", "-isolationLevel", "CS"), out.toString());
        Map<Integer, String> sections = DB2Driver.getBoundPackages("UPDDB").get("COLL1.UPD2()").getSections();
        // Section 1 keeps its read-only clause, while the updatable second SELECT in section 2 is
        // declared FOR UPDATE.
        assertTrue(sections.get(1).trim().endsWith("FOR READ ONLY"), sections.toString());
        assertTrue(sections.get(2).trim().endsWith("FOR UPDATE"), sections.toString());
    }

    @Test
    void helpPrintsEachToolsUsage() {
        // The exit codes of the three help calls are not checked; their text collects in the
        // shared buffer, and Merge is given the short -h form.
        run(ConfigureImpl::new, "-help");
        run(StaticBinderImpl::new, "-help");
        run(MergeImpl::new, "-h");
        String help = out.toString();
        assertTrue(help.contains("Usage:  java com.ibm.pdq.tools.Configure") && help.contains("-rootPkgName"), help);
        assertTrue(help.contains("Usage:  java com.ibm.pdq.tools.StaticBinder") && help.contains("-isolationLevel"), help);
        assertTrue(help.contains("Usage:  java com.ibm.pdq.tools.Merge") && help.contains("-outputPureQueryXml"), help);
    }
}
