// Stand-in for the web runtime's JSON codec (the zero.* host, which can't be had), on groovy-json.
// Decoded objects are plain LinkedHashMap/ArrayList; small integers decode to Integer.
package zero.json;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {

    public static Object decode(String json) {
        try {
            return plain(new JsonSlurper().parseText(json));
        } catch (RuntimeException e) {
            throw new JsonParserException("invalid JSON: " + e.getMessage(), e);
        }
    }

    public static Object decode(InputStream in) throws IOException {
        return decode(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static Object decode(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return decode(sb.toString());
    }

    public static String encode(Object value) {
        return JsonOutput.toJson(value);
    }

    public static String encode(Object value, boolean pretty) {
        String json = JsonOutput.toJson(value);
        return pretty ? JsonOutput.prettyPrint(json) : json;
    }

    private static Object plain(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<Object>();
            for (Object x : (List<?>) o) {
                l.add(plain(x));
            }
            return l;
        }
        return o;
    }
}
