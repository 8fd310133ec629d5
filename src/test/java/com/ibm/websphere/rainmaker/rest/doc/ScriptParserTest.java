/*
 * Writes a small Groovy resource script with doc comments and checks what the parser returns for
 * it. Only the on-prefixed handlers are returned, as maps carrying the HTTP method, formats,
 * success and error codes, the example and whether the handler acts on the collection. The result
 * puts onList (GET) before onDelete (DELETE), although the script declares them the other way
 * round. The comment for helper is dropped because helper is not a handler.
 */
package com.ibm.websphere.rainmaker.rest.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptParserTest {

    @Test
    void listsTheDocumentedHandlersOfAResourceScriptInHandlerOrder(@TempDir Path dir) throws Exception {
        File script = dir.resolve("logs.groovy").toFile();
        Files.writeString(script.toPath(), String.join("\n",
                "/**",
                " * Deletes a log file.",
                " * @success 204",
                " * @error 404 no such file",
                " */",
                "def onDelete() {",
                "}",
                "/**",
                " * Not a handler.",
                " */",
                "def helper() {",
                "}",
                "/**",
                " * Lists the log files.",
                " * @format json, xml",
                " * @success 200 the files",
                " * @error 401 not logged in",
                " * @error 403 not allowed",
                " * @example GET /resources/logs",
                " *   [\"trace.log\"]",
                " */",
                "",
                "def onList(request) {",
                "}",
                ""));

        Object[] handlers = new ScriptParser().parse(script);

        assertEquals(2, handlers.length);
        Map<?, ?> list = (Map<?, ?>) handlers[0];
        assertEquals("GET", list.get("name"));
        // Both sides become sets, so the order of the formats does not matter.
        assertEquals(Set.of("json", "xml"), Set.copyOf((java.util.Collection<?>) list.get("format")));
        assertEquals(Map.of(200, "the files"), list.get("success"));
        assertEquals(Map.of(401, "not logged in", 403, "not allowed"), list.get("error"));
        // The example keeps the lines after its tag, with their extra indent and without the
        // leading " * ".
        assertEquals("GET /resources/logs\n  [\"trace.log\"]", list.get("example"));
        // onList is a collection handler and onDelete is not.
        assertEquals(true, list.get("iscollection"));
        Map<?, ?> delete = (Map<?, ?>) handlers[1];
        assertEquals("DELETE", delete.get("name"));
        assertEquals(false, delete.get("iscollection"));
        assertEquals(404, ((Map<?, ?>) delete.get("error")).keySet().iterator().next());
        assertEquals(true, ((Map<?, ?>) delete.get("success")).containsKey(204));
    }
}
