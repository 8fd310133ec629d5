/*
 * Round-trips a capture file through PDQXmlReader. main reads one path and writes the parsed model
 * to another, and a fresh reader then parses that copy so both the raw statements and the runtime
 * descriptors can be checked. Configure is then run on the copy, and two more main passes show
 * that writing back is stable. Two smaller tests feed XML straight to parseStream as a byte
 * stream: one carries a consistency token whose first hex digit sets the sign bit, and one is a
 * truncated document that must fail.
 */
package com.ibm.pdq.runtime.internal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;
import com.ibm.pdq.tools.CaptureFiles;
import com.ibm.pdq.tools.internal.binder.ConfigureImpl;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDQXmlReaderTest {

    @TempDir
    Path dir;

    @Test
    void mainReadsACaptureFileAndWritesItBackToTheGivenPath() throws Exception {
        // The query has one marker and the insert has two, so CaptureFiles writes one and two
        // VARCHAR parameter elements; the query is statement 0 and the insert is statement 1.
        Path in = CaptureFiles.write(dir, "in.pdqxml", "SELECT ID FROM EMP WHERE NAME = ?", "INSERT", "INSERT INTO EMP (ID, NAME) VALUES (?, ?)");
        Path out = dir.resolve("out.pdqxml");
        PDQXmlReader.main(new String[] { in.toString(), out.toString() });

        PDQXmlReader reader = new PDQXmlReader();
        reader.parseFile(out.toString());
        List<PDQXmlStatement> statements = reader.getStatements();
        assertEquals(2, statements.size());
        PDQXmlStatementDescriptor query = statements.get(0).getPDQXmlStatementDescriptor();
        assertEquals("SELECT ID FROM EMP WHERE NAME = ?", query.getPrepareSql());
        assertEquals("HOLD_CURSORS_OVER_COMMIT", query.getStatementAttributes().get("resultSetHoldability"));
        String written = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        // CaptureFiles writes traceEntry as a self-closing element, but the written copy must hold
        // an explicit end tag, and the insert's entry keeps its line attribute of 2, which is its
        // id.
        assertTrue(written.contains("<parameter jdbcType=\"VARCHAR\" precision=\"20\" scale=\"0\" parameterMode=\"IN\"/>"), written);
        assertTrue(written.contains("<traceEntry method=\"executeUpdate\" class=\"app.Emp\" line=\"2\"></traceEntry>"), written);

        // both forms give runtime descriptors
        List<StatementDescriptor> descriptors = reader.getStatementDescriptorsForRuntime();
        assertEquals(SqlStatementType.INSERT, descriptors.get(1).getSqlStatementType());
        assertEquals(query.getPrepareSql(), reader.createStatementDescriptorForRuntime(query).getSql());

        // Configure works on the file written back; what it adds is written back too, the same each time
        StringWriter log = new StringWriter();
        // Configure must return 0; the captured log text is the assertion's failure message.
        assertEquals(0, new ConfigureImpl(new PrintWriter(log, true)).mainImpl(new String[] { "-pureQueryXml", out.toString(), "-rootPkgName", "EMP" }), log.toString());
        Path again = dir.resolve("again.pdqxml");
        // Writing out to again and then again back over out makes both files outputs of the writer
        // on the same configured content, so equal text shows the write is repeatable.
        PDQXmlReader.main(new String[] { out.toString(), again.toString() });
        PDQXmlReader.main(new String[] { again.toString(), out.toString() });
        written = new String(Files.readAllBytes(again), StandardCharsets.UTF_8);
        assertEquals(written, new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
        assertTrue(written.contains("<captureRecord lastCursorIndex=\"") && written.contains("isDDLPackage=\"false\""), written);
    }

    @Test
    void readsAConsistencyTokenWithTheTopBitSet() {
        PDQXmlReader reader = new PDQXmlReader();
        reader.parseStream(new ByteArrayInputStream("<programSet><statementSet><package name=\"P\" consistencyToken=\"8000018c1e2f3a4b\"/></statementSet></programSet>"
            .getBytes(StandardCharsets.UTF_8)));
        // Read as an unsigned 64-bit value the token exceeds Long.MAX_VALUE, so the expected long
        // literal is negative; the reader must keep all 64 bits rather than fail or clip them.
        assertEquals(0x8000018c1e2f3a4bL, reader.getPDQXml().getStatementSets().get(0).getPackage().getConsistencyToken());
    }

    @Test
    void malformedXmlIsTheParseError() {
        PDQXmlReader reader = new PDQXmlReader();
        DataRuntimeException e = assertThrows(DataRuntimeException.class,
            () -> reader.parseStream(new ByteArrayInputStream("<programSet><statementSet>".getBytes(StandardCharsets.UTF_8))));
        assertTrue(e.getMessage().contains("10299"), e.getMessage());
    }
}
