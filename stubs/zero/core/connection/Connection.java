// Stand-in for the web runtime's outbound HTTP client (the zero.* host, which can't be had), on
// HttpURLConnection.
package zero.core.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Connection {

    public enum Operation { GET, POST, PUT, DELETE, HEAD }

    private final String url;
    private final Operation operation;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private ByteArrayOutputStream body;
    private Map<String, Object> protocolConfiguration;
    private Response response;

    public Connection(String url, Operation operation) {
        this.url = url;
        this.operation = operation;
    }

    public static Response doGET(String url) throws ConnectionException, IOException {
        return new Connection(url, Operation.GET).getResponse();
    }

    public static Response doPOST(String url, String data) throws ConnectionException, IOException {
        Connection c = new Connection(url, Operation.POST);
        c.getRequestBodyOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
        return c.getResponse();
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Sets a header to the values given (joined with ","). */
    public void setRequestHeader(String name, List<String> values) {
        headers.put(name, String.join(",", values));
    }

    public OutputStream getRequestBodyOutputStream() {
        if (body == null) {
            body = new ByteArrayOutputStream();
        }
        return body;
    }

    public void setRequestBody(String data) throws IOException {
        getRequestBodyOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
    }

    public Response send() throws ConnectionException, IOException {
        return getResponse();
    }

    public void setProtocolConfiguration(String protocol, Map<String, Object> configuration) {
        this.protocolConfiguration = configuration;
    }

    /** Sends the request; a failure to connect is a ConnectionException. */
    public Response getResponse() throws ConnectionException, IOException {
        if (response != null) {
            return response;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(operation.name());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (protocolConfiguration != null) {
            // userid and password log in with Basic authentication; timeouts are in seconds
            Object user = protocolConfiguration.get("userid");
            Object password = protocolConfiguration.get("password");
            if (user != null && password != null && !headers.containsKey("Authorization")) {
                c.setRequestProperty("Authorization", "Basic "
                        + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            Object connect = protocolConfiguration.containsKey("connectTimeout") ? protocolConfiguration.get("connectTimeout")
                    : protocolConfiguration.get("connectionTimeout");
            if (connect instanceof Number) {
                c.setConnectTimeout(((Number) connect).intValue() * 1000);
            }
            if (protocolConfiguration.get("readTimeout") instanceof Number) {
                c.setReadTimeout(((Number) protocolConfiguration.get("readTimeout")).intValue() * 1000);
            }
        }
        try {
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    body.writeTo(os);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) {
                in.close();
            }
            Map<String, String> rh = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null) {
                    rh.put(h.getKey(), String.join(",", h.getValue()));
                }
            }
            response = new Response(status, data, rh);
            return response;
        } catch (java.net.ConnectException | java.net.UnknownHostException e) {
            throw new ConnectionException("cannot connect to " + url, e);
        } finally {
            c.disconnect();
        }
    }

    public void close() throws IOException {
        response = null;
    }

    public static class Response {
        private final int status;
        private final byte[] body;
        private final Map<String, String> headers;

        Response(int status, byte[] body, Map<String, String> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String getResponseStatus() {
            return String.valueOf(status);
        }

        public String getResponseBodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public Set<String> getResponseHeaderKeys() {
            return headers.keySet();
        }

        public String getResponseHeader(String name) {
            return headers.get(name);
        }

        public void close() throws IOException {
        }
    }
}
