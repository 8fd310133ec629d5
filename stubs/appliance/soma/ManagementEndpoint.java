// Stand-in for the appliance's management (SOAP) endpoint that SOAPUtils posts to, served on this
// machine with com.sun.net.httpserver at the host, port and path of /config/rainmaker/dpURL (a
// taken or 0 port is replaced by a free one, written back to the setting, and to dpURLUnsecured when
// that names the same endpoint). Started at startDaemon. A request on the dpURL path must carry
// basic authentication of an appliance user (checked by the device, com.ibm.bedrock.user.UserUtils);
// one on the dpURLUnsecured path needs none. Of the requests, do-action is carried out: each action
// element is recorded (actions()) and answered OK; any other request is answered with an error result.
package appliance.soma;

import com.ibm.bedrock.user.UserUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.core.context.GlobalContext;

public class ManagementEndpoint {
    private static HttpServer server;
    private static final List<String> actions = new ArrayList<String>();

    public static synchronized void onStartDaemon() throws IOException {
        if (server != null) {
            return;
        }
        String dpUrl = (String) GlobalContext.zget("/config/rainmaker/dpURL");
        String unsecured = (String) GlobalContext.zget("/config/rainmaker/dpURLUnsecured");
        URL url = new URL(dpUrl);
        try {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 0 : url.getPort()), 0);
        } catch (BindException e) {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), 0), 0);
        }
        server.createContext(url.getPath(), e -> handle(e, true));
        URL open = unsecured == null ? null : new URL(unsecured);
        if (open != null && !open.getPath().equals(url.getPath())) {
            server.createContext(open.getPath(), e -> handle(e, false));
        }
        server.start();
        int port = server.getAddress().getPort();
        if (port != url.getPort()) {
            GlobalContext.zput("/config/rainmaker/dpURL", new URL(url.getProtocol(), url.getHost(), port, url.getFile()).toString());
            if (open != null && open.getHost().equals(url.getHost()) && open.getPort() == url.getPort()) {
                GlobalContext.zput("/config/rainmaker/dpURLUnsecured", new URL(open.getProtocol(), open.getHost(), port, open.getFile()).toString());
            }
        }
    }

    /** The actions carried out so far, oldest first. */
    public static synchronized List<String> actions() {
        return new ArrayList<String>(actions);
    }

    private static void handle(HttpExchange e, boolean secured) throws IOException {
        String result;
        String body = "";
        try {
            if (secured && !authenticated(e.getRequestHeaders().getFirst("Authorization"))) {
                result = "Authentication failure";
            } else {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element request = first(f.newDocumentBuilder().parse(e.getRequestBody()).getDocumentElement(), "request");
                Element op = request == null ? null : child(request, null);
                if (op != null && local(op).equals("do-action")) {
                    for (Element a = child(op, null); a != null; a = next(a)) {
                        synchronized (ManagementEndpoint.class) {
                            actions.add(local(a));
                        }
                    }
                    result = "OK";
                } else {
                    result = "unsupported request " + (op == null ? "" : local(op));
                }
            }
            body = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
                    + "<dp:response xmlns:dp=\"http://www.datapower.com/schemas/management\"><dp:timestamp>"
                    + java.time.Instant.now() + "</dp:timestamp><dp:result>" + result + "</dp:result></dp:response>"
                    + "</env:Body></env:Envelope>";
            reply(e, 200, body);
        } catch (Exception ex) {
            reply(e, 500, String.valueOf(ex));
        }
    }

    private static boolean authenticated(String header) throws Exception {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon > 0 && UserUtils.authenticateUser(pair.substring(0, colon), pair.substring(colon + 1));
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The first element named (without prefix) name at or below e, or null. */
    private static Element first(Element e, String name) {
        if (local(e).equals(name)) {
            return e;
        }
        for (Element c = child(e, null); c != null; c = next(c)) {
            Element r = first(c, name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private static Element child(Element e, Node after) {
        for (Node n = after == null ? e.getFirstChild() : after.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element e) {
        return child((Element) e.getParentNode(), e);
    }

    private static void reply(HttpExchange e, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        e.sendResponseHeaders(code, b.length);
        try (OutputStream os = e.getResponseBody()) {
            os.write(b);
        }
    }
}
