/*
 * Manages TLS key and trust store settings for an appliance and its peers. initSSLAliasOptions
 * opens the configured key and trust stores and asks initSSLAlias, alias by alias, whether a
 * private-key entry has a certificate that the trust store also holds; the first such alias is
 * stored as the chosen alias and all passing aliases are published as options. findStore probes a
 * store file with PKCS12, JKS and then the other registered KeyStore types through loadStore,
 * which records the type that loaded. Other methods send the SSL config to a remote appliance or
 * to the local admin over HTTP, write the shared-disk https-server.config and connection.config
 * files, copy store files into upload lists, probe peer appliances with HEAD requests, and mask
 * secret fields before logging. State is shared through GlobalContext keys such as
 * /storage/security/sslProps and /appliance/security/sslProps.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.objectgrid.security.util.PasswordUtil;
import com.ibm.ws.xsa.common.tasks.TaskInfo;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.wxs.context.ServerPropsUtils;

import zero.core.DaemonManager;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.json.Json;

public class SSLUtils {
    /**
     * Passed as the source class in the log calls below so that records from these static helpers
     * name this class.
     */
    private static final String CLASS_NAME = SSLUtils.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * initialize the ssl properties based a provide key and trust store
     * 
     * @param keyStore
     * @param trustStore
     * @param sslProps
     * @param path
     * @return true if there is an alias that is usable, false if there is not
     */
    public static boolean initSSLAliasOptions(String keyStore, String trustStore, Map<String, Object> sslProps, String path) {
        // A path that doesn't exist fails only when the stream is opened inside the try below,
        // where it is logged and the search ends with no alias found.
        File ksFile = new File(keyStore);
        File tsFile = new File(trustStore);

        String ksType = (String) sslProps.get("keyStoreType");
        String ksPass = null;
        // The password may be held in encoded form; if PasswordUtil.decode throws, the raw value
        // from sslProps is used as given.
        try {
            ksPass = PasswordUtil.decode((String) sslProps.get("keyStorePassword"));
        } catch (Exception e1) {
            ksPass = (String) sslProps.get("keyStorePassword");
        }
        String tsType = (String) sslProps.get("trustStoreType");
        String tsPass = null;
        try {
            tsPass = PasswordUtil.decode((String) sslProps.get("trustStorePassword"));
        } catch (Exception e1) {
            tsPass = (String) sslProps.get("trustStorePassword");
        }
        // Passed on to initSSLAlias, where it only appears in the entry trace.
        String reqCert = (String) sslProps.get("clientAuthentication");
        // Threaded through each initSSLAlias call and fed back in, so only the first alias that
        // passes is written as the chosen alias and later passes leave it alone.
        boolean validAlias = false;
        // Collects, in enumeration order, every key store alias that passes the trust check in the
        // full scan; preferred aliases tried first are not added here.
        ArrayList<String> aliasesOptions = new ArrayList<String>();
        try {

            // An unknown or null store type, a wrong store password or a missing file throws here
            // or on load and jumps to the catch, leaving validAlias false.
            KeyStore ks = KeyStore.getInstance(ksType);
            ks.load(new FileInputStream(ksFile), ksPass.toCharArray());
            // The enumeration is consumed once by the scan loop further down; the debug line logs
            // the enumeration object, not the alias names.
            Enumeration<String> ksAliases = ks.aliases();

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "initSSLAliasOptions", "aliases from key store->" + ksAliases);
            }

            KeyStore ts = KeyStore.getInstance(tsType);
            ts.load(new FileInputStream(tsFile), tsPass.toCharArray());
            Enumeration<String> tsAliases = ts.aliases();

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "initSSLAliasOptions", "aliases from trust store->" + tsAliases);
            }

            //see if storage alias & storage alias + UI TrustStore work. 
            if (path.equals("/storage/security/sslProps")) {
                // Only for the storage props path, the alias already configured there is tried
                // first so it is kept while it is still trusted. Precedence is: storage alias,
                // then the appliance alias, then the first passing alias of the full scan.
                String storageAlias = (String) sslProps.get("alias");

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "initSSLAliasOptions", "checking storage alias->" + storageAlias);
                }

                if (storageAlias != null) {
                    // forOptions is false, so a passing preferred alias is chosen but not listed;
                    // it gets listed only when the scan below reaches it.
                    validAlias = initSSLAlias(storageAlias, ks, ts, ksPass, reqCert, aliasesOptions, validAlias, false, sslProps, path);
                }
            }

            //see if appliance alias & appliance alias + UI TrustStore work.
            if (!validAlias) {
                // Fallback preference read from the appliance-wide SSL props; a null alias skips
                // this check.
                String applianceAlias = (String) GlobalContext.zget("/appliance/security/sslProps#alias");

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "initSSLAliasOptions", "checking appliance alias->" + applianceAlias);
                }

                if (applianceAlias != null) {
                    validAlias = initSSLAlias(applianceAlias, ks, ts, ksPass, reqCert, aliasesOptions, validAlias, false, sslProps, path);
                }
            }

            //loop through all alias & alias + UI TrustStore. 
            while (ksAliases.hasMoreElements()) {

                // Each alias is checked with forOptions true. Example: aliases a (no trusted
                // cert), b and c (both trusted) and no preferred alias pass, giving chosen alias b
                // and options [b, c].
                String nextAlias = ksAliases.nextElement();

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "initSSLAliasOptions", "current key store alias->" + nextAlias);
                }

                validAlias = initSSLAlias(nextAlias, ks, ts, ksPass, reqCert, aliasesOptions, validAlias, true, sslProps, path);
            }
        } catch (Exception e) {
            // Any failure, including one thrown from initSSLAlias for a single entry, ends the
            // scan; aliases found so far are still published by the finally block.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE, CLASS_NAME, "initSSLAliasOptions", "error calling initSSLAliasOptions", e);
            }
        } finally {
            // Runs even after an error, so sslProps always carries an aliasesOptions list,
            // possibly empty; the storage path also mirrors it into GlobalContext.
            sslProps.put("aliasesOptions", aliasesOptions);
            if (path.equals("/storage/security/sslProps")) {
                GlobalContext.zput("/storage/security/sslProps#aliasesOptions", aliasesOptions);
            }
        }

        // True only if some alias had at least one certificate of its chain present in the trust
        // store.
        return validAlias;
    }

    /**
     * Checks one alias: its entry must be a private-key entry readable with the key store
     * password, and at least one certificate of its chain must be found in the trust store. On the
     * first success (alreadyValid false) it stores the alias in sslProps and, for the storage
     * path, in GlobalContext; it returns the updated alreadyValid.
     */
    private static boolean initSSLAlias(String alias, KeyStore ks, KeyStore ts, String ksPass, String reqCert, ArrayList<String> options, boolean alreadyValid, boolean forOptions, Map<String, Object> sslProps, String path) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {

        // methodName is set only when FINE logging is on, and every use below is inside a FINE
        // check, so the null never reaches a log call.
        String methodName = null;
        if (logger.isLoggable(Level.FINE)) {
            methodName = "initSSLAlias";
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, methodName, new Object[] { alias, ks, ts, reqCert, options, alreadyValid, forOptions });
        }
        KeyStore.Entry entry = null;
        try {
            // The key store password is also used as the entry password; an entry protected by a
            // different password makes getEntry throw, and that exception is declared and passes
            // to the caller.
            entry = ks.getEntry(alias, new KeyStore.PasswordProtection(ksPass.toCharArray()));
        } catch (UnsupportedOperationException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, methodName, "unable to get entry from keystore");
            }
            // A store type that can't return entries makes this alias count as unusable, and false
            // is returned.
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, methodName, "current key store entry->" + entry);
        }

        // Trusted-certificate and secret-key entries fail this test and return alreadyValid
        // unchanged.
        if (entry instanceof KeyStore.PrivateKeyEntry) {

            Certificate[] chain = ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, methodName, "checking trust store for validity");
            }
            //check against the UI trust store
            for (Certificate cert : chain) {
                // getCertificateAlias returns the alias of a trust store entry whose certificate
                // equals cert, or null when none does.
                String tsAlias = ts.getCertificateAlias(cert);
                if (tsAlias != null) {
                    // Only the first passing alias across all calls becomes the chosen alias;
                    // later ones only extend the options list.
                    if (!alreadyValid) {
                        if (path.equals("/storage/security/sslProps")) {
                            GlobalContext.zput("/storage/security/sslProps#alias", alias);
                        }
                        sslProps.put("alias", alias);
                        alreadyValid = true;
                    }
                    // Preferred-alias checks pass false here, so the options list holds only
                    // aliases from the full scan.
                    if (forOptions) {
                        options.add(alias);
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, methodName, "found matching alias->" + tsAlias);
                    }
                    break; //stop at the first cert of the chain found in the trust store.
                }
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, methodName, alreadyValid);
        }
        // Carries the incoming value forward when this alias fails, so an earlier success is not
        // lost.
        return alreadyValid;

    }

    /**
     * 
     * Uploads non-default key and trust stores to the remote appliance and sends it the ssl config and message center settings
     *
     * @param remoteHost the remote appliance to configure
     * @param password admin password of the remote appliance
     * @return http response code of the first failing request, 500 if the upload was interrupted, otherwise the response code
     *         of the last request
     * 
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int updateConfigForAssimilation(String remoteHost, String password) throws Exception {
        // The puts below (heartbeat level, rewritten store paths, flags) go into the map returned
        // by zget, which is then sent as the request body.
        Map storageSsl = (Map) GlobalContext.zget("/appliance/security/sslProps");
        String ksFile = (String) storageSsl.get("keyStore");
        String tsFile = (String) storageSsl.get("trustStore");
        // The catalog heartbeat level rides along with the SSL payload only when it is set.
        String heartbeatLevel = ServerPropsUtils.getCatalogProps().getProperty("heartBeatFrequencyLevel");
        if (heartbeatLevel != null) {
            storageSsl.put("heartBeatFrequencyLevel", heartbeatLevel);
        }

        // Stores whose file names equal the default names are not uploaded and keep their paths in
        // the payload.
        boolean isDefaultKs = ksFile.equals(SSLConstants.DEFAULT_KEY_STORE_NAME);
        boolean isDefaultTs = tsFile.equals(SSLConstants.DEFAULT_TRUST_STORE_NAME);

        // add the set of options to use when calling other devices
        Map options = new HashMap();
        // The same options map, with the admin identity and the given password, is used for each
        // of the four requests to the remote host.
        options.put("connectTimeout", 600);
        options.put("readTimeout", 600);
        options.put("userid", AdminCredential.ADMIN_IDENTITY);
        options.put("password", password);

        if (!isDefaultKs || !isDefaultTs) {

            // Parallel lists: fileFields.get(i) is the form field for fList.get(i); with both
            // stores non-default they are [sslkeystore, ssltruststore].
            List<String> fileFields = new ArrayList<String>();
            List<File> fList = new ArrayList<File>();

            if (!isDefaultKs) {
                fileFields.add("sslkeystore");
                fList.add(new File(ksFile));
            }

            if (!isDefaultTs) {
                fileFields.add("ssltruststore");
                fList.add(new File(tsFile));
            }

            // The upload runs on a separate thread but is joined at once, so the steps below wait
            // for it.
            HTTPRequestThread thread = HTTPUtils.sendFilesToSingleApplianceAsync(remoteHost, "resources/sslfileupload?rename=false", Connection.Operation.POST, fList, fileFields, options);

            Map headers = null;
            try {
                // An interrupt while waiting is reported as 500 and the remaining requests are
                // skipped.
                thread.join();
                headers = thread.getHttpRequestRunnable().getResponse();
                Integer statusCode = (Integer) headers.get("code");
                // Any code of 300 or more is returned at once, so the SSL config is never sent
                // after a failed upload.
                if (statusCode >= 300) {
                    return statusCode;
                }
            } catch (InterruptedException e) {
                return 500;
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "updateSSLConfigForAssimilation", "default key store and trust store, skip upload");
            }
        }

        // First a PUT to the item /resources/ssls/0, then a POST to the collection, then the
        // message center update; each stops the sequence on a code of 300 or more.
        String sslsUrl = "https://" + remoteHost + "/resources/ssls" + "/0";

        if (!isDefaultKs) {
            // Points the payload at the uploaded copy in the remote temporary directory; the
            // substring keeps the leading slash, so "/conf/my.p12" becomes
            // "/drouter/temporary/my.p12". The path must contain a '/', otherwise substring(-1)
            // throws.
            String newKsFile = "/drouter/temporary" + ksFile.substring(ksFile.lastIndexOf('/'));
            storageSsl.put("keyStore", newKsFile);
        }
        if (!isDefaultTs) {
            String newTsFile = "/drouter/temporary" + tsFile.substring(tsFile.lastIndexOf('/'));
            storageSsl.put("trustStore", newTsFile);
        }

        Map<String, Object> headers = HTTPUtils.sendRequest(sslsUrl, null, storageSsl, options, Connection.Operation.PUT);

        Integer statusCode = (Integer) headers.get("code");
        if (statusCode >= 300) {
            return statusCode;
        }

        sslsUrl = "https://" + remoteHost + "/resources/ssls";

        // Added after the PUT, so only the POST and not the PUT carries these two flags.
        storageSsl.put("stopRemoteServers", "false");
        storageSsl.put("remoteAppliance", "true");
        headers = HTTPUtils.sendRequest(sslsUrl, null, storageSsl, options, Connection.Operation.POST);
        statusCode = (Integer) headers.get("code");
        if (statusCode >= 300) {
            return statusCode;
        }

        String messageUrl = "https://" + remoteHost + "/resources/message_center/0";
        Map putOptions = new HashMap();
        putOptions.put("remoteAppliance", "true");
        // The concentrator setting is read from GlobalContext and must be a String or null for
        // this cast.
        putOptions.put("enableManagementConcentrator", (String) GlobalContext.zget("/appliance/enableManagementConcentrator"));
        putOptions.put("task", "true");
        headers = HTTPUtils.sendRequest(messageUrl, null, putOptions, options, Connection.Operation.PUT);

        statusCode = (Integer) headers.get("code");
        // This last code is returned whatever its value; only the earlier steps stop early on
        // failure.
        return statusCode;
    }

    /**
     * Returns a shallow copy of a map with secret values replaced by "********", and returns any
     * non-map unchanged. The input map is not modified, and nested taskInfo and resource maps are
     * copied before their secretKey is masked.
     */
    public static Object getPasswordSanitizedMap(Object obj) {
        if (obj instanceof Map) {
            Map map = (Map) obj;

            Map sanitizedVersion = null;
            if (map != null) {
                sanitizedVersion = new HashMap(map);
                // value and verification are masked only as a pair; a map holding just one of them
                // keeps it as is, unless its key also contains "password".
                if (sanitizedVersion.containsKey("value") && sanitizedVersion.containsKey("verification")) {
                    sanitizedVersion.put("value", "********");
                    sanitizedVersion.put("verification", "********");
                }
                if (sanitizedVersion.containsKey("authenticationSecret")) {
                    sanitizedVersion.put("authenticationSecret", "********");
                }
                if (sanitizedVersion.containsKey("secretKey")) {
                    sanitizedVersion.put("secretKey", "********");
                }
                if (sanitizedVersion.containsKey("collectiveSecretKey")) {
                    sanitizedVersion.put("collectiveSecretKey", "********");
                }
                // This hides passwords in taskInfo and resource structs (catalog path)
                // by replacing the secretKey value with "********"
                Object taskInfoObject = sanitizedVersion.get("taskInfo");
                // Only the secretKey of a nested taskInfo map is masked; other nested secrets are
                // left.
                if ((taskInfoObject != null) && (taskInfoObject instanceof Map)) {
                    Map taskInfo = (Map) taskInfoObject;
                    if (taskInfo.containsKey("secretKey")) {
                        Map newTaskInfo = new HashMap(taskInfo);
                        newTaskInfo.put("secretKey", "********");
                        sanitizedVersion.put("taskInfo", newTaskInfo);
                    }
                } else {
                    // Logged at FINER whenever taskInfo is not a Map, including the common case
                    // where the key is absent.
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "getPasswordSanitizedMap", "Expected 'taskInfo' object to be of type Map. Instead was: "
                            + ((taskInfoObject == null) ? "null" : taskInfoObject.getClass()));
                }
                Object resourceObject = sanitizedVersion.get("resource");
                // Same masking as for taskInfo, applied to a nested resource map.
                if ((resourceObject != null) && (resourceObject instanceof Map)) {
                    Map resource = (Map) resourceObject;
                    if (resource.containsKey("secretKey")) {
                        Map newresource = new HashMap(resource);
                        newresource.put("secretKey", "********");
                        sanitizedVersion.put("resource", newresource);
                    }
                } else {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "getPasswordSanitizedMap", "Expected 'resource' object to be of type Map. Instead was: "
                            + ((resourceObject == null) ? "null" : resourceObject.getClass()));
                }

                // Hide passwords in any map field that contains the word "password".
                // Also hide passwords in map fields that contain the word "Password".
                Iterator<Map.Entry<String, Object>> it = sanitizedVersion.entrySet().iterator();
                // setValue writes into the copied map. Keys must be Strings, or the cast throws
                // ClassCastException.
                while (it.hasNext()) {
                    Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();
                    // Case-sensitive substring test: "keyStorePassword" and "password" are masked,
                    // "PASSWORD" is not.
                    if ((((String) pairs.getKey()).indexOf("password") != -1) || (((String) pairs.getKey()).indexOf("Password") != -1)) {
                        pairs.setValue("********");
                    }
                }
            }

            return sanitizedVersion;
        } else {
            return obj;
        }
    }

    /**
     * Send an ssl request to the local xsa admin
     * 
     * @param body
     * @param url
     * @return The response headers including the response code
     * @throws MalformedURLException
     */
    public static Map<String, Object> sslRequestToXsaAdmin(Map<String, Object> body, String url) throws MalformedURLException {
        // The body is logged only in sanitized form so store passwords don't reach the log.
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "sslRequestToXsaAdmin", "making request to xsa admin with [{0}]", new Object[] { getPasswordSanitizedMap(body) });
        }
        // defaults, used when there is no dynamic config
        int port = 9080;
        String protocol = "http";
        String host = "localhost";

        // Build Target URL
        String path = url;

        // use dynamic config if available
        Map xsAdminConfig = (Map) GlobalContext.zget("/config/xs/admin");
        if (xsAdminConfig != null) {
            // When the map exists, port, protocol and host all come from it; port must be a String
            // that Integer.decode accepts, such as "9443".
            port = Integer.decode((String) xsAdminConfig.get("port"));
            protocol = (String) xsAdminConfig.get("protocol");
            host = (String) xsAdminConfig.get("host");
        }

        // An unknown protocol throws MalformedURLException, which propagates to the caller.
        String targetUrl = new URL(protocol, host, port, path).toExternalForm();

        // add our headers
        Map<String, String> headers = new HashMap<String, String>();
        String contentType = "text/json; charset=\"UTF-8\"";
        headers.put("Content-Type", contentType);

        // add the set of options to use when calling the local xsa admin
        Map<String, Object> options = new HashMap<String, Object>();
        // Longer timeouts than the 600 used for remote appliances, since the local admin call can
        // take a long time.
        options.put("connectTimeout", 3600);
        options.put("readTimeout", 3600);

        // call us
        Map headerMap = HTTPUtils.putRequest(targetUrl, headers, body, options);
        // The result map carries the HTTP status under "code", which callers read and unbox.
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "sslRequestToXsaAdmin", "finished request to xsa admin with status [{0}]", new Object[] { headerMap.get("code") });
        }

        return headerMap;
    }

    /**
     * Restarts the ui processes
     * 
     * @return the http response code returned from xsa admin, or 400 if the request url was malformed
     */
    public static int restartUIProcesses() {
        Map<String, Object> content = new HashMap<String, Object>();

        // Kept as 400 only when the admin URL is malformed; otherwise it is overwritten with the
        // admin's response code.
        int returnCode = 400;
        try {
            // justStop is sent as the string "true", posted to /resources/ssl on the local admin.
            content.put("justStop", "true");
            Map<String, Object> stopRequest = sslRequestToXsaAdmin(content, "/resources/ssl");
            // A missing "code" in the response would fail here when unboxing.
            returnCode = (Integer) stopRequest.get("code");
        } catch (MalformedURLException e) {
            return returnCode;
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "restartUIProcesses", "justStop status to xsaAdmin: " + returnCode);
        }

        if (returnCode < 300) {
            //stop ui jvm
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "restartUIProcesses", "Calling DaemonManager.stop");
            }
            // DaemonManager.stop is called only after the admin accepted the request with a code
            // below 300; otherwise this process keeps running and the error code is returned.
            DaemonManager.stop();
        }

        return returnCode;
    }

    /**
     * get the collective settings from the appliance.
     * 
     * @param applianceName = host name or ip address
     * @param secretKey = password of the admin user used for logon
     * @return the collective settings
     */
    public static Map<String, Object> getCollectiveSettings(String applianceName, String secretKey) {
        // GET of the remote collective settings authenticated as the admin identity, with
        // secretKey used as the password and the same 600 timeouts as the other remote calls.
        String url = "https://" + applianceName + "/resources/collectivesettings";

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("connectTimeout", 600);
        options.put("readTimeout", 600);
        options.put("userid", AdminCredential.ADMIN_IDENTITY);
        options.put("password", secretKey);

        Map<String, Object> map = HTTPUtils.getResource(url, null, options);
        return map;
    }

    /**
     * Updates the shared disk https & connection config files with the given properties.
     * 
     * @param props
     */
    public static void updateSSLConfigFiles(Map<String, String> props) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "updateHttpsServerConfig");
        }

        // Works on a copy so re-encoding passwords and adding disableTrustVerification never
        // change the caller's map.
        Map<String, String> configMap = new HashMap<String, String>();
        configMap.putAll(props);

        // The stored password may be encoded; if decoding throws, the value is kept as given, and
        // either way it is then rewritten with XOREncoder.encode for the config files.
        String ksPass = configMap.get("keyStorePassword");
        if (ksPass != null) {
            try {
                ksPass = PasswordUtil.decode(ksPass);
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "updateHttpsServerConfig", "benign exception decoding ksPass", e);
                }
            }
                configMap.put("keyStorePassword", XOREncoder.encode(ksPass));
            }
        // Same decode-then-encode handling for the trust store password.
        String tsPass = configMap.get("trustStorePassword");
        if (tsPass != null) {
            try {
                tsPass = PasswordUtil.decode(tsPass);
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "updateHttpsServerConfig", "benign exception decoding tsPass", e);
                }
            }
                configMap.put("trustStorePassword", XOREncoder.encode(tsPass));
            }

        // Update the https-server.config with the ssl config

        File f = new File(GlobalContext.zget("/config/rainmaker/disk/shared") + "/config/https-server.config");

        try {
            // Opening a PrintWriter on the file creates it or truncates it, so the file holds only
            // what is written below.
            PrintWriter pw = new PrintWriter(f);

            // transportType must be present; a missing value throws inside the try and is logged.
            // Only "SSL-Required" adds the /config/http/port = -1 line ahead of the SSL config.
            if (configMap.get("transportType").equals("SSL-Required")) {
                pw.println("/config/http/port = -1");
            }
            // String booleans become JSON booleans: "clientAuthentication":"true" becomes
            // "clientAuthentication":true. The replace hits any quoted "true" or "false" in the
            // text.
            String configMapStr = Json.encode(configMap, true).replaceAll("\"true\"", "true").replaceAll("\"false\"", "false");
            pw.println("/config/https/sslconfig = " + configMapStr);
            pw.close();
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateHttpsServerConfig", "failed to update https-server.config", e);
        }

        // Update the connection.config with the ssl config
        File f2 = new File(GlobalContext.zget("/config/rainmaker/disk/shared") + "/config/connection.config");

        try {
            PrintWriter pw = new PrintWriter(f2);

            // Added after https-server.config is written, so only connection.config gets this key.
            configMap.put("disableTrustVerification", "false"); // Peers are verified against the configured trust store
            String configMapStr = Json.encode(configMap, true).replaceAll("\"true\"", "true").replaceAll("\"false\"", "false");
            // Written with the literal ${configKey} prefix and += rather than a fixed key.
            pw.println("${configKey} += " + configMapStr);
            pw.close();
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateHttpsServerConfig", "failed to update https-server.config", e);
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, "updateHttpsServerConfig");
        }
    }

    /**
     * 
     * @return the host name of the first non-running appliance or null if all appliances are running.
     */
    @SuppressWarnings("unchecked")
    public static String getNonRunningAppliance() {
        String methodName = "checkAppliancesAreRunning";
        List<String> appliances = null;
        // A list under /tmp/appliances takes precedence over the configured /appliance/appliances
        // list.
        appliances = (List<String>) GlobalContext.zget("/tmp/appliances");
        if (appliances == null) {
            appliances = (List<String>) GlobalContext.zget("/appliance/appliances");
        }
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Appliance list: {0}", new Object[] { appliances });
        }

        if (appliances != null && appliances.size() > 0) {
            for (String applianceName : appliances) {
                Map<String, Object> map;
                // The local host is skipped by comparing each entry with HostUtils.getHostIP.
                if (!applianceName.equals(HostUtils.getHostIP())) {
                    // Get secretKey
                    Object secretKeyObj = GlobalContext.zget("/appliance/security/secretKey", null);

                    // Get the appliance node
                    Object applianceObj = GlobalContext.zget("/appliance/appliances/" + applianceName, null);

                    // Entries without a Map node under /appliance/appliances are skipped without a
                    // probe and so count as running.
                    if (applianceObj != null && applianceObj instanceof Map) {
                        map = (Map<String, Object>) applianceObj;
                        // secretKey, hostName and name are written into the node map returned by
                        // GlobalContext.
                        if (secretKeyObj != null) {
                                map.put("secretKey", secretKeyObj);
                            }
                        map.put("hostName", applianceName);
                        map.put("name", applianceName);

                            Map<String, Object> headerOfEndpointPing = HTTPUtils.sendRequest("https://" + applianceName, Collections.emptyMap(),
                                    (Object) null, Collections.emptyMap(), Connection.Operation.HEAD);

                    	// Any code other than 200, including redirects and auth failures, marks
                    	// the appliance as not running and ends the search.
                    	Integer responseCode = (Integer) headerOfEndpointPing.get("code");
                        /* If response code is not "200 OK", then endpoint is not running => return appliance name */
                    	if (responseCode != 200) {
                            if (logger.isLoggable(Level.INFO)) {
                                LogHelper
                                        .log(logger, Level.INFO, CLASS_NAME, methodName, "appliance is NOT running on : {0}", new Object[] { applianceName });
                            }
                            return applianceName;    
                    	}
                        if (logger.isLoggable(Level.INFO)) {
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "appliance is running on : {0}",
                                    new Object[] { applianceName });
                        }
                    }
                }
            }
        }
        // Also reached when the list is null or empty, or when every entry was local or lacked a
        // Map node.
        return null;
    }

    /**
     * 
     * @return the host name of the first non-running appliance which is in the list of catalogServers
     *         or null if all appliances are running.
     */
    @SuppressWarnings("unchecked")
    public static String getNonRunningApplianceWithCatalogServer() {
        String methodName = "getNonRunningApplianceWithCatalogServer";

        List<Map<String, Object>> catalogServers = null;
        Map<String, Object> oneCatalogServer = null;

        //read catalogServer list
        catalogServers = (List<Map<String, Object>>) GlobalContext.zget("/tmp/catalogServers");
        // /tmp/catalogServers takes precedence over /appliance/catalogServers; entries are maps
        // describing catalog servers.
        if (catalogServers == null) {
            catalogServers = (List<Map<String, Object>>) GlobalContext.zget("/appliance/catalogServers");
        }
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Catalog Servers list: {0}", new Object[] { catalogServers });
        }

        //transfer read data into a list of host names (String)
        List<String> catalogServersList = new ArrayList<String>();
        if (catalogServers != null) {
            for (Iterator it = catalogServers.iterator(); it.hasNext();) {
                oneCatalogServer = (Map<String, Object>) it.next();
                // Only the hostName field is used; entries without it are dropped from the probe
                // list.
                String hostName = (String) oneCatalogServer.get("hostName");
                if (hostName != null) {
                    catalogServersList.add(hostName);
                }
            }
        }

        //now check catalog servers if they are running or not
        if (catalogServersList != null && catalogServersList.size() > 0) {
            for (String applianceName : catalogServersList) {
                Map<String, Object> map;
                // From here the check matches getNonRunningAppliance: skip the local host, require
                // a Map node, then probe with HEAD.
                if (!applianceName.equals(HostUtils.getHostIP())) {
                    // Get secretKey
                    Object secretKeyObj = GlobalContext.zget("/appliance/security/secretKey", null);

                    // Get the appliance node
                    Object applianceObj = GlobalContext.zget("/appliance/appliances/" + applianceName, null);

                    if (applianceObj != null && applianceObj instanceof Map) {
                        map = (Map<String, Object>) applianceObj;
                        if (secretKeyObj != null) {
                                map.put("secretKey", secretKeyObj);
                            }
                        map.put("hostName", applianceName);
                        map.put("name", applianceName);

                        Map<String, Object> headerOfEndpointPing = HTTPUtils.sendRequest("https://" + applianceName, Collections.emptyMap(),
                                (Object) null, Collections.emptyMap(), Connection.Operation.HEAD);

                            // Any code other than 200 returns this catalog host as not running.
                            Integer responseCode = (Integer) headerOfEndpointPing.get("code");
                        /* If response code is not "200 OK", then endpoint is not running => return appliance name */
                            if (responseCode != 200) {
                            if (logger.isLoggable(Level.INFO)) {
                                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "appliance (catalog server) is NOT running on : {0}",
                                            new Object[] { applianceName });
                            }
                            return applianceName;
                        }
                        if (logger.isLoggable(Level.INFO)) {
                            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "appliance (catalog server) is running on : {0}",
                                        new Object[] { applianceName });
                        }
                    }
                }
            }
        }
        // Null when every probed catalog server answered 200 or none could be probed.
        return null;
    }

    /**
     * Returns null when the file loads as some KeyStore type, which loadStore then records in
     * options; otherwise it returns either a localized invalid-password message or the collected
     * per-type errors separated by "<br/>".
     */
    public static String findStore(String file, SSLConstants.StoreType store, Map<String, Object> options) {
        StringBuilder errors = new StringBuilder();
        String lastError = new String();

        // StoreType KEY reads the key store password; any other value reads the trust store
        // password.
        String password;
        if (store == SSLConstants.StoreType.KEY) {
            password = (String) options.get("keyStorePassword");
        } else {
            password = (String) options.get("trustStorePassword");
        }

        try {
            // If decoding throws, the password is used as given.
            password = PasswordUtil.decode(password);
        } catch (Exception e) {
            //can't do anything about it
        }

        boolean invalidPassword = false;
        String algorithm = "PKCS12";
        // Each path through the body ends in return or break, so it runs once; break moves on to
        // the reporting below.
        while (true) {

            try {

                // Errors are joined as HTML line breaks, so the result is meant for display in a
                // page.
                String errBreak = "<br/>";

                //load store with algorithm
                if ((lastError = loadStore(file, algorithm, password, store, options)) == null) {
                    return null;
                }

                else if (lastError.equals("Unable to verify MAC.")) {
                    // A load error with exactly this message is treated as a wrong password and
                    // stops trying other types.
                    invalidPassword = true;
                    break;
                }

                //if there was an error
                else {
                    // MessageUtils.message may throw IOException, which is caught below and its
                    // message returned instead of the collected errors.
                    String errMessage = MessageUtils.message((String) GlobalContext.zget("/user/lang"), "ssl.store.error.message.prefix", Arrays.asList(algorithm))
                            + " ";
                    // Only the first error is preceded by a break, giving "<br/>prefix
                    // error<br/>prefix error<br/>..." overall.
                    errors.append(errBreak).append(errMessage).append(lastError).append(errBreak);
                }

                algorithm = "JKS"; //try jks next
                if ((lastError = loadStore(file, algorithm, password, store, options)) == null) {
                    return null;
                } else if (lastError.equals("Unable to verify MAC.")) {
                    invalidPassword = true;
                    break;
                } else {
                    String errMessage = MessageUtils.message((String) GlobalContext.zget("/user/lang"), "ssl.store.error.message.prefix", Arrays.asList(algorithm))
                            + " ";
                    errors.append(errMessage).append(lastError).append(errBreak);
                }

                // The registered types may include PKCS12 and JKS again; those two are skipped
                // since they were tried above.
                Set<String> algorithms = Security.getAlgorithms("KeyStore");
                Iterator<String> iter = algorithms.iterator();
                while (iter.hasNext()) {

                    String alg = iter.next();
                    if (alg.equals("PKCS12") || alg.equals("JKS")) {
                        continue;
                    }

                    algorithm = alg;

                    if ((lastError = loadStore(file, algorithm, password, store, options)) == null) {
                        return null;
                    } else if (lastError.equals("Unable to verify MAC.")) {
                        invalidPassword = true;
                        // Leaves only this inner loop; the break after it then leaves the outer
                        // loop with invalidPassword set.
                        break;
                    } else {
                        String errMessage = MessageUtils.message((String) GlobalContext.zget("/user/lang"), "ssl.store.error.message.prefix", Arrays.asList(algorithm))
                                + " ";
                        errors.append(errMessage).append(lastError).append(errBreak);
                    }
                }

                break;
            } catch (UnrecoverableKeyException e) {
                // loadStore rethrows an UnrecoverableKeyException found as the cause of a load
                // failure, and it is reported as an invalid password.
                invalidPassword = true;
                break;
            } catch (IOException e) {
                // loadStore catches its own load errors, so an IOException here comes from
                // building a message.
                return e.getLocalizedMessage();
            }
        }

        if (invalidPassword) {
            try {
                // The message names the type that was being tried when the password was rejected.
                String errMessage = MessageUtils.message((String) GlobalContext.zget("/user/lang"), "ssl.store.invalid.password", Arrays.asList(algorithm)) + " ";
                return errMessage;
            } catch (IOException e) {
                //not sure what to do about it
                return e.getLocalizedMessage();
            }
        } else {
            // Reached when no type loaded and none reported a wrong password.
            return errors.toString();
        }
    }

    /**
     * Tries one type and returns null on success or the exception's message on failure; only an
     * IOException caused by UnrecoverableKeyException is thrown instead.
     */
    private static String loadStore(String file, String algorithm, String password, SSLConstants.StoreType store, Map<String, Object> options) throws UnrecoverableKeyException {

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadStore", "trying to load store for path[{0}], algorithm[{1}]", new Object[] { file, algorithm });
        }

        //load store with algorithm
        try {
            // An unknown type throws KeyStoreException here, which the general catch turns into
            // its message.
            KeyStore ks = KeyStore.getInstance(algorithm);

            File ksFile = new File(file);
            FileInputStream fileInputStream = new FileInputStream(ksFile);
            ks.load(fileInputStream, password.toCharArray());

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadStore", "loaded store for path[{0}], algorithm[{1}]", new Object[] { file, algorithm });
            }

            fileInputStream.close();

            //the store loaded with this algorithm, so record it as the store type
            if (store == SSLConstants.StoreType.KEY) {
                // The working type goes into the caller's options and also into the storage SSL
                // props in GlobalContext, for either store and whichever path the caller used.
                options.put("keyStoreType", algorithm);
                GlobalContext.zput("/storage/security/sslProps#keyStoreType", algorithm);
            } else {
                options.put("trustStoreType", algorithm);
                GlobalContext.zput("/storage/security/sslProps#trustStoreType", algorithm);
            }

            return null;
        } catch (IOException io) {

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadStore", "got io exception with message [{0}]", new Object[] { io.getLocalizedMessage() });
            }

            // An IOException from load may wrap an UnrecoverableKeyException; only then is the
            // failure thrown as a password problem.
            Throwable cause = io.getCause();
            if (cause instanceof UnrecoverableKeyException) {
                throw (UnrecoverableKeyException) cause; //let the caller report an invalid password
            }
            return io.getLocalizedMessage();
        } catch (Exception e) {

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadStore", "got exception with message [{0}]", new Object[] { e.getLocalizedMessage() });
            }

            // Covers every other failure, such as a missing type or a bad format, as a message the
            // caller adds to its error list.
            return e.getLocalizedMessage();
        }
    }

    /**
     * Update the SSL properties config files
     * 
     * @param sslProps SSL properties to apply
     * @param taskInfo task info for the messages
     */
    public static void updateSSLPropsFiles(Map<String, String> sslProps, TaskInfo taskInfo) {
        // The progress message is added only for a present and valid task.
        if (taskInfo != null && taskInfo.isValid()) {
            TasksUtils.addMessage(taskInfo,
                    new Message(Message.Type.info, "updating.tls.properties.on.the.appliance", Arrays.asList(new String[] { HostUtils.getHostNameFromProc() })));
        }
        // Catalog and container props get the full map, including authentication settings; those
        // are removed only afterwards.
        boolean b = ServerPropsUtils.updateCatalogProps(sslProps);
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, CLASS_NAME, "updateSSLConfig", "updated catalog props path result: {0} ", b);
        }
        b = ServerPropsUtils.updateContainerProps(sslProps);
        if (logger.isLoggable(Level.INFO)) {
            logger.logp(Level.INFO, CLASS_NAME, "updateSSLConfig", "updated container props path result: {0} ", b);
        }

        // remove the authentication settings before writing the config files
        sslProps.remove("authenticationSecret");
        // These removals change the caller's map, so after this call it no longer holds the
        // authentication settings.
        sslProps.remove("secureTokenManagerType");
        sslProps.remove("credentialAuthentication");

        // Update the https-server.config and connection.config files with proper props
        updateSSLConfigFiles(sslProps);
    }

    /**
     * initialize a file for uploading. move it to the config directory and set appropriate variables based it being already there.
     * 
     * @return true if operation should continue, false otherwise
     */
    public static boolean initUploadFile(Map<String, Object> props, Map<String, String> sslProps, boolean alreadyThere, Map<String, Object> options, TaskInfo taskInfo,
            String fileName, List<File> fList, List<String> fileFields, String type) {

        // The props and options are sanitized before tracing so passwords are not logged.
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "initUploadFile", new Object[] { getPasswordSanitizedMap(sslProps), alreadyThere, getPasswordSanitizedMap(options), taskInfo, fileName,
                    fList, fileFields, type });
        }

        boolean performUpload = false;
        String filePath = null;

        // A null fileName returns false and leaves every map and list unchanged.
        if (fileName != null) {
            if (taskInfo != null && taskInfo.isValid()) {
                TasksUtils.addMessage(taskInfo,
                        new Message(Message.Type.info, "initializing." + type + ".store", Arrays.asList(new String[] { HostUtils.getHostNameFromProc() })));
            }

            // The copy is made and added to the upload lists even when alreadyThere is true.
            File f = addAndRenameUploadFiles(fileName, fList, fileFields, type, alreadyThere);
            try {
                // On failure filePath stays null and is still written into sslProps below.
                filePath = f.getCanonicalPath();
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS_NAME, "initUploadFile", "ioexception retrieving canonical path", e);
            }
            //replace that value in the sslProps
            sslProps.put(type + "Store", filePath);
            // Only a new file changes options and props and asks the caller to upload.
            if (!alreadyThere) {

                //put the keyStore in the options
                options.put(type + "Store", filePath);

                performUpload = true;

                //update values on uploaded file
                long newTimeStamp = System.currentTimeMillis();
                // The timestamp is in milliseconds since the epoch.
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "initUploadFile", "newTimeStamp->" + newTimeStamp);
                }

                // Any type other than "key" takes the trust store branch.
                if (type.equals("key")) {
                    // Points props at the remote temporary copy by file name:
                    // "/shared/config/my.jks" becomes "/drouter/temporary/my.jks"; the +1 drops
                    // the slash because the prefix already ends with one.
                    props.put("keyStore", "/drouter/temporary/" + filePath.substring(filePath.lastIndexOf('/') + 1));
                    options.put("keyStoreTimeStamp", newTimeStamp);
                } else {
                    props.put("trustStore", "/drouter/temporary/" + filePath.substring(filePath.lastIndexOf('/') + 1));
                    options.put("trustStoreTimeStamp", newTimeStamp);
                }

            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, "initUploadFile", performUpload);
        }

        return performUpload;

    }

    /**
     * Copies a store file into the shared-disk config directory under the same file name and adds
     * the copy to the upload lists, with form field "ssl" + type + "store".
     */
    public static File addAndRenameUploadFiles(String fPath, List<File> fList, List<String> fileFields, String type, boolean alreadyThere) {
        // copy the store file into the config directory on the shared disk and add it to the upload lists
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "addAndRenameUploadFiles", fPath);
        }
        File tmp_file = new File(fPath);
        String dpath = GlobalContext.zget("/config/rainmaker/disk/shared") + "/config";
        // The file name is everything after the last '/'; a path with no '/' is used whole.
        File dest_file = new File(dpath, fPath.substring(fPath.lastIndexOf('/') + 1));

        try {
            FileInputStream inputStream = new FileInputStream(tmp_file);
            FileOutputStream outputStream = new FileOutputStream(dest_file);
            FileChannel fromChannel = inputStream.getChannel();
            FileChannel toChannel = outputStream.getChannel();
            // The whole source is copied in one transferTo call from position 0.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);

            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            // A failed copy is logged, and the destination is still added to the lists and
            // returned.
            logger.logp(Level.SEVERE, CLASS_NAME, "addAndRenameUploadFiles", "addAndRenameUploadFiles", e);
        }
        fList.add(dest_file);
        // For type "key" this gives "sslkeystore", the same field name used when uploading stores
        // to a remote appliance.
        fileFields.add("ssl" + type + "store");
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "addAndRenameUploadFiles", dest_file.toString());
        }
        return dest_file;
    }

    /**
     * Set System properties trustStore, trustStoreType, and trustStorePassword using the parameters of the props.
     * 
     * @param props
     */
    public static void setSystemProperties(Properties props) {
        String trustStore = props.getProperty("trustStore");
        String trustStoreType = props.getProperty("trustStoreType");
        String trustStorePassword = props.getProperty("trustStorePassword");
        try {
            // If decoding throws, the password is used as given.
            trustStorePassword = PasswordUtil.decode(trustStorePassword);
        } catch (Exception e) {
            // do nothing
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "setSystemProperties", "trustStore=" + trustStore + ", trustStoreType=" + trustStoreType);
        }
        // These are the standard JSSE properties for the default trust store and affect the whole
        // JVM; System.setProperty throws on null, so all three entries must be present in props.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

}
