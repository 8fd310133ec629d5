/*
 * Sends notification payloads by HTTP POST and builds the SSL contexts those posts use. postData
 * chooses one of two transports from a configuration flag. One is the zero Connection API. The
 * other is a URLConnection path that, for secure URLs, attaches a shared SSL context and a Basic
 * authorization header, sends cookies from the caller's map and stores back cookies the server
 * sets. If writing the body fails on the shared context, that path rebuilds the context and posts
 * once more, then tries a context built from the backup catalog properties. createSSLContext turns
 * a property map of key store, trust store, alias and protocol into an initialized SSLContext.
 */
package com.ibm.ws.xsa.config.notification;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.objectgrid.security.access.X509KeyManagerWrapper;
import com.ibm.ws.objectgrid.security.util.PasswordUtil;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import xsa.wxs.context.ServerPropsUtils;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <p>
 * Connection and SSL setup Utilities
 */
@SuppressWarnings("restriction")
public class ConnectionUtils {
    static Logger log = Logger.getLogger(ConnectionUtils.class.getName());
    private static final String CLASS_NAME = ConnectionUtils.class.getCanonicalName();
    /**
     * Shared context for CURRENT posts; it is assigned by the static initializer, lazily when
     * still null, and again before a retry, always from the catalog properties.
     */
    static SSLContext currentSSLCtx;
    /**
     * When true, postData uses the zero Connection API and ignores cookies; read once at class
     * load from the global context, defaulting to false.
     */
    static boolean useConnectionApi = false;
    /**
     * ORIGINAL means a context built per call from the backup catalog properties; CURRENT means
     * the shared currentSSLCtx.
     */
    private enum WhichContext {ORIGINAL, CURRENT};
    /**
     * TRUE allows one round of fallback retries; the recursive retry calls pass FALSE so they
     * never retry again.
     */
    private enum RetryCurrent {TRUE, FALSE};

    
    static {
        useConnectionApi = (Boolean) GlobalContext.zget("/config/xsa/notification/connectionApi", false);

        try {
            // A failure is only recorded; currentSSLCtx stays null and the first secure CURRENT
            // post tries to build it again.
            currentSSLCtx = createSSLContext(ServerPropsUtils.getCatalogProps());
        } catch (Exception e) {
            FFDCFilter.processException(e, CLASS_NAME+".static", "Failed to create SSL Context");
        }
    }
    
    
    /**
     * Post data to url with cookies
     * 
     * @param url
     * @param data
     * @param cookies
     * @return status code
     */
    public static int postData(String url, String data, Map<String, String> cookies) {
        String methodName = "postData";
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "posting ${0} \n to url ${1}", new Object[]{data, url});
        }
        // The cookie map is not passed on this path, so it is neither sent nor updated.
        if (useConnectionApi) {
            return postDataConnectionApi(url, data);
        }
        // Starts with the shared context and retries allowed; the result is the server's HTTP
        // status, or 400, 404 or 500 set by this class when no usable response is read.
        return postDataUrlConnection(url, data, cookies, WhichContext.CURRENT, RetryCurrent.TRUE);
    }
    
    /**
     * Post data to url using zero connection
     * 
     * @param url
     * @param data
     * @return status code
     */
    protected static int postDataConnectionApi(String url, String data) {
        String methodName = "postDataConnectionApi";
        // Stays 400 when an IOException occurs before a status is parsed; a ConnectionException
        // turns it into 404.
        int rc = 400;
        Connection.Response response = null;
        try {
            try {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "proxying events to ${0}", new Object[]{url});
                }
                response = Connection.doPOST(url, data);
                // The status arrives as a string and is parsed to an int, so 300 or above counts
                // as not successful.
                rc = Integer.parseInt(response.getResponseStatus());
                if (rc >= 300) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "proxy notification status: ${0}",
                            new Object[]{rc});
                }
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "proxy rc=${0}", new Object[]{rc});
                }
            } catch (ConnectionException e) {
                FFDCFilter.processException(e, CLASS_NAME+".postDataConnectionApi", "114");
                // 404 is eventually returned to client.
                rc = 404;
            } catch (IOException e) {
                FFDCFilter.processException(e, CLASS_NAME+".postDataConnectionApi", "117");
            }
        } finally {
            // The response is closed whatever the outcome; a failure to close is ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
        }
        return rc;
    }
    
    
    /**
     * Post data to url with cookies
     * 
     * @param url
     * @param data
     * @param cookies
     * @return status code
     */
    protected static int postDataUrlConnection(String url, String data, Map<String, String> cookies, WhichContext context, RetryCurrent current) {
        String methodName = "postDataUrlConnection";
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Post ${0} \n to url ${1} using SSLContext ${2}", new Object[]{data, url, context});
        }
        // Kept at 400 when the connection is not an HttpURLConnection, since no response code is
        // read then.
        int rc = 400;
        DataOutputStream out = null;
        URL address = null;
        
        try {
            address = new URL(url);
            URLConnection connection = null;
            //check if this is a secure connection
            if (address.getProtocol().endsWith("s")) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Creating secure connection because protocol is ${0}", new Object[]{address.getProtocol()});
                }
                // CURRENT reuses the shared context, building it first if the static initializer
                // failed.
                if (context == WhichContext.CURRENT) {
                    if (currentSSLCtx == null) {
                        try {
                            currentSSLCtx = createSSLContext(ServerPropsUtils.getCatalogProps());
                        } catch (Exception e1) {
                            FFDCFilter.processException(e1, CLASS_NAME+"."+methodName, "Failed to create SSL Context");
                        }
                    }
                    // If the context is still null, ctx.getSocketFactory() throws inside
                    // createSecureConnectionObject, which wraps it in an IOException; the outer
                    // catch then returns 404.
                    connection = createSecureConnectionObject(address, currentSSLCtx);
                }
                else {
                    // ORIGINAL builds a fresh context from the backup catalog properties on every
                    // call; if that fails the post ends with 500 without opening a connection.
                    SSLContext sslCtx=getOriginalSSLCtx();
                    if (sslCtx == null) {
                        return(500);
                    }
                    connection = createSecureConnectionObject(address, sslCtx);
                }
                // Only secure connections carry the admin Basic credential; plain connections get
                // no Authorization header.
                connection.setRequestProperty("Authorization",
                        "Basic " + AdminCredential.getBasicAuthenticationString());
            } else {
                connection = address.openConnection();
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // 60-second read timeout for every connection; a connect timeout (75 seconds) is set
            // only on secure connections.
            connection.setReadTimeout(60000);
            // With null data nothing is written and no cookies are sent, but the response code is
            // still read below.
            if (data != null) {
                // The cast requires an HTTP connection, and cookies must be non-null because
                // setCookies calls size() on it.
                setCookies((HttpURLConnection) connection, cookies);
                connection.setRequestProperty("Content-Type", "application/json;charset=\"UTF-8\"");
                connection.setRequestProperty("charset", "UTF-8");

                try {
                    // If the url connection is not working a IOException will happen
                    out = new DataOutputStream(connection.getOutputStream());
                    // writeUTF sends a two-byte length prefix followed by modified UTF-8, and
                    // throws UTFDataFormatException, an IOException, when the encoded text exceeds
                    // 65535 bytes; that also enters the retry path below.
                    out.writeUTF(data);
                    out.flush();
                } catch (IOException e) {
                    //Retry if 1) we can't connect, and 2) we are using current ssl context, and 3) we are allowed to retry
                    int retryRC = -1; // -1 means not resuccessful
                    // First fallback: rebuild the shared context from the catalog properties and
                    // post again with retries disabled; a status below 300 ends the call.
                    if (context == WhichContext.CURRENT && current == RetryCurrent.TRUE) {
                        try {
                            currentSSLCtx = createSSLContext(ServerPropsUtils.getCatalogProps());
                            // Because this call passes FALSE it cannot recurse further, so one
                            // postData makes at most three attempts: the first, the rebuilt
                            // current context, and the backup context.
                            retryRC = postDataUrlConnection(url, data, cookies, WhichContext.CURRENT, RetryCurrent.FALSE);
                            if (retryRC < 300) {
                                return retryRC;
                            }
                        } catch (Exception e1) {
                            FFDCFilter.processException(e1, CLASS_NAME+"."+methodName, "Failed to create SSL Context");
                        }
                    }
                    // try the backup cert next, if that is available 
                    if ((retryRC == -1
                            || retryRC >= 300) &&
                            current == RetryCurrent.TRUE &&
                            context == WhichContext.CURRENT && 
                            !ServerPropsUtils.getBackupCatalogPropsPath().equals(ServerPropsUtils.getCatalogPropsPath())) {
                        // Second fallback, run only when the backup properties live at a different
                        // path than the catalog properties. Example: the current retry returns 503
                        // and the paths differ, so this call runs, and a 200 here is returned to
                        // the caller.
                        retryRC = postDataUrlConnection(url, data, cookies, WhichContext.ORIGINAL, RetryCurrent.FALSE);
                        if (retryRC < 300) {
                            return retryRC;
                        }
                    }
                    // Must not have been able to talk over any available options
                    if (e instanceof ConnectException || e instanceof java.net.NoRouteToHostException) {
                        FFDCFilter.processException(e, CLASS_NAME+"."+methodName, "Error connection to ${0}", new Object[]{url});
                    } else {
                        FFDCFilter.processException(e, CLASS_NAME+"."+methodName, "Error connection to ${0}", new Object[]{url});
                    }

                    //set the rc to not found, and re-throw exception
                    rc = 404;
                    // Rethrowing sends control to the outer catch, which sets rc to 404 and
                    // records the exception again; the finally below closes the stream first.
                    throw e;
                } 
                finally {
                    if (out != null) {
                        // Closing can itself throw an IOException, which also reaches the outer
                        // catch.
                        out.close();
                    }
                }
            }
            if (connection instanceof HttpURLConnection) {
                rc = ((HttpURLConnection) connection).getResponseCode();
                // Set-Cookie values from the response update the caller's map, so a caller that
                // reuses the map sends them on its next post.
                rememberCookies(connection, cookies);
                if (rc < 300) {
                    if (log.isLoggable(Level.FINE)){
                        LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "The post was successful");
                    }
                } 
                else {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Proxy notification status: ${0}", new Object[]{rc});
                }
            }
        } catch (IOException e) {
            // Any IOException, whether a malformed URL, a failed connect, exhausted retries or a
            // failure reading the response, becomes 404.
            rc = 404;
            FFDCFilter.processException(e, CLASS_NAME+"."+methodName, "Exception ${0} while POSTing to ${1}. ", new Object[]{e.getMessage(), url});
        } 
        return rc;
    }

    /**
     * Add any cookies to the HTTP header
     * @param connection URLConnection
     * @param cookies map of cookies
     */
    private static void setCookies(URLConnection connection, Map<String, String> cookies) {
        String methodName = "setCookies";
        // An empty map leaves the request without a Cookie header.
        if (cookies.size() > 0) {
            String cookie = "";
            //Create a single cookie HTTP header raw string fromt the cookie map
            Iterator<String> keys = cookies.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = cookies.get(key);
                // Pairs are joined as key=value with ';' and no space: {a=1, b=2} gives "a=1;b=2",
                // in the map's iteration order.
                cookie += key + "=" + value;
                if (keys.hasNext()) {
                    cookie += ";";
                }
                if (log.isLoggable(Level.FINEST)) {
                    LogHelper.log(log, Level.FINEST, CLASS_NAME, methodName, "current key ${0} value ${1} and cookie value ${2}", new Object[]{key, value, cookie});
                }
            }
            if (log.isLoggable(Level.FINER)) {
                LogHelper.log(log, Level.FINER, CLASS_NAME, methodName, "setting cookie: ${0}", new Object[]{cookie});
            }
            connection.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * store any cookies from the HTTP return header
     * @param connection URLConnection
     * @param cookies map of cookies
     */
    private static void rememberCookies(URLConnection connection, Map<String, String> cookies) {
        String methodName = "rememberCookies";
        String headerValue = null;
        //go through the headers looking for cookie headers
        for (int i = 0; (headerValue = connection.getHeaderField(i)) != null; i++) {
            // The loop stops at the first index whose value is null; entries with a null key, such
            // as a status line, are skipped by the check below.
            String headerName = connection.getHeaderFieldKey(i);
            // if we find a cookie HTTP header
            if (headerName != null && headerName.equals("Set-Cookie")) {
                //break the cookie into it's parts
                String[] cookieParts = headerValue.split(";");
                for (int j = 0; j < cookieParts.length; j++) {
                    String currentCookieElement = cookieParts[j];
                    if (log.isLoggable(Level.FINEST)) {
                        LogHelper.log(log, Level.FINEST, CLASS_NAME, methodName, "cookie: ", new Object[]{currentCookieElement});
                    }

                    //if this element of the cookie is a key value pair 
                    int equalsIndex = currentCookieElement.indexOf("=");
                    if (equalsIndex > -1) {
                        // Splits at the first '=', so a value that contains '=' keeps it: "a=b=c"
                        // gives key "a" and value "b=c".
                        String[] keyValuePair = new String[]{currentCookieElement.substring(0, equalsIndex),
                            currentCookieElement.substring(equalsIndex + 1, currentCookieElement.length())};
                        String cookieKey = keyValuePair[0].trim();
                        String cookieValue = keyValuePair[1].trim();
                        // Path and Expires attributes are dropped, while other key=value
                        // attributes are stored in the map like cookie pairs; a later entry with
                        // the same name overwrites an earlier one.
                        if (!cookieKey.equals("Path") && !cookieKey.equals("Expires")) { //$NON-NLS-1$ //$NON-NLS-2$
                            cookies.put(cookieKey, cookieValue);
                            if (log.isLoggable(Level.FINE)) {
                                LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "added cookie key ${0} value ${1}", new Object[]{cookieKey, cookieValue});
                            }
                        }
                    } else if (!currentCookieElement.trim().equals("Secure")) { //$NON-NLS-1$
                        if (log.isLoggable(Level.FINE)) {
                            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Cookie returned in unexpected format: ${0} ", new Object[]{currentCookieElement});
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Builds a new context from the backup catalog properties on each call; returns null on any
     * failure so the caller can answer 500.
     */
    private static SSLContext getOriginalSSLCtx() {
        Properties props = ServerPropsUtils.getBackupCatalogProps();
        SSLContext context = null;
        try {
            context = createSSLContext(props);
        } catch (Exception e) {
            FFDCFilter.processException(e, CLASS_NAME+".getOriginalSSLCtx", "Failed to create SSL Context");
        }
        return(context);
    }

    /**
     * create a SSL Connection for the configured URL
     * @param url A URL to connect
     * @return HttpURLConnection
     * @throws IOException
     */
    public static HttpURLConnection createSecureConnectionObject(URL url, SSLContext ctx) throws IOException {
        if (log.isLoggable(Level.FINER)) {
            log.entering(CLASS_NAME, "createSecureConnectionObject", new Object[]{url, ctx});
        }

        // The cast runs before the try, so a non-HTTP URL fails with ClassCastException rather
        // than a wrapped IOException.
        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

        // Hostname verification uses the default verifier for these connections.
        try {
            // 75-second connect timeout; the socket factory and verifier are set only when the
            // opened connection is HTTPS.
            urlc.setConnectTimeout(75000);
            if (urlc instanceof HttpsURLConnection) {

                HttpsURLConnection httpsURLC = (HttpsURLConnection) urlc;
                httpsURLC.setSSLSocketFactory(ctx.getSocketFactory());
                // The delegate is looked up at verification time, so it is whatever default
                // verifier is installed when the handshake runs.
                httpsURLC.setHostnameVerifier(new HostnameVerifier() {

                    public boolean verify(String requestHostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(requestHostname, session);
                    }
                });

            }
        } catch (Exception e) {
            // Any failure, such as a null ctx, is rethrown as an IOException whose cause is the
            // original exception.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }



        return urlc;
    }
    
    
    /**
     * Get the SSLContext object for the given properties
     * 
     * @param props
     * @return SSLContext
     * @throws Exception
     */
    public static SSLContext createSSLContext(Map props) throws Exception {
        // Uses the keyStore entry from the properties and wraps the X509 key managers.
        return createSSLContext(props, null, null, true); // wrapKeyManagers=true
    }

    /**
     * Get the SSLContext object for the given properties
     * 
     * @param props
     * @param wrapKeyManagers If true then the x509 {@link KeyManager}s will be wrapped together with the configured alias
     * @return SSLContext
     * @throws Exception
     */
    public static SSLContext createSSLContext(Map props, String keyStoreOverride, String alias, boolean wrapKeyManagers) throws Exception {
        String methodName = "createSSLContext";
        if (log.isLoggable(Level.FINE)) {
            // Logs a copy of the properties with the three secret entries removed, so those values
            // are not written to the log.
            Map map1 = new HashMap();
            map1.putAll(props);
            map1.remove("keyStorePassword");
            map1.remove("trustStorePassword");
            map1.remove("authenticationSecret");
            log.entering(CLASS_NAME, methodName, new Object[]{map1, wrapKeyManagers});
        }
        
        String keyStoreType = (String) props.get("keyStoreType");
        String keyStore = keyStoreOverride;
        // A non-null override replaces the keyStore property.
        if (keyStoreOverride == null) {
             keyStore = (String) props.get("keyStore");
        }
        String keyStorePass = (String) props.get("keyStorePassword");

        try {
            // A decode failure leaves the value as read; a missing keyStorePassword makes
            // toCharArray below throw NullPointerException.
            keyStorePass = PasswordUtil.decode(keyStorePass);
        } catch (Exception ex) {
            // not able to decode, use password as is
        }

        KeyStore keyStoreInst = KeyStore.getInstance(keyStoreType);
        // Loads the store from the file path; KeyStore.getInstance throws if keyStoreType names no
        // available type.
        keyStoreInst.load(new FileInputStream(keyStore), keyStorePass.toCharArray());
        
        // The key manager algorithm comes from the JVM security property, not from the map.
        String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm"); //$NON-NLS-1$
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "keyStoreType:[${0}], keyManagerFactoryAlgorithms:[${1}], keyStore:[${2}]",
                    new Object[]{keyStoreType, algorithm, keyStore});
        }
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        // The store password also unlocks the private keys, so a key protected by a different
        // password fails here.
        kmf.init(keyStoreInst, keyStorePass.toCharArray());
        KeyManager[] km = kmf.getKeyManagers();
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Number of key managers:  " + km.length);
        }

        /*
         * Wrap the x509 key managers together with the alias from the configuration.
         */
        if (wrapKeyManagers) {
            // Array positions are kept: each X509KeyManager at index i becomes an
            // X509KeyManagerWrapper around it with the alias property, and every other manager is
            // copied unchanged.
            KeyManager[] km2 = new KeyManager[km.length];
            for (int i = 0; i < km.length; i++) {
                if (km[i] instanceof X509KeyManager) {
                    km2[i] = new X509KeyManagerWrapper((X509KeyManager) km[i], (String) props.get("alias"));
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "convert " + km[i] + " to " + km2[i]);
                    }
                } else {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "Keep " + km[i] + " as it is");
                    }
                    km2[i] = km[i];
                }
            }
            km = km2;
        }

        
        // Without a trustStore entry the JVM's default trust store is used.
        KeyStore trustStoreInst = null;
        // trustStoreType and trustStorePassword are read only when trustStore is set.
        if (props.get("trustStore") != null) {
            String trustStorePass = (String) props.get("trustStorePassword");
            try {
                trustStorePass = PasswordUtil.decode(trustStorePass);
            } catch (Exception ex) {
                // not able to decode, use password as is
            }
            trustStoreInst = KeyStore.getInstance((String) props.get("trustStoreType"));
            trustStoreInst.load(new FileInputStream((String) props.get("trustStore")), trustStorePass.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStoreInst);
        final TrustManager[] trustManager = tmf.getTrustManagers();
        
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "init trust store manager");
        }
        // The protocol property names the SSLContext algorithm; the managers and a new
        // SecureRandom are bound here, so the returned context is ready for getSocketFactory.
        SSLContext context = SSLContext.getInstance((String) props.get("protocol"));
        context.init(km, trustManager, new SecureRandom());

        if (log.isLoggable(Level.FINE)) {
            log.exiting(CLASS_NAME, methodName);
        }

        return context;
    }
    
}
