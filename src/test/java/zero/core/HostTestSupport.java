/*
 * Starts one host per JVM on a free loopback port and sends HTTP requests to it. start() is
 * synchronized and guarded by the port field, so however many tests call it, the host is started
 * only once. An HTTPS listener on 443 is tried as well, and a failure there is ignored. Every
 * http() call first goes through start(), so tests never need to start the host themselves.
 * Replies are copied into Reply, which keeps the status, the body and the header map.
 */
package zero.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Starts the host once per test JVM on a free 127.0.0.1 port with the shipped config and handler
 * registry (and HTTPS on 443 when that port is free), and sends requests to it.
 */
public final class HostTestSupport {

    /**
     * -1 means the host is not started yet; start() sets it once to the real port.
     */
    private static int port = -1;
    /**
     * One client shared by all requests, with a 5-second connect timeout. A client built this way
     * does not follow redirects, so tests see 302 replies directly.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** The result of a request. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Reply(HttpResponse<String> r) {
            status = r.statusCode();
            body = r.body();
            headers = r.headers().map();
        }

        /**
         * Matches the name without case and returns only the first value, or null when the header
         * is absent.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private HostTestSupport() {
    }

    /** Starts the host if it is not running; returns its port. */
    public static synchronized int start() throws IOException {
        if (port < 0) {
            // Port 0 lets the host pick a free port and return it.
            port = Main.startHost(0);
            try {
                // config notifications go to https://<appliance>:443 (fixed in the code)
                Main.startHttps(443);
            } catch (IOException e) {
                // another process on this machine serves it
            }
            // lets the start's background work settle (the first config notification delivery),
            // so that its log lines come before the tests' own
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Stops the host when the JVM exits, since no test stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(Main::stopHost));
        }
        return port;
    }

    /**
     * Sends method path (with query) and body (null for none); headers are name, value pairs
     * (e.g. "Cookie", "zsessionid=..."). Starts the host first if needed.
     */
    public static Reply http(String method, String path, String body, String... headers) throws IOException, InterruptedException {
        // Calling start() on every request is cheap after the first, and makes the helper work
        // whichever test runs first.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + start() + path))
                .timeout(Duration.ofSeconds(30))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read as name and value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return new Reply(client.send(b.build(), HttpResponse.BodyHandlers.ofString()));
    }
}
