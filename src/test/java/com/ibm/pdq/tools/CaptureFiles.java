/*
 * Builds a small version 3 capture document as one string and writes it as UTF-8 into the given
 * directory, returning the new file's path. write fixes the origin, one statement set and its
 * package, then calls statement twice. Id 1 is always a QUERY with an ID result column and cursor
 * attributes; id 2 takes the caller's type and SQL and has no result columns.
 */
package com.ibm.pdq.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes small capture files for the tools' tests.
 */
public class CaptureFiles {

    /**
     * A version 3 capture file of one unnamed statement set holding a query and a second
     * statement, both with parameters.
     */
    public static Path write(Path dir, String name, String query, String secondType, String secondSql) throws IOException {
        // The package's name, collection and version are left empty; the Configure tests check the
        // name and collection that appear after configuring.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<programSet version=\"3\">\n"
            + "  <origin><originType>pureQueryCapture</originType><originVersion>test</originVersion>\n"
            + "    <originEnvironment><driver><driverName>d</driverName><driverVersion>4.7</driverVersion></driver>\n"
            + "      <connection><urlString>jdbc:db2://127.0.0.1:50000/SAMPLE</urlString><connectionUserName>u</connectionUserName></connection>\n"
            + "    </originEnvironment><captureRecord/></origin>\n"
            + "  <statementSet configureStatus=\"AUTO\">\n"
            + "    <package name=\"\" collection=\"\" version=\"\" consistencyToken=\"0000018c1e2f3a4b\" isBindable=\"true\" bindOptions=\"\"/>\n"
            + "    <statements>\n"
            + statement(1, query, "QUERY", "<column columnName=\"ID\" jdbcType=\"INTEGER\" precision=\"10\" scale=\"0\" ccsid=\"0\"/>",
                "resultSetType=\"FORWARD_ONLY\" resultSetConcurrency=\"READ_ONLY\" resultSetHoldability=\"HOLD_CURSORS_OVER_COMMIT\" ", "prepareStatement")
            + statement(2, secondSql, secondType, null, "", "executeUpdate")
            + "    </statements>\n  </statementSet>\n</programSet>\n";
        Path file = dir.resolve(name);
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String statement(int id, String sql, String type, String columns, String attributes, String traceMethod) {
        StringBuilder parameters = new StringBuilder();
        // Each '?' in the SQL adds one VARCHAR parameter, and the search restarts just past the
        // last hit; for "VALUES (?, ?)" the loop runs twice. A '?' inside a quoted literal would
        // be counted too.
        for (int i = sql.indexOf('?'); i >= 0; i = sql.indexOf('?', i + 1)) {
            parameters.append("<parameter jdbcType=\"VARCHAR\" precision=\"20\" scale=\"0\" parameterMode=\"IN\"/>");
        }
        // The id doubles as sectionNumber and as the trace entry's line attribute, so the second
        // statement is always section 2.
        return "      <statement id=\"" + id + "\" sectionNumber=\"" + id + "\">\n        <statementDescriptor>\n"
            + "          <prepareSql>" + sql + "</prepareSql><statementType>" + type + "</statementType>\n"
            + (null == columns ? "" : "          <resultSetMetadata>" + columns + "</resultSetMetadata>\n")
            + "          <parameterMetadata>" + parameters + "</parameterMetadata>\n"
            + "          <statementAttributes " + attributes + "isBindable=\"true\"/>\n          <processedSql></processedSql>\n"
            + "        </statementDescriptor>\n        <statementMetadata><traceInfo><sqlExecutionStackTraces><trace><traceEntry method=\"" + traceMethod
            + "\" class=\"app.Emp\" line=\"" + id + "\"/></trace></sqlExecutionStackTraces></traceInfo></statementMetadata>\n      </statement>\n";
    }
}
