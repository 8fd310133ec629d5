// Stand-in for the web runtime's start (the zero.* host, which can't be had): loads config/zero.config,
// the handler registry config/handlers.json, fires startDaemon, and serves HTTP on 127.0.0.1 at
// /config/http/port (and HTTPS at /config/https/port), firing the request events at the registered handlers.
package zero.core;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.ZoneStore;
import zero.core.cookie.Cookie;
import zero.core.events.EventEngine;
import zero.core.utils.VDirectory;
import zero.json.Json;

public class Main {
    private static final Logger logger = Logger.getLogger(Main.class.getName());

    private static final String[] SECURITY_EVENTS = { "validateToken", "authenticate", "authorize", "attachToken" };

    private static HttpServer server;
    private static HttpsServer httpsServer;
    private static ExecutorService executor;
    private static int requestedPort;

    public static void main(String[] args) throws IOException {
        try (InputStream in = new FileInputStream(VDirectory.getVFile("config/logging.properties", null))) {
            LogManager.getLogManager().readConfiguration(in);
        }
        startHost(-1);
        if (GlobalContext.zcontains("/config/https/port")) {
            startHttps(((Number) GlobalContext.zget("/config/https/port")).intValue());
        }
    }

    /** Starts the host; port -1 takes /config/http/port, 0 a free port. Returns the port served. */
    public static synchronized int startHost(int port) throws IOException {
        DaemonManager.setState(DaemonManager.State.STARTING);
        Map<String, Object> config = ConfigLoader.parseFile(VDirectory.getVFile("config/zero.config", null));
        for (Map.Entry<String, Object> e : config.entrySet()) {
            if (e.getKey().startsWith("/config/")) {
                GlobalContext.zput(e.getKey(), e.getValue());
            }
        }
        openZoneStores();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            if (!e.getKey().startsWith("/config/")) {
                GlobalContext.zput(e.getKey(), e.getValue());
            }
        }
        if (EventEngine.getRegistry().isEmpty()) {
            loadRegistry(VDirectory.getVFile("config/handlers.json", null));
        }
        requestedPort = port;
        if (port < 0) {
            port = ((Number) GlobalContext.zget("/config/http/port")).intValue();
        }
        try {
            EventEngine.fire("startDaemon", null);
        } catch (RuntimeException e) {
            logger.logp(Level.SEVERE, Main.class.getName(), "startHost", "startDaemon failed", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", Main::handle);
        server.start();
        int served = server.getAddress().getPort();
        GlobalContext.zput("/config/http/port", served);
        DaemonManager.setState(DaemonManager.State.STARTED);
        logger.info("serving http://127.0.0.1:" + served + "/");
        return served;
    }

    /** Each /config/zones/&lt;zone&gt;/store class gets the zone's writes (constructed with the zone handler and a serializer). */
    private static void openZoneStores() {
        List<String> zones = GlobalContext.zlist("/config/zones");
        for (String zone : zones == null ? new ArrayList<String>() : zones) {
            String cls = (String) GlobalContext.zget("/config/zones/" + zone + "/store");
            try {
                GlobalContext.setZoneStore(zone, (ZoneStore) Class.forName(cls)
                        .getConstructor(PersistentZoneHandler.class, GCSerializer.class)
                        .newInstance(new PersistentZoneHandler("/" + zone), new GCSerializer()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("zone store " + cls, e);
            }
        }
    }

    /**
     * Serves HTTPS on 127.0.0.1 at port with the key at /config/https/keyStore (PKCS12, password
     * /config/https/keyStorePassword), handled as HTTP requests are. Returns the port served (the
     * one already served, if any).
     */
    public static synchronized int startHttps(int port) throws IOException {
        if (httpsServer != null) {
            return httpsServer.getAddress().getPort();
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = ((String) GlobalContext.zget("/config/https/keyStorePassword")).toCharArray();
            try (InputStream in = new FileInputStream(VDirectory.getVFile((String) GlobalContext.zget("/config/https/keyStore"), null))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        httpsServer.setExecutor(executor);
        httpsServer.createContext("/", Main::handle);
        httpsServer.start();
        return httpsServer.getAddress().getPort();
    }

    public static synchronized void stopHttps() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
    }

    public static synchronized void stopHost() {
        DaemonManager.setState(DaemonManager.State.STOPPING);
        stopHttps();
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        DaemonManager.setState(DaemonManager.State.STOPPED);
    }

    static synchronized void recycle() {
        int https = httpsServer == null ? -1 : httpsServer.getAddress().getPort();
        stopHost();
        try {
            startHost(requestedPort);
            if (https >= 0) {
                startHttps(https);
            }
        } catch (IOException e) {
            logger.logp(Level.SEVERE, Main.class.getName(), "recycle", "restart failed", e);
        }
    }

    /** Reads the registry: {"handlers": [entry, ...]}, an entry as EventEngine.Entry describes. */
    @SuppressWarnings("unchecked")
    public static void loadRegistry(File file) throws IOException {
        Map<String, Object> m = (Map<String, Object>) Json.decode(Files.readString(file.toPath()));
        for (Map<String, Object> e : (List<Map<String, Object>>) m.get("handlers")) {
            EventEngine.register(new EventEngine.Entry(e));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        GlobalContext.beginRequest();
        try {
            fillRequest(ex, out, writer);
            dispatch();
        } catch (RuntimeException e) {
            logger.logp(Level.SEVERE, Main.class.getName(), "handle", "request failed", e);
            GlobalContext.zput("/request/status", 500);
        } finally {
            try {
                writer.flush();
                respond(ex, out.toByteArray());
            } finally {
                GlobalContext.endRequest();
                ex.close();
            }
        }
    }

    private static void fillRequest(HttpExchange ex, OutputStream out, PrintWriter writer) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        GlobalContext.zput("/request/method", method);
        GlobalContext.zput("/request/path", path);
        GlobalContext.zput("/request/uri", ex.getRequestURI().toString());
        GlobalContext.zput("/request/scheme", ex instanceof HttpsExchange ? "https" : "http");
        GlobalContext.zput("/request/queryString", query);
        GlobalContext.zput("/request/remoteAddress", ex.getRemoteAddress().getAddress().getHostAddress());
        GlobalContext.zput("/request/input", new ByteArrayInputStream(body));
        GlobalContext.zput("/request/outputStream", out);
        GlobalContext.zput("/request/writer", writer);
        GlobalContext.zput("/request/status", 200);
        parseParams(query);
        Headers h = ex.getRequestHeaders();
        String type = h.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseParams(new String(body, StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            GlobalContext.zput("/request/headers/in/" + e.getKey(), e.getValue().get(0));
        }
        Map<String, List<Cookie>> cookies = new LinkedHashMap<String, List<Cookie>>();
        for (String line : h.getOrDefault("Cookie", new ArrayList<String>())) {
            for (String c : line.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    String name = c.substring(0, eq).trim();
                    cookies.computeIfAbsent(name, k -> new ArrayList<Cookie>()).add(new Cookie(name, c.substring(eq + 1).trim()));
                }
            }
        }
        GlobalContext.zput("/request/cookies/in", cookies);
        List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
        String accept = h.getFirst("Accept-Language");
        if (accept != null) {
            for (String l : accept.split(",")) {
                String[] parts = l.split(";")[0].trim().split("[-_]");
                Map<String, String> locale = new HashMap<String, String>();
                locale.put("language", parts[0].toLowerCase());
                if (parts.length > 1) {
                    locale.put("country", parts[1].toUpperCase());
                }
                locales.add(locale);
            }
        }
        GlobalContext.zput("/request/locales", locales);
    }

    private static void parseParams(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
            if (!name.isEmpty() && !GlobalContext.zcontains("/request/params/" + name)) {
                GlobalContext.zput("/request/params/" + name, value);
            }
        }
    }

    /** requestBegin, preauthenticate, the security events of a secured route, the method's event, requestEnd. */
    private static void dispatch() {
        String path = (String) GlobalContext.zget("/request/path");
        String method = (String) GlobalContext.zget("/request/method");
        try {
            EventEngine.fire("requestBegin", null);
            if (!stopped()) {
                EventEngine.fire("preauthenticate", null);
            }
            EventEngine.Entry route = null;
            Map<String, String> params = null;
            String event = null;
            for (EventEngine.Entry e : EventEngine.getRegistry()) {
                Map<String, String> p = e.uri == null ? null : e.match(path);
                if (p == null) {
                    continue;
                }
                String name = e.rest ? restEvent(method, p.containsKey(lastSegment(e.uri) + "Id")) : method;
                if (e.events.contains(name)) {
                    route = e;
                    params = p;
                    event = name;
                    break;
                }
            }
            if (stopped()) {
                return;
            }
            if (route == null) {
                GlobalContext.zput("/request/status", 404);
                return;
            }
            for (Map.Entry<String, String> p : params.entrySet()) {
                GlobalContext.zput("/request/params/" + p.getKey(), p.getValue());
            }
            if (route.secured) {
                for (String s : SECURITY_EVENTS) {
                    EventEngine.fire(s, null);
                    if (stopped()) {
                        return;
                    }
                }
            }
            EventEngine.fire(event, null);
        } finally {
            EventEngine.fire("requestEnd", null);
        }
    }

    /** A handler has answered already: an error or redirect status, or a rendered view. */
    private static boolean stopped() {
        return status() >= 300
                || GlobalContext.zcontains("/request/rendered");
    }

    private static int status() {
        Object s = GlobalContext.zget("/request/status", 200);
        return s instanceof Number ? ((Number) s).intValue() : Integer.parseInt(String.valueOf(s));
    }

    private static String lastSegment(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private static String restEvent(String method, boolean member) {
        switch (method) {
        case "GET":
            return member ? "retrieve" : "list";
        case "POST":
            return "create";
        case "PUT":
            return "update";
        case "DELETE":
            return "delete";
        default:
            return method;
        }
    }

    @SuppressWarnings("unchecked")
    private static void respond(HttpExchange ex, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        List<String> names = GlobalContext.zlist("/request/headers/out");
        if (names != null) {
            for (String n : names) {
                Object v = GlobalContext.zget("/request/headers/out/" + n);
                if (v != null && !n.equalsIgnoreCase("Content-Length")) {
                    h.add(n, String.valueOf(v));
                }
            }
        }
        Object cookies = GlobalContext.zget("/request/cookies/out");
        if (cookies instanceof List) {
            for (Cookie c : (List<Cookie>) cookies) {
                h.add("Set-Cookie", c.toString());
            }
        }
        int status = status();
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
