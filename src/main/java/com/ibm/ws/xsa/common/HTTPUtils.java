/*
 * Sends HTTP requests and reports each outcome as a map whose CODE entry holds the status, BODY
 * the decoded JSON reply and, for getResource only, HEADERS the response headers. The POST, PUT,
 * DELETE and upload helpers all funnel into the seven-argument sendRequest, which writes either a
 * JSON body or a multipart body built by writeFile, while getResource and getRequest do GETs
 * through the connection class and through HttpURLConnection. Errors are logged and turned into
 * status codes, not thrown. The async methods run uploads on HTTPRequestThread instances so
 * several appliances receive files in parallel.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.json.JsonParserException;

public class HTTPUtils {
    private static final String CLASS_NAME = HTTPUtils.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Keys of each result map returned below; CODE is set on every path that returns normally,
     * while BODY appears only when a non-empty reply decoded as JSON.
     */
    public static final String BODY = "body";
    public static final String CODE = "code";
    public static final String HEADERS = "headers";

    public static Map<String, Object> postRequest(String resourceURI, Map<String, String> headers, Object body){
        // A null protocolConfiguration means sendRequest never calls setProtocolConfiguration, so
        // no protocol settings are applied to the connection.
        return postRequest(resourceURI, headers, body, null);
    }

    public static Map<String, Object> postRequest(String resourceURI, Map<String, String> headers, Object body, Map<String, Object> protocolConfiguration){
        return sendRequest(resourceURI, headers, body, protocolConfiguration, Connection.Operation.POST);
    }

	/**
	 * DELETE with no headers, body or protocol settings.
	 */
	public static Map<String, Object> deleteRequest(String resourceURI) {
		return sendRequest(resourceURI, null, null, null, Connection.Operation.DELETE);
	}

    public static Map<String, Object> deleteRequest(String resourceURI, Map<String, String> headers, Object body, Map<String, Object> protocolConfiguration) {
        return sendRequest(resourceURI, headers, body, protocolConfiguration, Connection.Operation.DELETE);
    }

    public static Map<String, Object> putRequest(String resourceURI, Map<String, String> headers, Object body, Map<String, Object> protocolConfiguration) {
        return sendRequest(resourceURI, headers, body, protocolConfiguration, Connection.Operation.PUT);
    }

    public static Map<String, Object> sendRequest(String resourceURI, Map<String, String> headers, Object body, Map<String, Object> protocolConfiguration, Connection.Operation operation ){
        // Null files and field IDs keep sendRequest on its JSON branch.
        return sendRequest(resourceURI, headers, body, null, null, protocolConfiguration, operation);
    }

    // for uploading file, we need the FIELD ID, and allow a list of FIELD ID and a list of files to be uploaded.
    // if both the body and files are not null, then use files.
    // the list of field IDs has to be of the same size of the list of files.
    public static Map<String, Object> sendRequest(String resourceURI, Map<String, String> headers, Object body, List<File> listOfFiles, List<String> fileIDs, Map<String, Object> protocolConfiguration, Connection.Operation operation ){
        final String METHODE_NAME = "sendRequest";
        // The URI is masked and the body and configuration sanitized only when FINE logging is on,
        // so that cost is paid only then.
        if (logger.isLoggable(Level.FINE)) {
            String resourceURIWithoutSecret = takeOutSecretKeyFromString(resourceURI);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,
                    "send request info: resource {0}, headers {1}, body {2}, operation {3}, protocolConfiguration {4},  listOfFiles {5}, fileIDs {6}",
                    new Object[]{resourceURIWithoutSecret, headers, SSLUtils.getPasswordSanitizedMap(body), operation.toString(), SSLUtils.getPasswordSanitizedMap(protocolConfiguration), listOfFiles, fileIDs});
        }

        // A non-null file list alone selects multipart, and body is then ignored; fileIDs must
        // hold at least as many entries as listOfFiles, or get(k) throws and the request ends with
        // CODE 500.
        boolean isMultipartNeeded = (listOfFiles != null);
        Map<String, Object> result = new HashMap<String, Object>();
        Connection conn = null;
        try {
            conn = new Connection(resourceURI, operation);
            if (protocolConfiguration != null) {
                // The scheme of the target, for example "https" for a URI starting "https:", names
                // the protocol the configuration applies to; a URI that cannot be parsed throws
                // here and is reported as 500.
                String protocol = new URI(resourceURI).getScheme();
                conn.setProtocolConfiguration(protocol, protocolConfiguration);
            }

            if ( headers != null && headers.size() > 0 ) {
                for ( Map.Entry<String, String> entry : headers.entrySet() ) {
                    conn.addRequestHeader(entry.getKey(), entry.getValue());
                }
            }
            if (!isMultipartNeeded) { // if no file to be uploaded
                if ( body != null ) {
                    // The header is added before the body is written, and the writer is flushed so
                    // the encoded JSON reaches the connection stream before getResponse reads the
                    // reply.
                    conn.addRequestHeader( "Content-Type", "application/json" );
                    String stringBody = Json.encode(body);
                    OutputStreamWriter oos = new OutputStreamWriter(conn.getRequestBodyOutputStream());
                    oos.write(stringBody);
                    oos.flush();
                }
            }
            else {
                // A random UUID serves as the multipart boundary, which makes a clash with file
                // bytes unlikely, and the same value goes into the header and into every part
                // delimiter.
                String boundary = UUID.randomUUID().toString();
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,
                            "boundary is {0}",
                            new Object[]{boundary});
                }
                conn.addRequestHeader("Content-Type", "multipart/form-data;"
                        + " boundary=" + boundary);
                DataOutputStream datawriter = new DataOutputStream(conn.getRequestBodyOutputStream());
                int numberOfFiles = listOfFiles.size();
                for (int k = 0; k < numberOfFiles; k++){
                    File f = listOfFiles.get(k);
                    String fieldID = fileIDs.get(k);
                    writeFile(f, fieldID, datawriter, boundary);
                }
                // The closing delimiter adds two trailing dashes, for example "--abc--" for
                // boundary "abc", marking the end of all parts.
                datawriter.writeBytes("--"+boundary+"--");
            }

            // The status is stored before the body is read, so a reply that is not JSON still
            // returns its real code with no BODY entry, while an exception raised while reading
            // the body replaces it with 500.
            Connection.Response response = conn.getResponse();
            int code = Integer.valueOf(response.getResponseStatus());
            result.put(CODE, code) ;
            String res = response.getResponseBodyAsString();
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,
                        "The status is {0}",
                        new Object[]{code});
            }
            // An empty or null reply leaves BODY absent; a decode failure is logged at INFO with
            // the raw text.
            if ( res != null && res.length() > 0 ) {
                try {
                    Object obj = Json.decode(res);
                    result.put(BODY, obj);
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,
                                "The status is {0}, response body is {1}",
                                new Object[]{code, SSLUtils.getPasswordSanitizedMap(obj)});
                    }
                } catch (JsonParserException e) {
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME, "Error decoding {0}", new Object[]{res});
                }
            }
            else if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,  "no response body");
            }
        } catch (ConnectException e) {
            String errorMsg = e.getMessage();
            String stringToLookfor = "refused";
            if ((errorMsg != null) && (errorMsg.indexOf(stringToLookfor) != -1)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,
                        "Error connecting, {0} , while sending {1} request",
                        new Object[]{e, operation}, e);
                result.put(CODE, HttpURLConnection.HTTP_UNAVAILABLE);
            }
            else {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,
                        "Error {0} with un-recognized message {1} sending {2} request",
                        new Object[]{e, errorMsg, operation}, e);
                result.put(CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        } catch (Exception e) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME, "Error {0} sending {1} request",
                    new Object[]{e, operation}, e);
            result.put(CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } finally {
            if ( conn != null ) {
                try {
                    conn.close();
                } catch (IOException e) {
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME, "Error closing zero.core.connection.Connection", e);
                    result.put(CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            // Log a copy with the body sanitized of passwords.
            Map<String, Object> resultToLog = new HashMap<String, Object>(result);
            // Putting the sanitized body into the copy leaves BODY in the returned map untouched.
            if (resultToLog.containsKey(BODY)) {
                resultToLog.put(BODY, SSLUtils.getPasswordSanitizedMap(resultToLog.get(BODY)));
            }
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,  "response {0}", new Object[]{resultToLog});
        }
        return result;
    }


	/**
	 * Performs a GET through the same connection class as sendRequest and, unlike it, also copies
	 * every response header into a HEADERS map; protocol settings are applied with a null protocol
	 * name instead of the URI scheme.
	 */
	public static Map<String, Object> getResource(String gcurl, Map<String, String> headers, Map<String, Object> protocolConfiguration){

	    final String METHODE_NAME = "getResource";
        if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODE_NAME,  "Get the resource : {0}, {1} ", new Object[]{takeOutSecretKeyFromString(gcurl), headers});
			   }
        Map<String, Object> result = new HashMap<String, Object>();
        Connection conn = null;
        try {
	    	conn = new Connection(gcurl, Connection.Operation.GET);
	    	if (protocolConfiguration != null) {
	    		conn.setProtocolConfiguration(null, protocolConfiguration);
	    	}

	    	if ( headers != null && headers.size() > 0 ) {
	    		for ( Map.Entry<String, String> entry : headers.entrySet() ) {
	    			conn.addRequestHeader(entry.getKey(), entry.getValue());
	    		}
	    	}
	    	Connection.Response response = conn.getResponse();
	    	int code = Integer.valueOf(response.getResponseStatus());
	    	result.put(CODE, code);
	    	Map<String, Object> resHeaders = new HashMap<String, Object>();
	    	// The header key collection is cast through a raw Set so each key can be read as a
	    	// String.
	    	for ( String key : (Set<String>) (Set) response.getResponseHeaderKeys() ) {
	    		resHeaders.put(key, response.getResponseHeader(key));
	    	}
	    	result.put(HEADERS, resHeaders); 
	    	String res = response.getResponseBodyAsString();
	    	if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODE_NAME,  "The status is {0}", new Object[]{code});
				}
	    	if ( res != null && res.length() > 0 ) {
	    		try {
	    			result.put(BODY, Json.decode(res));
	    		} catch (JsonParserException e) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "Error decoding {0}", new Object[]{res});
	    		}
	    	}
		} catch (Exception e) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "Error sending GET request", e);
			result.put(CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} finally { 
			if ( conn != null ) {
				try {
					conn.close();
				} catch (IOException e) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME, "Error closing zero.core.connection.Connection", e);
					result.put(CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			}
		}
        // Only a Map body goes through the password sanitizer here; list or scalar bodies are
        // logged as decoded.
        if (logger.isLoggable(Level.FINER)) {
            // Make a copy, so we can modify the copy, if needed.
            Map<String, Object> resultToLog = new HashMap<String, Object>(result);
            if (resultToLog.containsKey(BODY)) {
                Object bodyToLog = resultToLog.get(BODY);
                if (bodyToLog instanceof Map) {
                    resultToLog.put(BODY, SSLUtils.getPasswordSanitizedMap(bodyToLog));
                }
            }
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODE_NAME,  "response {0}", new Object[]{resultToLog});
        }
	    return result;
	}
	
	/**
	 * Performs a GET with HttpURLConnection instead of the connection class used elsewhere, adding
	 * a Basic Authorization header built from encodedAdminAccessString as given when it is
	 * non-null, and returning no headers.
	 */
	public static Map<String, Object> getRequest(String gcurl, Map<String, String> headers, String 
			encodedAdminAccessString){
		
	    final String METHODE_NAME = "getRequest";
	    if (logger.isLoggable(Level.FINER)) {
	    	LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODE_NAME,  "Make HTTP GET request at: {0}, with headers {1} ", new Object[]{gcurl, headers});
	    }
		Map<String, Object> result = new HashMap<String, Object>();
		InputStream inputStream = null;
		
		// CODE starts at 500, so any failure before the status is read, such as a bad URL or a
		// refused connection, leaves 500 in the result; later exceptions keep whatever status was
		// already stored.
		int responseCode = 500;
		Object data = null;
        result.put(CODE, responseCode);
		try { 
			URL url = new URL(gcurl);
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    conn.setRequestMethod("GET");
			
			if ( headers != null && headers.size() > 0 ) {
				for ( Map.Entry<String, String> entry : headers.entrySet() ) {
					conn.addRequestProperty(entry.getKey(), entry.getValue());
				}	    	
			}
			if ( encodedAdminAccessString != null){
				conn.setRequestProperty("Authorization", "Basic " + encodedAdminAccessString);
			}
			
			conn.setDoInput (true);
			conn.setDoOutput (false);
			conn.setUseCaches (false);
			// The read timeout is 5000 milliseconds; no connect timeout is set here.
			conn.setReadTimeout (5000);
			
			// connect and read the status code
		    responseCode = conn.getResponseCode();
		    result.put(CODE, responseCode);
		    ByteArrayOutputStream bos = null;

		    // The buffer starts at 64 KiB and grows as needed while the stream is copied in 8 KiB
		    // chunks.
		    bos = new ByteArrayOutputStream(65536);
		    
		    byte[] buff = new byte[8192];

		    byte[] byteArray = null;

            // Only an exact 200 has its body read and decoded; any other status, including other
            // 2xx codes, returns CODE with no BODY.
            if ( responseCode == 200 )
            {
        		inputStream = conn.getInputStream();
        		int len = 0;
        		while ( (len = inputStream.read(buff, 0, buff.length)) != -1 )
            	{
            	    bos.write(buff, 0, len);
           	    }
        		byteArray = bos.toByteArray();
           	
    			String res =  new String(byteArray);
    			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODE_NAME,  "Byte array from HTTPURLConnection input stream, length: {0}, status code: {1}", new Object[]{byteArray.length, responseCode});
	    	    if ( res != null && res.length() > 0 ) {
		    		try {
		    			result.put(BODY, Json.decode(res));
		    		} catch (JsonParserException e) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "Error decoding {0}", new Object[]{res});
		    		}
		    	}
            }
     	} catch (Exception e) { 
 	    	LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getRequest", "failed @380", e);
 	    } finally {
             if ( inputStream != null ) {
            	 try {
            		 inputStream.close();
            	 } catch (IOException e) {
            		 LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getRequest", "failed @388", e);
            	 }
             }
         }
		
		return result;
	}

	// wrapper method to sendRequest with protocolConfiguration
	public static Map<String, Object> sendUploadRequest(String resourceURI, Map<String, String> headers, List<File> listOfFiles, List<String> fileIDs, Map<String, Object> protocolConfiguration, Connection.Operation operation ){
		// Body is always null here, so a null listOfFiles would send a request with no body.
		return sendRequest(resourceURI, headers, null, listOfFiles, fileIDs, protocolConfiguration, operation);
	}
	
	// method to write a file as a separate part in the body of a Multi-part HTTP request
	private static void writeFile(File f, String fieldID, DataOutputStream datawriter, String boundary) throws IOException {
		  // Writes one multipart part: a delimiter line, a content-disposition header naming the
		  // field and the file, an octet-stream content type, a blank line, the raw file bytes and
		  // a closing CRLF. For boundary b, field f1 and file a.zip the first line is --b and the
		  // second names f1 and a.zip; only the file's base name is sent, not its directory.
		  String fileName = f.getName();
		  datawriter.writeBytes("--"+boundary+"\r\n");
		  datawriter.writeBytes("content-disposition: form-data; name=\"" + fieldID + "\"; filename=\"" + fileName + "\"\r\n");
		  datawriter.writeBytes("content-type: application/octet-stream" + "\r\n\r\n");
		  byte[] buffer = new byte[1024];  
		  FileInputStream inputStream = new FileInputStream(f); 
		  int bytesRead = -1;
		  while ((bytesRead = inputStream.read(buffer)) != -1){
		     datawriter.write(buffer, 0, bytesRead);
		  }
		  inputStream.close();
		  datawriter.writeBytes("\r\n");
	}

    // HTTP Request is done asynchronously via a new thread.
    public static HTTPRequestThread sendFilesToSingleApplianceAsync(String applianceIP, String path, Connection.Operation operation, List<File> listOfFiles, List<String> fileIDs, Map<String, Object> requestProperties) {
        // When requestProperties is null, defaults of 600 for both connect and read timeouts plus
        // the admin identity and its password are used; a map supplied by the caller is used as
        // is, with nothing added.
        final String METHODE_NAME = "sendFilesToSingleApplianceAsync";

        if (requestProperties == null)
        {
            requestProperties = new HashMap<String, Object>();
            requestProperties.put( "connectTimeout", 10 * 60); // 600 sec
            requestProperties.put( "readTimeout", 10 * 60); // 600 sec
            requestProperties.put( "userid", AdminCredential.ADMIN_IDENTITY );
            String passwd = AdminCredential.getAdminIdentityPassword();
            requestProperties.put( "password", passwd);
        }

        // The URI is the https scheme, the appliance address, a slash and the path, so a path that
        // already starts with a slash yields a double slash.
        String resourceURI = "https://" + applianceIP + "/" + path;
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "Sending upload request {0} with operation {1}", new Object[]{resourceURI, operation });

        HTTPRequestRunnable httpRequestRunnable = new HTTPRequestRunnable(resourceURI, requestProperties, operation, listOfFiles, fileIDs);
        HTTPRequestThread httpRequestThread = new HTTPRequestThread(httpRequestRunnable);

        // The thread is started before it is returned, so the caller must join it before reading
        // the response.
        httpRequestThread.start();
        return httpRequestThread;

    }


    // HTTP Request is done asynchronously in multiple threads
    public static List<HTTPRequestThread> sendFilesToAllAppliancesAsync(String path, Connection.Operation operation, List<File> listOfFiles, List<String> fileIDs) {
        // Appliance addresses come from "/tmp/appliances" in the global context, falling back to
        // "/appliance/appliances" only when the first is absent; an empty list is not replaced by
        // the fallback.
        final String METHODE_NAME = "sendFilesToAllAppliancesAsync";

        HTTPRequestThread thread;

        List<HTTPRequestThread> httpRequestThreads = new ArrayList<HTTPRequestThread>();

        List<String> applianceList;
        applianceList= (List<String>)GlobalContext.zget("/tmp/appliances");
        if (applianceList == null)
        	applianceList= (List<String>)GlobalContext.zget("/appliance/appliances");

        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "Appliance list: {0}",  new Object[]{applianceList});

        if ((applianceList != null)&&(applianceList.size() > 0))
        {
            for (String applianceIP : applianceList) {
            	// The local host is skipped by exact string comparison with HostUtils.getHostIP,
            	// and each remaining appliance gets its own thread with default request
            	// properties.
            	if( !applianceIP.equals(HostUtils.getHostIP()) ) {
            		thread = HTTPUtils.sendFilesToSingleApplianceAsync(applianceIP, path, operation, listOfFiles, fileIDs, null);
            		httpRequestThreads.add( thread );
            	}
            }
        }
        return httpRequestThreads;
    }

    // translate the translationHTTPCode to the string value by correlating the message id to the properties file
    public static String getHTTPCodeMessage(int translationHTTPCode, String[] Args)
    {
        final String METHODE_NAME = "getHTTPCodeMessage";
        // The message key is "XSA00" followed by the code's decimal digits, for example 404 gives
        // "XSA00404"; a null Args becomes an empty argument list.
        String msgkey = "XSA00" + translationHTTPCode;

        if (Args == null)
        {
            Args = new String[0];
        }

        String msgString = "";

        //========= using the string msgkey to get the translated String value ============
        try
        {
            // The locale is read from "/user/lang"; a null value is passed on to the lookup as is.
            String locale = (String)zero.core.context.GlobalContext.zget("/user/lang");
            String messageID = msgkey;

            msgString = com.ibm.websphere.rainmaker.logging.MessageUtils.message(locale, messageID, Arrays.asList(Args));
        } catch (Exception me) {
            // If the lookup fails, the message for XSA00500 is tried with the same arguments, and
            // if that also fails the empty string is returned.
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODE_NAME,  "error translating message key {0}", new Object[]{msgkey});

            // return a internal error, if the above trying failed.
            try
            {
                String locale = (String)zero.core.context.GlobalContext.zget("/user/lang");
                msgString = com.ibm.websphere.rainmaker.logging.MessageUtils.message(locale, "XSA00500", Arrays.asList(Args));

            } catch (Exception ee) {
                // no translation available, keep the empty message
            }
        }
        return msgString;
    }

    /**
     * Masks the value of the first secretKey parameter for logging: for "p?a=1&secretKey=abc&b=2",
     * startindex finds secretKey, endindex finds the next "&", and the result is
     * "p?a=1&secretKey=xxxxx&b=2". With no later "&", everything after the key is dropped, and a
     * URI without secretKey is returned unchanged.
     */
    private static String takeOutSecretKeyFromString(String resourceURI)
    {
        String SecretKeyName = "secretKey";
        String sring1 = "";
        String returnString = resourceURI;

        int startindex = returnString.indexOf(SecretKeyName);
        if ( startindex < 0)
            return returnString;

        int endindex = returnString.indexOf("&", startindex);

        if ( startindex > 0)
            sring1 = returnString.substring(0, startindex);

        String secretString = sring1 + SecretKeyName + "=xxxxx";

        if ( endindex > 0)
        {
            String sring2 = returnString.substring(endindex);
            secretString = secretString + sring2;
        }

        return secretString;

    }
}
