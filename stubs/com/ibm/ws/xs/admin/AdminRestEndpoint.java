// Stand-in for the grid admin server's REST endpoint (the address in /config/xs/admin), served on
// this machine with com.sun.net.httpserver over the in-memory catalog (InMemoryCatalog). Only the
// routes the project calls:
//   GET  /resources/catalogserver/            the catalog servers
//   POST /resources/grid/                     create a grid; GET, PUT, DELETE /resources/grid/<name>.<template>
//   GET, POST /resources/server/              list, start a container server; DELETE /resources/server[/<name>]
//   POST /resources/container/<id>            start a container server; DELETE /resources/xsContainer/ stops all
//   POST /resources/zoneMapping/              activate a zone mapping {zone: [members]}
//   GET, POST /resources/appliance            the collective's appliances; DELETE /resources/appliance/<host>
//   GET, POST /resources/snmp/<any>           whether SNMP is on; {"enable": true|false} turns it on or off
//   POST /resources/collective/               action "ready" or "join"; DELETE /resources/collective/<host>
//   PUT /resources/mc                         {"enableManagementConcentrator": "true"|"false"} on the catalog
// Bodies are JSON; errors answer {"error": "<message key>"}.
package com.ibm.ws.xs.admin;

import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.objectgrid.InMemoryGrid;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminRestEndpoint {
    private final InMemoryCatalog catalog;
    private HttpServer server;
    private boolean snmpEnabled;

    public AdminRestEndpoint(InMemoryCatalog catalog) {
        this.catalog = catalog;
    }

    /** Serves on host:port (port 0 picks a free one) and returns the bound port. */
    public int start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/resources/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply error(int code, String key) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("error", key);
        return new Reply(code, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/resources/".length());
            String[] parts = path.split("/", 2);
            String id = parts.length > 1 ? URLDecoder.decode(parts[1].replaceAll("/$", ""), "UTF-8") : "";
            reply = route(exchange.getRequestMethod(), parts[0], id, readBody(exchange.getRequestBody()));
        } catch (Exception e) {
            reply = error(400, "xs.admin.error.badRequest");
        }
        byte[] out = reply.body == null ? new byte[0] : JsonOutput.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, Object> readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length == 0) {
            return new HashMap<String, Object>();
        }
        Object parsed = new JsonSlurper().parseText(new String(bytes, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("The body is not a JSON object");
        }
        return (Map<String, Object>) parsed;
    }

    private Reply route(String method, String resource, String id, Map<String, Object> body) throws Exception {
        switch (resource + " " + method) {
        case "snmp GET":
            return new Reply(200, java.util.Collections.singletonMap("enabled", snmpEnabled));
        case "snmp POST":
            // the SNMP agent of the appliance this server runs on (the device, com.ibm.bedrock)
            boolean on = Boolean.TRUE.equals(body.get("enable"));
            if (!(on ? com.ibm.bedrock.appliance.SNMPUtils.startSNMP() : com.ibm.bedrock.appliance.SNMPUtils.stopSNMP())) {
                return error(500, "xs.admin.error.snmp");
            }
            snmpEnabled = on;
            return new Reply(200, java.util.Collections.singletonMap("enabled", snmpEnabled));
        case "catalogserver GET":
            Map<String, Object> server = new HashMap<String, Object>();
            String[] hp = catalog.getListenerEndpoint().split(":");
            server.put("hostName", hp[0]);
            server.put("listenerPort", Integer.valueOf(hp[1]));
            server.put("jmxServiceURL", catalog.getJMXServiceURL());
            List<Object> servers = new ArrayList<Object>();
            servers.add(server);
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("catalogServers", servers);
            return new Reply(200, result);
        case "grid POST":
            return createGrid(body);
        case "grid GET":
        case "grid PUT":
        case "grid DELETE":
            InMemoryGrid grid = catalog.getGridById(id);
            if (grid == null) {
                return error(404, "xs.admin.error.gridNotFound");
            }
            if (method.equals("PUT")) {
                grid.updateSettings(body);
                catalog.gridUpdated(grid);
            } else if (method.equals("DELETE")) {
                catalog.deleteGrid(grid);
                return new Reply(200, null);
            }
            Map<String, Object> settings = grid.getSettings();
            settings.put("name", grid.getName());
            settings.put("template", grid.getTemplate());
            return new Reply(200, settings);
        case "server GET":
            List<Object> list = new ArrayList<Object>();
            for (InMemoryCatalog.Container c : catalog.getContainers()) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("name", c.getServerName());
                m.put("zone", c.getZone());
                m.put("hostName", c.getHostName());
                list.add(m);
            }
            return new Reply(200, list);
        case "server POST":
        case "container POST":
            Object name = body.get("name");
            String containerName = name != null ? name.toString() : "container_" + (catalog.getContainers().size() + 1);
            if (catalog.startContainer(containerName, (String) body.get("zone")) == null) {
                return error(409, "xs.admin.error.serverExists");
            }
            Map<String, Object> started = new HashMap<String, Object>();
            started.put("name", containerName);
            return new Reply(201, started);
        case "server DELETE":
        case "xsContainer DELETE":
            if (id.isEmpty()) {
                for (InMemoryCatalog.Container c : catalog.getContainers()) {
                    catalog.stopContainer(c.getServerName());
                }
                return new Reply(200, null);
            }
            return catalog.stopContainer(id) ? new Reply(200, null) : error(404, "xs.admin.error.serverNotFound");
        case "zoneMapping POST":
            Map<String, List<String>> mapping = new HashMap<String, List<String>>();
            for (Map.Entry<String, Object> e : body.entrySet()) {
                if (!(e.getValue() instanceof List)) {
                    return error(400, "xs.admin.error.badZoneMapping");
                }
                mapping.put(e.getKey(), (List<String>) e.getValue());
            }
            catalog.setZones(mapping);
            return new Reply(200, mapping);
        case "appliance GET":
            return new Reply(200, catalog.getAppliances());
        case "appliance POST":
            Object applianceHost = body.containsKey("hostAddress") ? body.get("hostAddress") : body.get("hostName");
            if (applianceHost == null) {
                return error(400, "xs.admin.error.noHost");
            }
            catalog.addAppliance(applianceHost.toString());
            return new Reply(201, applianceHost.toString());
        case "appliance DELETE":
        case "collective DELETE":
            return catalog.removeAppliance(id) ? new Reply(200, null) : error(404, "xs.admin.error.applianceNotFound");
        case "collective POST":
            if ("ready".equals(body.get("action"))) {
                return new Reply(200, catalog.getAppliances());
            }
            if ("join".equals(body.get("action")) && body.get("hostName") != null) {
                catalog.addAppliance(body.get("hostName").toString());
                return new Reply(200, body.get("hostName").toString());
            }
            return error(400, "xs.admin.error.badAction");
        case "mc PUT":
        case "mc POST":
            Object enable = body.get("enableManagementConcentrator");
            if (!"true".equals(enable) && !"false".equals(enable)) {
                return error(400, "xs.admin.error.badSetting");
            }
            catalog.setManagementConcentratorEnabled("true".equals(enable));
            return new Reply(200, null);
        default:
            return error(404, "xs.admin.error.noSuchResource");
        }
    }

    private Reply createGrid(Map<String, Object> body) {
        Object name = body.get("name");
        Object template = body.get("template");
        if (name == null || template == null || name.toString().isEmpty()) {
            return error(400, "xs.admin.error.noName");
        }
        Map<String, Object> settings = new HashMap<String, Object>();
        for (String key : new String[] { "replication", "security", "ttl", "gridcap", "timeouts", "numPartitions", "appName" }) {
            if (body.get(key) != null) {
                settings.put(key, body.get(key));
            }
        }
        InMemoryGrid grid;
        try {
            grid = catalog.createGrid(name.toString(), template.toString(), settings);
        } catch (IllegalArgumentException e) {
            return error(400, "xs.admin.error.badPartitions");
        }
        if (grid == null) {
            return error(409, "xs.admin.error.gridExists");
        }
        Map<String, Object> created = grid.getSettings();
        created.put("name", grid.getName());
        created.put("template", grid.getTemplate());
        return new Reply(201, created);
    }
}
