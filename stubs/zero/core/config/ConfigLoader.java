// Stand-in for the web runtime's configuration loader (the zero.* host, which can't be had): reads
// lines of "key = json" ('#' comments; a value may go on over lines until it is whole JSON;
// "${name}" is the value of an earlier key or a system property, "$$" is a "$").
package zero.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.json.Json;
import zero.json.JsonParserException;

public class ConfigLoader {

    public static Map<String, Object> parseFile(File file) throws IOException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 1) {
                throw new IOException(file + ":" + (i + 1) + ": expected key = json");
            }
            String key = line.substring(0, eq).trim();
            StringBuilder json = new StringBuilder(line.substring(eq + 1));
            int first = i;
            while (true) {
                try {
                    result.put(key, Json.decode(substitute(json.toString(), result, file, first)));
                    break;
                } catch (JsonParserException e) {
                    if (++i >= lines.size()) {
                        throw new IOException(file + ":" + (first + 1) + ": invalid JSON for " + key, e);
                    }
                    json.append('\n').append(lines.get(i));
                }
            }
        }
        return result;
    }

    private static String substitute(String s, Map<String, Object> earlier, File file, int line) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '$' || i + 1 >= s.length()) {
                sb.append(c);
            } else if (s.charAt(i + 1) == '$') {
                sb.append('$');
                i++;
            } else if (s.charAt(i + 1) == '{') {
                int end = s.indexOf('}', i);
                if (end < 0) {
                    throw new IOException(file + ":" + (line + 1) + ": unclosed ${");
                }
                String name = s.substring(i + 2, end);
                Object v = earlier.containsKey(name) ? earlier.get(name) : System.getProperty(name);
                if (v == null) {
                    throw new IOException(file + ":" + (line + 1) + ": undefined ${" + name + "}");
                }
                sb.append(v);
                i = end;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
