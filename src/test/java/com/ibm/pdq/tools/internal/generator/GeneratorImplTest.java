/*
 * Drives the generator on interfaces written under a temp root. writeSources lays down package gen
 * with its own Select and Update annotations, and generate runs GeneratorImpl.mainImpl, asserting
 * the exit code and returning the printed output. One test generates against an in-memory H2
 * database, then compiles the generated class and calls it. The others take SQL and metadata from
 * a capture file, use the properties-driven MDM call, or check the validation errors and the
 * failure count.
 */
package com.ibm.pdq.tools.internal.generator;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.PDQGenerator;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.generator.jdt.ASTEnvironmentInitializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorImplTest {

    @TempDir
    Path root;

    /** Writes the annotation types and one interface of package gen under the root path. */
    private void writeSources(String interfaceName, String body) throws Exception {
        Path gen = Files.createDirectories(root.resolve("gen"));
        Files.writeString(gen.resolve("Select.java"), "package gen; public @interface Select { String sql(); }");
        Files.writeString(gen.resolve("Update.java"), "package gen; public @interface Update { String sql(); }");
        Files.writeString(gen.resolve(interfaceName + ".java"), "package gen;\n\npublic interface " + interfaceName + " {\n" + body + "}\n");
    }

    private String generate(int expectedExit, String... args) {
        StringWriter out = new StringWriter();
        // The printed output is the failure message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(expectedExit, new GeneratorImpl(new PrintWriter(out)).mainImpl(args), out.toString());
        return out.toString();
    }

    /** Job 1: the command writes the implementation and its metadata; the code compiles and runs its SQL. */
    @Test
    void generate() throws Exception {
        // The four methods cover the parameter forms. They are a positional '?' beside a '?'
        // inside a quoted literal, a named :pattern matched to the argument pattern, no parameter
        // at all, and numbered ?2, ?1, which bind name to NAME and id to ID.
        writeSources("Customers",
            "  @Select(sql = \"SELECT NAME FROM CUSTOMER WHERE ID = ? AND NAME <> '?'\")\n  String nameOf(int id);\n"
            + "  @Select(sql = \"SELECT ID, NAME FROM CUSTOMER WHERE NAME LIKE :pattern ORDER BY ID\")\n"
            + "  java.util.List<java.util.Map<String, Object>> find(String pattern);\n"
            + "  @Select(sql = \"SELECT COUNT(*) FROM CUSTOMER\")\n  int count();\n"
            + "  @Update(sql = \"INSERT INTO CUSTOMER (NAME, ID) VALUES (?2, ?1)\")\n  int add(int id, String name);\n");
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive when no connection is open,
        // until the SHUTDOWN at the end of the test.
        String url = "jdbc:h2:mem:generate;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            connection.createStatement().execute("CREATE TABLE CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(40))");
            File metadata = root.resolve("Customers.pdqxml").toFile();
            PrintStream stdout = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PDQGenerator.run prints its messages to System.out, so that stream is swapped for a
            // buffer and restored in finally even if run throws.
            System.setOut(new PrintStream(out, true));
            try {
                assertEquals(PDQGenerator.EXIT_OK, new PDQGenerator().run(new String[] { "-interface", "gen.Customers", "-rootPath", root.toString(),
                    "-url", url, "-username", "sa", "-password", "", "-pureQueryXml", metadata.getPath() }));
            } finally {
                System.setOut(stdout);
            }
            assertTrue(out.toString().contains(Messages.getText("MSG_GEN_SUCC_COUNT", 1)), out.toString());
            String xml = Files.readString(metadata.toPath());
            // The metadata names each method by interface, method name and parameter types, and
            // the column type comes from the live table.
            assertTrue(xml.contains("<name>gen.Customers#add(int,java.lang.String)</name>"), xml);
            assertTrue(xml.contains("<column columnName=\"NAME\" jdbcType=\"VARCHAR\"/>"), xml);

            File classes = root.resolve("classes").toFile();
            // javac compiles the generated implementation together with the interface and both
            // annotations into classes, on the test's class path; 0 means it compiled.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"),
                root.resolve("gen/CustomersImpl.java").toString(), root.resolve("gen/Customers.java").toString(),
                root.resolve("gen/Select.java").toString(), root.resolve("gen/Update.java").toString()));
            // The loader's parent is the test's loader, so the generated class sees the runtime
            // classes and the same Connection type the constructor is looked up with.
            try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
                Class<?> impl = loader.loadClass("gen.CustomersImpl");
                Object customers = impl.getConstructor(Connection.class).newInstance(connection);
                Method add = impl.getMethod("add", int.class, String.class);
                // add returns its update count of one row; with ?2, ?1 the call add(1, "Ann")
                // stores ID 1 and NAME Ann.
                assertEquals(1, add.invoke(customers, 1, "Ann"));
                add.invoke(customers, 2, "Bob");
                assertEquals("Bob", impl.getMethod("nameOf", int.class).invoke(customers, 2));
                assertEquals(2, impl.getMethod("count").invoke(customers));
                // find binds "A%" to :pattern and returns rows as maps of column to value, so only
                // Ann matches, with ID as an Integer.
                assertEquals(List.of(Map.of("ID", 1, "NAME", "Ann")), impl.getMethod("find", String.class).invoke(customers, "A%"));
            }
            connection.createStatement().execute("SHUTDOWN");
        }
    }

    /** Job 2: the SQL comes from the capture file, and its metadata replaces the database. */
    @Test
    void generateFromCaptureFile() throws Exception {
        // The method takes a BigDecimal argument that its annotated SQL has no marker for; the
        // capture supplies SQL with a PRICE marker.
        writeSources("Shop", "  @Select(sql = \"SELECT NAME FROM ITEM\")\n  java.util.List<String> names(java.math.BigDecimal min);\n");
        // The capture names its set after the implementation class and ties the statement to the
        // method by signature, with '>' escaped as &gt;.
        Path capture = Files.writeString(root.resolve("capture.pdqxml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<programSet><statementSet name=\"gen.ShopImpl\">\n"
            + " <statement><statementDescriptor><processedSql>SELECT NAME FROM ITEM WHERE PRICE &gt; ?</processedSql>\n"
            + "  <parameterMetadata><parameter jdbcType=\"DECIMAL\" parameterMode=\"IN\"/></parameterMetadata>\n"
            + "  <resultSetMetadata><column columnName=\"NAME\" jdbcType=\"VARCHAR\"/></resultSetMetadata></statementDescriptor>\n"
            + "  <statementMetadata><namedQuery><name>gen.Shop#names(java.math.BigDecimal)</name></namedQuery></statementMetadata></statement>\n"
            + "</statementSet></programSet>\n");
        Path metadata = root.resolve("Shop.pdqxml");
        // The same capture is passed as both -xmlFile and -offlineGenerationMetadata and no -url
        // is given, so the metadata must come from the file.
        generate(0, "-interface", "gen.Shop", "-rootPath", root.toString(), "-xmlFile", capture.toString(),
            "-offlineGenerationMetadata", capture.toString(), "-pureQueryXml", metadata.toString());
        // The generated code holds the capture's SQL with the entity decoded, not the annotation's
        // SQL.
        assertTrue(Files.readString(root.resolve("gen/ShopImpl.java")).contains("\"SELECT NAME FROM ITEM WHERE PRICE > ?\""));
        String xml = Files.readString(metadata);
        assertTrue(xml.contains("<parameter jdbcType=\"DECIMAL\" parameterMode=\"IN\"/>") && xml.contains("<column columnName=\"NAME\" jdbcType=\"VARCHAR\"/>"), xml);
    }

    /** The MDM call on a new generator writes under its root path and returns the generated code. */
    @Test
    void generateForMDM() throws Exception {
        writeSources("Shop", "  @Select(sql = \"SELECT NAME FROM ITEM\")\n  java.util.List<String> names();\n");
        Path capture = Files.writeString(root.resolve("capture.pdqxml"), "<programSet><statementSet><statement><statementDescriptor><processedSql>SELECT NAME FROM ITEM</processedSql>"
            + "<resultSetMetadata><column columnName=\"NAME\" jdbcType=\"VARCHAR\"/></resultSetMetadata></statementDescriptor></statement></statementSet></programSet>");
        Properties properties = new Properties();
        properties.setProperty("rootPath", root.toString());
        properties.setProperty("offlineGenerationMetadata", capture.toString());
        GeneratorImpl generator = new GeneratorImpl(new PrintWriter(new StringWriter()));
        // Only the fourth argument, a Java project built for the root path, is given; the other
        // four are null.
        generator.setEnvironmentInputFromTooling(null, null, null, new ASTEnvironmentInitializer().getJavaProject(root.toString(), null), null);
        PureQueryUtility.UtilityResults results = generator.processArtifactForMDM(properties, "gen.Shop");
        assertTrue(results.noFailures());
        // The returned code must equal exactly what was written to ShopImpl.java under the root
        // path.
        assertEquals(Files.readString(root.resolve("gen/ShopImpl.java")), results.generatedCode);
    }

    /** Job 3: methods that fail validation, or a capture file naming no method, fail with the code's errors and count. */
    @Test
    void errors() throws Exception {
        // Each method breaks one rule. name has two markers for one argument, and remove uses :nam
        // with no argument of that name, which leaves name unused. ids returns a Set, and plain
        // has no annotation.
        writeSources("Bad", "  @Select(sql = \"SELECT NAME FROM ITEM WHERE ID = ? AND NAME = ?\")\n  String name(int id);\n"
            + "  @Update(sql = \"DELETE FROM ITEM WHERE NAME = :nam\")\n  int remove(String name);\n"
            + "  @Select(sql = \"SELECT ID FROM ITEM\")\n  java.util.Set<Integer> ids();\n"
            + "  String plain();\n");
        String out = generate(255, "-interface", "gen.Bad", "-rootPath", root.toString());
        for (String error : new String[] { Messages.getText("ERR_SQL_PARAM", "?", "gen.Bad#name(int)"),
                Messages.getText("ERR_SQL_PARAM", ":nam", "gen.Bad#remove(java.lang.String)"),
                Messages.getText("ERR_DECLARED_PARAM", "name", "gen.Bad#remove(java.lang.String)"),
                Messages.getText("ERR_RET_TYPE", "java.util.Set<java.lang.Integer>", "gen.Bad#ids()"),
                Messages.getText("ERR_NOANNOT", "gen.Bad#plain()"), Messages.getText("MSG_GEN_FAIL_COUNT", 1) }) {
            assertTrue(out.contains(error), error + " missing in:\n" + out);
        }
        // When validation fails, no implementation file is written.
        assertFalse(Files.exists(root.resolve("gen/BadImpl.java")));

        // The capture ties its statement to gen.Bad#gone(), a method the interface lacks, so the
        // run fails with ERR_XML_METSIGN naming that method and the capture's path.
        Path capture = Files.writeString(root.resolve("capture.pdqxml"), "<statementSet><statement><statementDescriptor><processedSql>SELECT 1</processedSql>"
            + "</statementDescriptor><namedQuery><name>gen.Bad#gone()</name></namedQuery></statement></statementSet>");
        out = generate(255, "-interface", "gen.Bad", "-rootPath", root.toString(), "-xmlFile", capture.toString());
        assertTrue(out.contains(Messages.getText("ERR_XML_METSIGN", "gen.Bad#gone()", capture.toString())), out);
    }
}
