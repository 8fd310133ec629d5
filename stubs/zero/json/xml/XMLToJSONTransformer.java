// Stand-in for the web runtime's XML to JSON converter (the zero.* host, which can't be had): each element
// becomes a key (local name, prefix dropped) whose value is its text, or an object of its attributes and
// child elements; repeated children become a list.
package zero.json.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import zero.json.Json;

public class XMLToJSONTransformer {

    public static String transform(InputStream xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(xml).getDocumentElement();
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put(root.getLocalName(), value(root));
            return Json.encode(m);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object value(Element e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!"xmlns".equals(a.getPrefix()) && !"xmlns".equals(a.getNodeName())) {
                m.put(a.getLocalName(), a.getNodeValue());
            }
        }
        Set<String> lists = new HashSet<String>();
        StringBuilder text = new StringBuilder();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                String name = c.getLocalName();
                Object v = value((Element) c);
                if (!m.containsKey(name)) {
                    m.put(name, v);
                } else if (lists.contains(name)) {
                    ((List<Object>) m.get(name)).add(v);
                } else {
                    List<Object> l = new ArrayList<Object>();
                    l.add(m.get(name));
                    l.add(v);
                    m.put(name, l);
                    lists.add(name);
                }
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        if (m.isEmpty()) {
            return text.toString().trim();
        }
        return m;
    }
}
