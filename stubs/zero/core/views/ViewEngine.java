// Stand-in for the web runtime's view engine (the zero.* host, which can't be had): renders /request/view
// ("JSON": /request/json/output; "error": /request/status and /request/error/message) to the response.
package zero.core.views;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.json.Json;

public class ViewEngine {

    public static void render() {
        String view = (String) GlobalContext.zget("/request/view");
        String body;
        if ("JSON".equals(view)) {
            body = Json.encode(GlobalContext.zget("/request/json/output"));
            if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
                GlobalContext.zput("/request/headers/out/Content-Type", "application/json; charset=UTF-8");
            }
        } else if ("error".equals(view)) {
            Object status = GlobalContext.zget("/request/status", 500);
            Object message = GlobalContext.zget("/request/error/message", "");
            String type = (String) GlobalContext.zget("/request/headers/out/Content-Type", "text/html");
            if (type.contains("json")) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("status", status);
                m.put("message", message);
                body = Json.encode(m);
            } else {
                body = "<html><body><h1>Error " + status + "</h1><p>" + escape(String.valueOf(message)) + "</p></body></html>";
                GlobalContext.zput("/request/headers/out/Content-Type", type);
            }
        } else {
            throw new IllegalStateException("no such view: " + view);
        }
        OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
        try {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GlobalContext.zput("/request/rendered", true);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
