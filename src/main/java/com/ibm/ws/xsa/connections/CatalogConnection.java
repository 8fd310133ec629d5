package com.ibm.ws.xsa.connections;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ConnectException;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.BindInfo;
import com.ibm.ws.objectgrid.config.cluster.ClusterConfiguration;
import com.ibm.ws.objectgrid.config.cluster.ServerConfiguration;
import com.ibm.ws.objectgrid.container.IDLObjectGridServerInfo;
import com.ibm.ws.objectgrid.naming.ILocationService;
import com.ibm.ws.objectgrid.naming.LocationServiceFactory;
import com.ibm.ws.objectgrid.objectMapping.ObjectBytes;
import com.ibm.ws.objectgrid.partition.ORBFactory;
import com.ibm.ws.objectgrid.runtime.context.ClientSecurityContext;
import com.ibm.ws.objectgrid.util.Convert;
import com.ibm.ws.objectgrid.util.ObjectGridUtil;
import com.ibm.ws.xs.admin.wxscli.logging.WXSCLILogger;
import com.ibm.ws.xs.org.apache.commons.cli.ParseException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The Connection class used by the XS Administration CLI to obtain and maintain
 * the necessary information to connect to an XS Server. 
 */
public class CatalogConnection {

    private static final String CLASS_NAME = CatalogConnection.class.getName();
    private static final TraceComponent tc = Tr.register(CLASS_NAME, "XSCMD", "com.ibm.ws.xs.admin.wxscli.command.resources.WXSAdminCLIMessages");

    public static final String NL = System.getProperty("line.separator");

    // default listener port of the catalog server
    private static final int DEFAULT_LISTENER_PORT = 2809;

    // Short wait time per endpoint while the catalog endpoints are tried in
    // turn.  After that the longer wait time applies.
    private static final int CAT_WAIT_TIME_SHORT = 2; // seconds

    // Default timeout for after the first catalog server is tried.
    public static final String CAT_WAIT_TIME_LONG = "30"; // seconds

    // catalog endpoints in the format of: (host1:port,host2:port)
    private final String ceps;

    private String cepListenerHost; // CEP listener host of first address in ceps list 
    private int cepListenerPort; // CEP listener port of first address in ceps list 

    private final ClientSecurityConfiguration csc;
    private final HashMap<String, Object> jmxEnv;

    private ClientClusterContext ccc;
    private JMXConnector jmxCon;
    private ILocationService ls = null;
    private ClusterConfiguration clusterCfg = null;
    private List<ServerInfo> serverInfos;

    private String domainName = null;

    private boolean closed = false;

    // seconds to wait after trying the first endpoint.
    private final int catWaitTime;

    // CEP of the hub that we received the location service from.
    private String connectedCEP = null;

    //
    //  Public API
    //

    public CatalogConnection(String catalogEndpoints, ClientSecurityConfiguration clientSecConfig, HashMap<String, Object> credentials, String catWaitTime) throws ParseException {

        // Setup the method parameters
        this.ceps = parseEndpoints(catalogEndpoints, DEFAULT_LISTENER_PORT);
        this.csc = clientSecConfig;
        this.jmxEnv = credentials;
        // A wait time that is not a non-negative integer makes construction fail with a
        // ParseException.
        this.catWaitTime = parseTimeout(catWaitTime);
    }

    /**
     * Uses the long default wait time of 30 seconds.
     */
    public CatalogConnection(String catalogEndpoints, ClientSecurityConfiguration clientSecConfig, HashMap<String, Object> credentials) throws ParseException {
        this(catalogEndpoints, clientSecConfig, credentials, CAT_WAIT_TIME_LONG);
    }

    /**
     * Returns a normalized comma-delimited String CatalogEndPoints having the 
     * format "(host1:port,host2:port...)"  If no Catalog EndPoints were 
     * provided to the constructor "localhost:2809" is used. 
     */
    public String getCatalogEndpoints() {
        checkClosed();
        return ceps;
    }

    public String getFirstCEPListenerHost() {
        checkClosed();
        return cepListenerHost;
    }

    public int getFirstCEPListenerPort() {
        checkClosed();
        return cepListenerPort;
    }

    private String parseEndpoints(String ceps, int listenerPort) throws ParseException {

        StringBuilder ceps_sb = new StringBuilder();

        try {
            String defaultPort = Integer.toString(listenerPort);

            // If no catalog address (ceps) and no port (port), the default to "localhost:2809"
            if (ceps == null || ceps.trim().length() == 0) {
                cepListenerHost = "localhost";
                cepListenerPort = listenerPort;
                return "localhost:" + defaultPort;
            }

            // Produce a normalized ceps string, 
            // "host1:port1,host2:port2,...,hostn:portn" 
            String[] cepArray = ObjectGridUtil.splitAndTrim(ceps);
            for (int i = 0; i < cepArray.length; i++) {
                String nextCep = cepArray[i];
                String nextHost;
                String nextPort;

                // Parse the incoming host:port, if present. 
                // An endpoint can have a malformed format 
                // so this needs to handle incorrect instances.
                int portIndex = -1;
                // For a bracketed host, a port is taken only if ':' comes right after ']'.
                // "[::1]:2810" splits into "[::1]" and "2810", while "[::1]" keeps the default
                // port.
                if (nextCep.startsWith("[")) {
                    // IPV6 
                    int sIndex = nextCep.indexOf(']');
                    if (-1 != sIndex) {
                        sIndex++;
                        if (sIndex < nextCep.length() && ':' == nextCep.charAt(sIndex)) {
                            portIndex = sIndex;
                        }
                    }
                } else {
                    // Non IPV6
                    portIndex = nextCep.indexOf(':');
                }
                // If the input did not contain a host:port pair, then go to 
                // next step (parse a single port and or host)
                nextPort = defaultPort;
                nextHost = nextCep;
                if (portIndex != -1) {
                    nextPort = nextCep.substring(portIndex + 1);
                    nextHost = nextCep.substring(0, portIndex);
                }

                // Append the normalized output or initialize 
                // the listener host an port
                if (i > 0) {
                    ceps_sb.append(',');
                } else {
                    // The first endpoint also fills the listener host and port. A non-numeric port
                    // there fails parsing and is reported as a ParseException.
                    this.cepListenerHost = nextHost;
                    this.cepListenerPort = Integer.parseInt(nextPort);
                }
                ceps_sb.append(nextHost).append(':').append(nextPort);
            } // end for  
        } catch (Exception e) {
            // Any failure is rethrown as a ParseException whose message starts with the original
            // exception's class name, with the original as cause.
            ParseException pe = new ParseException(e.getClass().getName() + ": " + e.getMessage());
            pe.initCause(e);
            throw pe;
        }
        String normalizedCeps = ceps_sb.toString();
        return normalizedCeps;
    }

    /**
     * @return the {@link ClientClusterContext} singleton for the server
     *         connection
     */
    public ClientClusterContext getClientClusterContext() {
        checkClosed();
        // Connects once and caches the context until close.
        if (this.ccc == null) {
            try {
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "connect(): " + this.ceps);
                }
                this.ccc = ObjectGridManagerFactory.getObjectGridManager().connect(this.ceps, this.csc, (URL) null);
            } catch (ConnectException e) {
                // The detail is only in the logged message. The thrown exception has an empty
                // message.
                WXSCLILogger.error(tc, "CATALOG_SERVER_CONN_ERROR_CWXSI0042", new Object[] { this.ceps });
                throw new RuntimeException("");
            }
        }
        return ccc;
    }

    /**
     * Result of one bootstrap attempt. It holds the service or the exception, so the task never
     * throws and the outcome can be read after get.
     */
    class LSInfo {
        ILocationService ls_ = null;
        Exception e_ = null;

        LSInfo(ILocationService ls, Exception e) {
            ls_ = ls;
            e_ = e;
        }
    }

    /**
     * Initiates a connection to one of the catalog service endpoint and returns the
     * default location service client.
     * 
     */
    public ILocationService getLocationService() throws Exception {

        if (this.ls == null) {
            if (tc.isDebugEnabled()) {
                WXSCLILogger.debug(tc, "LocationServiceFactory.bootstrap: " + ceps);
            }
            ClientSecurityContext clientsecuritycontext = null;
            if (csc != null && csc.isSecurityEnabled()) {
                clientsecuritycontext = new ClientSecurityContext();
                clientsecuritycontext.setCsConfig(csc);
            }
            // Disable the compatibility check between the client and server libraries.
            LocationServiceFactory.setEnforceCompatibilityCheck(false);

            // Bootstrap trying the endpoints in the order listed, one at a 
            // time.
            // Each attempt is given a short wait time.  If the current 
            // endpoint does not respond within that time, the connection 
            // attempt is abandoned and a connection to the next
            // endpoint is initiated.  This process is multithreaded so that
            // the next endpoint will be accessed well before the current 
            // endpoint's connection attempt times out.
            //
            // After the final endpoint has been tried, if the connection
            // was not yet established, wait a longer time for each of
            // the previous threads to return until one of them does.
            //
            // If one of the connection threads returns normally, use the 
            // response and ignore the rest of the threads.  If none of the 
            // above threads return normally then throw the last exception 
            // received. 
            final int CAT_WAIT_TIME_SHORT_IN_SECONDS = 2;

            // At most five bootstrap attempts run at once. With more than five endpoints the extra
            // attempts queue until a thread frees, so their short wait can run out before they
            // even start.
            ExecutorService excSvc = Executors.newFixedThreadPool(5);
            try {
                // Keeps the endpoint with its future, so the endpoint that answered can be
                // recorded in connectedCEP.
                class LSResult { // Pairs an endpoint with the future of its bootstrap attempt
                    String cep;
                    Future<LSInfo> fa;

                    LSResult(String cep, Future<LSInfo> fut) {
                        this.cep = cep;
                        this.fa = fut;
                    }
                }
                // Splitting on ',' alone relies on ceps already being normalized by
                // parseEndpoints, which leaves no spaces.
                String[] cepsArray = ceps.split(",");
                List<LSResult> ls_array = new ArrayList<LSResult>(cepsArray.length);

                Exception lastE = null;
                for (String cep : cepsArray) {
                    final String finalCep = cep;
                    final ClientSecurityContext securityCtx = clientsecuritycontext;

                    Callable<LSInfo> bss = new Callable<LSInfo>() {
                        @Override
                        public LSInfo call() throws Exception {
                            ILocationService ls1 = null;
                            Exception e1 = null;
                            try {
                                if (tc.isDebugEnabled()) {
                                    WXSCLILogger.debug(tc, "Attempting to bootstrap: " + finalCep);
                                }
                                ls1 = LocationServiceFactory.bootstrap(finalCep, true, securityCtx);
                                if (tc.isDebugEnabled()) {
                                    WXSCLILogger.debug(tc, "bootstrap success: " + finalCep);
                                }
                            } catch (Exception e) {
                                e1 = e;
                            }
                            LSInfo infoObj = new LSInfo(ls1, e1);
                            return infoObj;
                        }
                    };

                    LSResult lsr = new LSResult(cep, excSvc.submit(bss));
                    ls_array.add(lsr);

                    // Wait CAT_WAIT_TIME_SHORT_IN_SECONDS seconds for the future 
                    // that was just created.  If it does not return, try 
                    // connecting to the next endpoint.  If all have been tried 
                    // return to the wait loop below and wait for any of them to
                    // return or throw an error.
                    LSInfo result = null;
                    // The loop ends on the first attempt that returns a location service within
                    // the short wait. A failed attempt moves on to the next endpoint. Attempts that
                    // are still pending after every endpoint has been tried reach the longer wait
                    // below.
                    try {
                        result = lsr.fa.get(CAT_WAIT_TIME_SHORT_IN_SECONDS, TimeUnit.SECONDS);
                        if (result.e_ != null) {
                            lastE = result.e_;
                            continue;
                        }
                        this.ls = result.ls_;
                        this.connectedCEP = lsr.cep;
                        break;
                    } catch (Exception e) {
                        if (tc.isEventEnabled()) {
                            WXSCLILogger.event(tc, "Exception retrieving the location service from, try again later: " + lsr.cep, e);
                        }
                        if (result != null && result.e_ != null) {
                            lastE = result.e_;
                        }
                    }
                }

                // If there has been no answer yet, wait for the threads to
                // return, up to catWaitTime seconds each.
                if (this.ls == null) {
                    // Futures are waited on in submission order, up to catWaitTime seconds each,
                    // so the total wait can reach the number of endpoints times catWaitTime. For
                    // example, 3 endpoints with the default 30 gives up to 90 seconds after the
                    // short waits. A timeout is kept as lastE, so the caller sees it when no
                    // endpoint answered.
                    for (LSResult ls_thread : ls_array) { // Go through each thread and result as they return
                        LSInfo result = null;
                        try {
                            result = ls_thread.fa.get(this.catWaitTime, TimeUnit.SECONDS);
                            if (result.e_ != null) {
                                lastE = result.e_;
                                continue;
                            }
                            this.ls = result.ls_;
                            this.connectedCEP = ls_thread.cep;
                            break;
                        } catch (Exception e) {
                            if (tc.isEventEnabled()) {
                                WXSCLILogger.event(tc, "Exception retrieving the location service from: " + ls_thread.cep, e);
                            }
                            if (result != null && result.e_ != null) {
                                lastE = result.e_;
                            } else {
                                lastE = e;
                            }
                        }
                    }
                }

                // A null service with no recorded exception means bootstrap returned nothing. That
                // case gets an exception with an empty message.
                if (this.ls == null) {
                    if (lastE != null) {
                        throw lastE;
                    } else {
                        throw new RuntimeException("");
                    }
                }

                // Caches the domain so getDomainName does not need another call.
                this.domainName = this.ls.getDomainIdentifier();
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "LocationService=: " + ls);
                }

            } finally {
                // Shutdown the executor service since any returning threads 
                // should have completed by now.
                excSvc.shutdown();
            }
        }
        return ls;
    }

    /**
     * Wraps the lower level ILocationService method getClusterConfigBytes()
     * and inflates the returned bytes into a ClusterConfiguration.
     */
    private ClusterConfiguration getClusterConfiguration() throws Exception {
        // Fetched and inflated once. Bytes that do not decode to a ClusterConfiguration fail the
        // cast with a ClassCastException, which is not wrapped here.
        if (clusterCfg == null) {
            byte[] clusterCfgBytes = getLocationService().getClusterConfigBytes();
            try {
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "getClusterConfigBytes");
                }
                clusterCfg = (ClusterConfiguration) ObjectBytes.bytesToObject(clusterCfgBytes);
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "getClusterConfigBytes: ", new Object[] { clusterCfg });
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to inflate the ClusterConfiguration.  " + "See the cause for details.", e);
            }
        }
        return clusterCfg;
    }

    /**
     * Obtains the catalog server names and JMX addresses.
     */
    public List<ServerInfo> getCatalogServerInfos() throws Exception {
        if (serverInfos == null) {
            if (tc.isDebugEnabled()) {
                WXSCLILogger.debug(tc, "getServerInfos()");
            }
            List<ServerInfo> svrList = new LinkedList<ServerInfo>();
            ClusterConfiguration cc = getClusterConfiguration();
            for (ServerConfiguration svr : (List<ServerConfiguration>) (List) cc.getServerConfigurations()) {
                String svrName = svr.getName();
                BindInfo bi = getLocationService().resolve(svrName);
                if (bi != null) {
                    IDLObjectGridServerInfo idl_bi = (IDLObjectGridServerInfo) (Object) Convert.abstractToIDLBindInfo(bi);
                    ServerInfo info = new ServerInfo(svrName, idl_bi.getJMXServiceURL(), idl_bi.getHost());
                    svrList.add(info);
                    if (tc.isDebugEnabled()) {
                        WXSCLILogger.debug(tc, "getServerInfos: Resolved server: " + info.toString());
                    }
                } else {
                    WXSCLILogger.debug(tc, "getServerInfos: Unable to resolve server: " + svrName);
                }
            }
            // Servers the location service cannot resolve are skipped. If none resolve, nothing is
            // cached, so the next call tries again.
            if (svrList.size() == 0) {
                throw new RuntimeException("Unable to resolve any catalog servers at endpoints: " + getCatalogEndpoints());
            } else {
                serverInfos = svrList;
            }
        }
        return serverInfos;
    }

    /**
     * Provides an established connection to one of the catalog servers.
     * The requirement is to provide the caller with a connection to an active
     * catalog server.
     */
    public JMXConnector getJMXConnector() throws Exception {
        checkClosed();

        if (jmxCon == null) {
            if (tc.isDebugEnabled()) {
                WXSCLILogger.debug(tc, "getJMXConnector()");
            }

            List<ServerInfo> svrInfos = null;
            try {
                svrInfos = getCatalogServerInfos();
            } catch (Exception e) {
                WXSCLILogger.error(tc, "CATALOG_SVR_UNAVAILABLE_CWXSI0062", new Object[] { this.ceps });
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, e + NL + ObjectGridUtil.dumpStackTrace(e));
                }
                throw e;
            }

            // Pick a random catalog server to try first.
            Random rng = new Random(System.currentTimeMillis());
            int randomNum = 0;
            if (svrInfos.size() > 1) {
                randomNum = rng.nextInt(svrInfos.size());
            }

            Exception lastE = null;
            int poolCount = 5; // same pool size as in getLocationService

            ExecutorService excSvc = Executors.newFixedThreadPool(poolCount);
            try {

            class CatResult {
                String url;
                Future<JMXResult> fa;

                CatResult(String url, Future<JMXResult> fut) {
                    this.url = url;
                    this.fa = fut;
                }
            }

            //Start off by trying to connect to the JMX of the catalog server that we bootstrapped to get the location service
            if (this.connectedCEP != null) {
                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "getJMXConnector: Attempting connection to catalog server we used for LocationServiceWrapper bootstrap: " + this.connectedCEP);
                }
                for (ServerInfo serverInfo : svrInfos) {
                    try {
                        String host = getConnectedCEPHostName();
                        if (tc.isDebugEnabled()) {
                            WXSCLILogger.debug(tc, "getJMXConnector: host: " + host + " serverHost " + serverInfo.getHostName());
                        }
                        // getConnectedCEPHostName returns null when the lookup fails. No host name
                        // then matches, and the full scan below is used. The lookup is repeated
                        // for each server in the list.
                        if (serverInfo.getHostName().equals(host)) {
                            if (tc.isDebugEnabled()) {
                                WXSCLILogger.debug(tc, "getJMXConnector: connecting to " + host);
                            }
                            final JMXServiceURL jmxSvcURL = new JMXServiceURL(serverInfo.getJmxServiceURL());
                            // This writes into the map given to the constructor, which getJMXEnv
                            // also returns, so callers see the ORB entry afterwards.
                            jmxEnv.put("java.naming.corba.orb", ORBFactory.getORB());

                            Callable<JMXResult> task = new Callable<JMXResult>() {
                                @Override
                                public JMXResult call() throws Exception {
                                    return pingJMXCon(jmxSvcURL, jmxEnv, serverInfo.getJmxServiceURL());
                                }
                            };

                            CatResult cr = new CatResult(serverInfo.getJmxServiceURL(), excSvc.submit(task));

                            // Wait up to catWaitTime seconds for the JMX thread to return an answer.
                            try {
                                JMXResult result = cr.fa.get(this.catWaitTime, TimeUnit.SECONDS);
                                if (result.e == null) {
                                    this.jmxCon = result.con;
                                    if (tc.isDebugEnabled()) {
                                        WXSCLILogger.debug(tc, "getJMXConnector: connected to " + host + " and saving JMXaddr");
                                    }
                                }
                                break;
                            } catch (Exception e) {
                                if (tc.isEventEnabled()) {
                                    WXSCLILogger.event(tc, "unexpected trying the JMX address for the catalog server we connected to on the LocationService " + this.connectedCEP, e);
                                }
                                break;
                            }
                        }
                    } catch (Exception e3) {
                        if (tc.isEventEnabled()) {
                            WXSCLILogger.event(tc, "unexpected2 trying the JMX address for the catalog server we connected to on the LocationService " + this.connectedCEP, e3);
                        }
                    }
                }
            }

            if (this.jmxCon == null) {
                // JMXConnector did not get set, so go through the list of catalog servers and try to connect 
                // Try connecting to all catalog servers, 
                List<CatResult> carray = new ArrayList<CatResult>(svrInfos.size());

                if (tc.isDebugEnabled()) {
                    WXSCLILogger.debug(tc, "getJMXConnector: Attempting connections to all catalog servers, abort when we find a good one.");
                }

                // Every catalog server is submitted at once, starting at the random index and
                // wrapping around. For example, with 3 servers and randomNum 1, the order is 1, 2,
                // 0. Results are then read in that same order, and the first successful connector
                // wins.
                for (int i = 0; i < svrInfos.size(); i++) {
                    String urlStr = svrInfos.get(randomNum).jmxServiceURL;
                    final JMXServiceURL jmxSvcURL = new JMXServiceURL(urlStr);
                    final String url_str = urlStr;

                    // increment random number such that when we loop around, we will try a catalog server that we tried first last time
                    randomNum = (randomNum + 1) % svrInfos.size();
                    jmxEnv.put("java.naming.corba.orb", ORBFactory.getORB());

                    Callable<JMXResult> task = new Callable<JMXResult>() {
                        @Override
                        public JMXResult call() throws Exception {
                            return pingJMXCon(jmxSvcURL, jmxEnv, url_str);
                        }
                    };

                    CatResult cr = new CatResult(urlStr, excSvc.submit(task));
                    carray.add(cr);
                }

                // Wait for catalog server threads to return an answer.
                for (CatResult cr : carray) {
                    try {
                        JMXResult result = cr.fa.get(this.catWaitTime, TimeUnit.SECONDS);
                        if (result.e == null) {
                            this.jmxCon = result.con;
                            break;
                        } else {
                            lastE = result.e;
                        }
                    } catch (Exception e) {
                        WXSCLILogger.error(tc, "CATALOG_SVR_UNAVAILABLE_CWXSI0062", new Object[] { cr.url });
                        if (tc.isEventEnabled()) {
                            WXSCLILogger.event(tc, "unexpected", e);
                        }
                        lastE = e;
                    }
                }
            }
            if (this.jmxCon == null) {
                if (lastE != null) {
                    throw lastE;
                }
            }
            } finally {
                excSvc.shutdown();
            }
        }
        return jmxCon;
    }

    /**
     * Holds either a connector or the failure from one connect attempt. Exactly one of the two is
     * set.
     */
    private class JMXResult {
        public JMXConnector con;
        public Exception e;

        public JMXResult(JMXConnector con, Exception e) {
            this.con = con;
            this.e = e;
        }
    }

    /**
     * Never throws for a failed connect. The failure is logged against the given URL and returned
     * in the result, so the waiting caller can keep it as the last error. The environment is
     * passed to connect, not to newJMXConnector.
     */
    private JMXResult pingJMXCon(JMXServiceURL jmxSvcURL_func, HashMap<String, Object> jmxEnv_func, String jmxURLstr) throws Exception {
        JMXConnector con = null;
        Exception e = null;
        if (tc.isDebugEnabled()) {
            WXSCLILogger.debug(tc, "getJMXConnector: Attempting to connect to: " + jmxSvcURL_func);
        }
        try {
            con = JMXConnectorFactory.newJMXConnector(jmxSvcURL_func, null);
            con.connect(jmxEnv_func);
            if (tc.isDebugEnabled()) {
                WXSCLILogger.debug(tc, "getJMXConnector: Connected: " + jmxSvcURL_func);
            }
        } catch (Exception e1) { // save  failed attempt for later processing
            e = e1;
            WXSCLILogger.error(tc, "CATALOG_SVR_UNAVAILABLE_CWXSI0062", new Object[] { jmxURLstr });
            if (tc.isEventEnabled()) {
                WXSCLILogger.event(tc, "unexpected", e);
            }
            con = null;
        }
        return new JMXResult(con, e);
    }

    public String getDomainName() {
        // The fallback "No_Domain_Found" is cached, so later calls do not ask the location service
        // again.
        if (this.domainName == null) {
            try {
                this.domainName = getLocationService().getDomainIdentifier();
            } catch (Exception e) {
                if (tc.isEventEnabled()) {
                    WXSCLILogger.event(tc, "Failed to get domain name from the location service", e);
                }
                this.domainName = "No_Domain_Found";
            }
        }
        return this.domainName;
    }

    public ClientSecurityConfiguration getClientSecurityConfiguration() {
        return csc;
    }

    public HashMap<String, Object> getJMXEnv() {
        return jmxEnv;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (tc.isDebugEnabled()) {
            WXSCLILogger.debug(tc, "close()");
        }
        // Calling close again does nothing. Both the cluster context and the JMX connector are
        // torn down even if the first teardown fails. Cached state is cleared and the connection
        // is marked closed before the first failure is rethrown. Checked exceptions are wrapped in
        // a RuntimeException.
        if (!isClosed()) {
            Exception firstEx = null;
            if (this.ccc != null) {
                try {
                    ObjectGridManagerFactory.getObjectGridManager().disconnect(this.ccc);
                } catch (Exception e) {
                    if (firstEx == null)
                        firstEx = e;
                    WXSCLILogger.debug(tc, "Unexpected exception disconnecting: ", new Object[] { e });
                }
                this.ccc = null;
            }
            if (this.jmxCon != null) {
                try {
                    this.jmxCon.close();
                } catch (Exception e) {
                    if (firstEx == null)
                        firstEx = e;
                    WXSCLILogger.debug(tc, "Unexpected exception closing JMXConnector: ", new Object[] { e });
                }
                this.jmxCon = null;
            }

            ls = null;
            clusterCfg = null;
            serverInfos = null;

            closed = true;

            if (firstEx != null) {
                if (firstEx instanceof RuntimeException) {
                    throw (RuntimeException) firstEx;
                } else {
                    throw new RuntimeException(firstEx.getMessage(), firstEx);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException once close has run. The getters call this first.
     */
    public void checkClosed() {
        if (closed) {
            throw new IllegalStateException("The WXSAdminCatalogConnection is closed.");
        }
    }

    /*
     * Holds the server name, JMX address and host name of a catalog server.
     */
    public static class ServerInfo {
        private final String serverName;
        private final String jmxServiceURL;
        private final String hostName;

        public ServerInfo(String serverName, String jmxServiceURL, String hostName) {
            this.serverName = serverName;
            this.jmxServiceURL = jmxServiceURL;
            this.hostName = hostName;
        }

        public String getServerName() {
            return serverName;
        }

        public String getJmxServiceURL() {
            return jmxServiceURL;
        }

        public String getHostName() {
            return hostName;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Null fields are left out, so the separator can remain. For example, a null host name
            // gives "ServerInfo [serverName=a, jmxServiceURL=u, ]".
            sb.append("ServerInfo [");

            if (this.serverName != null) {
                sb.append("serverName=").append(this.serverName).append(", ");
            }
            if (this.jmxServiceURL != null) {
                sb.append("jmxServiceURL=").append(this.jmxServiceURL).append(", ");
            }
            if (this.hostName != null) {
                sb.append("hostName=").append(this.hostName);
            }
            sb.append("]");

            return sb.toString();
        }

    } // end ServerInfo

    public int getCatWaitTime() {
        return catWaitTime;
    }

    /**
     * Resolves the host part of connectedCEP to its canonical name. Any failure, including no
     * bootstrap yet, yields null.
     */
    public String getConnectedCEPHostName() {
        String host = null;
        try {
            InetAddress iNetAddress = InetAddress.getByName(ObjectGridUtil.getHostPort(connectedCEP)[0]);
            host = iNetAddress.getCanonicalHostName();
        } catch (Exception e) {
            if (tc.isEventEnabled()) {
                WXSCLILogger.event(tc, "unexpected looking up long host name " + this.connectedCEP, e);
            }
        }
        return host;
    }

    /**
     * Accepts zero and any positive whole number of seconds. Null, non-numeric or negative input
     * gives a ParseException with an empty message.
     */
    public int parseTimeout(String timeout) throws ParseException {
        int n = 0;
        try {
            n = Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            throw new ParseException("");
        }
        if (n < 0) {
            throw new ParseException("");
        }
        return n;
    }
}
