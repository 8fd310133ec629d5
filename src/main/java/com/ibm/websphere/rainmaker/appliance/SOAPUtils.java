/*
 * Sends management requests to an appliance admin interface as SOAP over HTTP and returns the
 * reply's response section as nested maps. executeApplianceRequest picks the route: on the
 * appliance it posts to an unsecured local URL with no credentials, otherwise it adds basic
 * authentication through executeApplianceRequestWithUser. Both routes configure a Connection and
 * hand it to _executeSOMA, which turns the request map into SOAP XML through convertToSOAP, posts
 * it, converts the XML reply to JSON and walks down to Envelope, Body and response. URLs and the
 * password are read from GlobalContext on each call, and saveApplianceConfiguration builds one
 * fixed request and sends it through this path.
 */
package com.ibm.websphere.rainmaker.appliance;

import com.ibm.websphere.rainmaker.logging.CleanStackTrace;
import java.util.Base64;

import java.beans.IntrospectionException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rainmaker.setup.SetupTasks;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.json.xml.XMLToJSONTransformer;

@SuppressWarnings("nls")
public class SOAPUtils {

    /**
     * The canonical class name serves both as the logger name and as the source class in every
     * LogHelper call.
     */
    private static final String CLASS_NAME = SOAPUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    

    
    /** sends soma request to dp.
     * When on the appliance, uses /config/rainmaker/dpURLUnsecured without credentials,
     * otherwise uses the xcadmin account with the password from /config/rainmaker/admin/defaultPassword. 
     * @param somaRequestObj
     * 		Java object map representing the soma request 
     *  @return
     *  see comments for executeApplianceRequestWithUser
     * 
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> executeApplianceRequest(Map<String, Object> somaRequestObj) throws IllegalArgumentException, ConnectionException, 
    IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
	final String methodName = "executeApplianceRequest";

	// On the appliance, no Authorization header is added, so the local admin URL is called without
	// credentials.
	if (SetupTasks.onAppliance()) { // on the appliance, connect to the local admin interface
	    LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "onAppliance is set. Using local http connection for SOMA call");
	    // Read on each call, so a changed setting is used by the next request.
	    String dpURLUnsecured = (String) GlobalContext.zget("/config/rainmaker/dpURLUnsecured");

	    Connection connection = new Connection(dpURLUnsecured, Connection.Operation.POST);
	    
	    Map<String, Object> protocolConfigOptions = new HashMap<String, Object>();
	    // Both timeouts are set only for this local connection; the credentialed path below leaves
	    // them at the Connection defaults.
	    protocolConfigOptions.put("readTimeout", 300);
	    protocolConfigOptions.put("writeTimeout", 300);
	    connection.setProtocolConfiguration("http", protocolConfigOptions);
	    
	    return _executeSOMA(somaRequestObj, connection);
	    
	} else { // if not onAppliance, authenticate with the xcadmin account
	    LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "onAppliance is disabled. Using secured https connection for SOMA call with xcadmin account");
	    // The user name is fixed and the password is read from global context at call time.
	    return executeApplianceRequestWithUser(somaRequestObj, "xcadmin", (String) GlobalContext.zget("/config/rainmaker/admin/defaultPassword"));
	}
    }

    /** sends soma request to dp at /config/rainmaker/dpURL using basic authentication.
     * @param somaRequestObj
     * 		Java object map representing the soma request 
     * @param user
     * 		user name for basic authentication
     * @param pass
     * 		password for basic authentication
     * @return
     *  	the "response" map of the soma xml reply converted to
     *  	objects, or null if the reply could not be converted
     * 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Object> executeApplianceRequestWithUser(Map<String, Object> somaRequestObj, String user, String pass) throws IllegalArgumentException, ConnectionException, IOException, IllegalAccessException, IntrospectionException, InvocationTargetException{

	// The same URL string is parsed again below to find its scheme; a malformed value makes new
	// URL throw MalformedURLException, which is an IOException.
	String dpUrl = (String) GlobalContext.zget("/config/rainmaker/dpURL");
	Connection connection = new Connection(dpUrl, Connection.Operation.POST);
	
	// Only an https URL gets the named dpHttpsConfig configuration; an http URL is still sent with
	// the basic authentication header.
	if (new URL(dpUrl).getProtocol().equals("https")) {
	    // use the dpHttpsConfig https configuration
	    Map<String, Object> protocolConfigOptions = new HashMap<String, Object>();
	    protocolConfigOptions.put("httpsConfig", "dpHttpsConfig");
	    connection.setProtocolConfiguration("https", protocolConfigOptions);
	}
	
	// Basic authentication value: for user "a" and password "b", the text "a:b" encodes as "YTpi",
	// giving the header "Basic YTpi"; UTF-8 keeps non-ASCII characters encoded the same way on
	// every platform.
	String base64 = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8"));
	List newList = new ArrayList();
	// Header values are passed as a list, so this one value is wrapped in a single-element list.
	newList.add("Basic " + base64);
	connection.setRequestHeader("Authorization", newList);

	return _executeSOMA(somaRequestObj, connection);
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, Object> _executeSOMA(Map<String, Object> somaRequestObj,
	    Connection connection) throws ConnectionException, IOException,
	    IllegalArgumentException, IllegalAccessException,
	    IntrospectionException, InvocationTargetException {
	final String methodName = "_executeSOMA";

	// The serialized SOAP text becomes the request body and is logged at FINEST before sending.
	String somaRequest = convertToSOAP(somaRequestObj);
	LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "SOAP request to admin interface:\n\n${0}\n", new Object[] {somaRequest});

	connection.setRequestBody(somaRequest);
	Connection.Response response = connection.getResponse();
	// A status beginning with "2", such as "200", continues; any other, such as "500", prints the
	// response to standard output and throws an IOException carrying the status.
	if (!response.getResponseStatus().startsWith("2")) {
	    System.out.println("gc connnection response " + GlobalContext.zdump("/connection/response"));
	    System.out.println("error response " + response.getResponseBodyAsString());
	    throw new IOException("Received error from appliance admin interface: " + response.getResponseStatus());
	}

	String result = response.getResponseBodyAsString();
	if (result != null) {
	    // strip the read-only attributes before converting to JSON
	    result = result.replaceAll(" read-only=\"true\"", "");
	}
	Object json = null;
	// Any failure in the conversion, including a null body failing at getBytes, is logged at FINE
	// and makes the method return null instead of throwing.
	try {
	    byte[] b = result.getBytes();
	    json = Json.decode(XMLToJSONTransformer.transform(new ByteArrayInputStream(b)));

	} catch (Throwable t) {
	    LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, CleanStackTrace.cleanStackTrace(t));
	    // ignore error
	    return null;
	}
	LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "SOAP response from admin interface (as JSON):\n\n${0}\n", new Object[] {Json.encode(json, true)});

	// look for 
	//   json:{Envelope={Body={response={result=Authentication failure }}}}
	//   json:{Envelope={Body={file={content={}}}}
	Map body = null;
	// Digs out Envelope, then Body, then response. If the reply is not a map or has no Envelope or
	// Body, null is returned; a Body without response, or a response whose result is exactly
	// "Authentication failure", throws an IOException; otherwise the response map is returned.
	if (json instanceof Map) {
	    Map envelope = (Map) ((Map) json).get("Envelope");
	    if (envelope != null && (envelope instanceof Map)) {
		body = (Map) ((Map) envelope).get("Body");
		if (body != null && (body instanceof Map)) {
		    body = (Map) ((Map) body).get("response");
		    if (body == null) {
			throw new IOException("No response received from appliance admin interface.");
		    }
		    if ("Authentication failure".equals(((Map) body).get("result"))) {
			throw new IOException("Authentication error for appliance admin interface.");
		    }
		}
	    }
	}
	return body;
    }
    
    /**
     * Builds the map for a soma:do-action element holding one empty SaveConfig child and sends it;
     * the reply is discarded, and errors surface only as thrown exceptions.
     */
    public static void saveApplianceConfiguration() throws IllegalArgumentException, ConnectionException, IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
	Map somaRequest = new HashMap();
	somaRequest.put("name", "soma:do-action");
	Map content = new HashMap();
	somaRequest.put("content", content);
	List children = new ArrayList();
	Map child1 = new HashMap();
	child1.put("name", "SaveConfig");
	child1.put("content", new HashMap());
	children.add(child1);
	somaRequest.put("children", children);
	SOAPUtils.executeApplianceRequest(somaRequest);
    }

    /**
     * somaRequest is the map object embedding name, content and children for building this XML; the content entries of the top node become its attributes
     * <soma:request xmlns:soma="http://www.datapower.com/schemas/management">
     * <name1 name2="value2">
     *      <name3/>
     * </name1>
     * </soma:request>
     * Encapsulate this in a SOAP Envelope
     * <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
     */
    @SuppressWarnings("unchecked")
    private static String convertToSOAP(Map somaRequest){
        final String methodName = "convertToSOAP";
        // Returned unchanged when any step below throws, because the catch only logs the
        // exception.
        String somaRequest2 = "test";
       
        try{
            
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            
            // Envelope and request are created with namespaces; Body and the action element use
            // createElement, so their prefixes resolve through the declarations on their ancestors
            // in the serialized text.
            Element envelopeNode = document.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Envelope");
            document.appendChild(envelopeNode);
            Element bodyNode = document.createElement("soap:Body");
            envelopeNode.appendChild(bodyNode);
            Element requestNode = document.createElementNS("http://www.datapower.com/schemas/management", "soma:request");
            bodyNode.appendChild(requestNode);
            // The top-level name, for example "soma:do-action", is used verbatim as the element
            // name under soma:request.
            Element somaNode = document.createElement((String) somaRequest.get("name"));
            
            // Only the top-level map's content becomes attributes; content maps of nested children
            // are not read.
            addAttributes(somaRequest, (Element) somaNode);
            requestNode.appendChild(somaNode);
            // Three nesting levels are read below the action element: its children, their children
            // and theirs. For each nested entry only its name is used, and children lists below
            // the third level are not read.
            List contents = (List) somaRequest.get("children");
            if(contents != null){
                Iterator content = contents.iterator();
                while (content.hasNext()) {
                    Map content1 = (Map) content.next();
                    Element configNode = document.createElement((String) content1.get("name"));
                    somaNode.appendChild(configNode);
                    
                    List contents1 = (List) content1.get("children");
                    if(contents1 != null){
                        Iterator it1 = contents1.iterator();
                        while (it1.hasNext()) {
                            Map content2 = (Map) it1.next();
                            
                            Element mPropertyNode = document.createElement((String) content2.get("name"));
                            configNode.appendChild(mPropertyNode);
                            
                            List contents2 = (List) content2.get("children");
                            if(contents2 != null){
                                Iterator it2 = contents2.iterator();
                                while (it2.hasNext()) {
                                    Map content3 = (Map) it2.next();
                                    Element mComponentNode = document.createElement((String) content3.get("name"));
                                    mPropertyNode.appendChild(mComponentNode);
                                }
                            }
                        }
                    }
                }
            }
            
            // Serialized by getAsString with indentation and no XML declaration, then logged at
            // FINE.
            somaRequest2 = getAsString(document);
            
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, somaRequest2);
        }catch (Exception e){
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "convertToSOAP failed @258",e);
        }
        
        return somaRequest2;
    }

    @SuppressWarnings("unchecked")
    private static void addAttributes(Map somaRequest, Element somaNode){
        // Each entry becomes an attribute from the toString of its key and value; a null key or
        // value throws a NullPointerException, which convertToSOAP's catch logs.
        Map attributes = (Map) somaRequest.get("content");
        if(attributes != null){
            Iterator it = attributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                somaNode.setAttribute(pairs.getKey().toString(), pairs.getValue().toString());
            }
        }
    }
    
    /**
     * Serializes the node with an identity transform; a TransformerException is rethrown
     * unchecked, and convertToSOAP's catch also takes it because it catches Exception.
     */
    private static String getAsString(Node node) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Vendor output property that sets the indentation width to two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(node), new StreamResult(outputStream));
            // Converts the bytes with the platform default charset.
            return outputStream.toString();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }



}
