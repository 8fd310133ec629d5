/*
 * Opens JMX connections to catalog servers and hands out typed MBean proxies over them.
 * getCatalogServerConnector keeps one shared connector in static state and reuses it until the
 * admin client security configuration or the catalog endpoint string reported by the router helper
 * changes, or until the caller forces a reconnect. getParticularCatalogServerConnector opens an
 * unshared connector to one endpoint. Both report each new connector to JMXConnectionsMonitor as
 * opened and register that monitor, with JMXNotificationFilter, for its later connection events.
 * setupSecurityCredentials builds the credential map for a connection and sets JVM-wide system
 * properties. The MBean getters query an ObjectName pattern and wrap the first match with
 * JMXProxy.
 */
package com.ibm.ws.xsa.connections;

import com.ibm.websphere.objectgrid.management.CatalogServiceManagementMBean;
import com.ibm.websphere.objectgrid.management.ManagementConcentratorMBean;
import com.ibm.websphere.objectgrid.management.PlacementMediationServiceMBean;
import com.ibm.websphere.objectgrid.management.PlacementServiceMBean;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.plugins.CannotGenerateCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.ws.xs.admin.util.WXSAdminCatalogConnection;
import com.ibm.ws.xs.stats.client.routing.RouterHelperFactory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;

import zero.core.logging.LogHelper;

public class MBeanHelper {

	private static final String CLASS_NAME = MBeanHelper.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Passed unchanged as the last argument to each WXSAdminCatalogConnection created here.
	 */
	public static final String CAT_WAIT_TIME_LONG = "30";
	/**
	 * The wildcard lets each pattern match any ObjectName in the domain carrying this type key;
	 * the MBean getters below use the first name the query returns.
	 */
	public static final String CATALOG_SERVICE_OBJECTNAME = 
			"com.ibm.websphere.objectgrid:*,type=CatalogService";
	public static final String PLACEMENT_MEDIATION_SERVICE_OBJECTNAME = 
			"com.ibm.websphere.objectgrid:*,type=PlacementMediationService";
	public static final String PLACEMENT_SERVICE_OBJECTNAME = 
			"com.ibm.websphere.objectgrid:*,type=PlacementService";
	public static final String MANAGEMENT_CONCENTRATOR_OBJECTNAME = 
			"com.ibm.websphere.objectgrid:*,type=ManagementConcentrator";

	/**
	 * These four fields are the cached state behind getCatalogServerConnector; they are static and
	 * shared by all callers.
	 */
	private static ClientSecurityConfiguration _csc = null;
	private static String _cep = null;
	private static JMXConnector _jmxConnector = null;
	private static WXSAdminCatalogConnection catConn = null;

	// ----------------------------------------------------------------
	/*
	 * Get a connection (JMXConnector) to the catalog server
	 */
	public static JMXConnector getCatalogServerConnector(String user, String password, boolean fEnforceGetNewCon) throws Exception {
		final String METHOD_NAME = "getCatalogServerConnector";

		// getNewConection gathers the reasons to reconnect; fEnforceGetNewCon forces a reconnect
		// unless the endpoint string turns out empty.
		boolean getNewConection = false;
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter: forceReconnect=" + fEnforceGetNewCon);

		// On a first call, or when equals reports a different config, the new config is cached and
		// a reconnect is marked.
		ClientSecurityConfiguration csc = RouterHelperFactory.getRouterHelper().getAdminClientConfig();
		if (_csc == null || !(_csc.equals(csc))) {
			_csc = csc;
			getNewConection = true;
		}

		String cep = RouterHelperFactory.getRouterHelper().getAllCatalogServersConnectionString();
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "cep=" + cep);
	    /*
	     * If connection string is empty then catalog servers were empty and should not attempt any more connects
	     */
		if ((_cep == null || _cep.equals("")) && cep.length() == 0){
			getNewConection = false;
			fEnforceGetNewCon = false;
		} else if (_cep == null || !(_cep.equals(cep))) {
			_cep = cep;
			getNewConection = true;
		}
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "getNewConnection=" + getNewConection);

		if (getNewConection || fEnforceGetNewCon) {
			try{
				// The old connector and catalog connection are closed before a new one is made; a
				// failure closing the connector is only logged, so the reconnect still goes ahead.
				if(_jmxConnector != null){
					_jmxConnector.close();
				}
			}
			catch(Exception e){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "Caught excpetion while trying to close old connection: ",e);
			}
			// Any failure from here clears _csc and rethrows, so the next call finds a config
			// mismatch and tries to connect again, unless the endpoint string is then empty.
			try {
			if(catConn != null){
				catConn.close();
			}
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Getting a new conection to " + _cep);
			HashMap map = setupSecurityCredentials(user, password, _csc);
			catConn = new WXSAdminCatalogConnection(_cep, _csc, map, CAT_WAIT_TIME_LONG);
			_jmxConnector = catConn.getJMXConnector();
			// The open is counted by feeding the monitor a synthetic OPENED notification with
			// sequence number 0, keyed by the same CLASS_NAME.METHOD_NAME string that the listener
			// below gets as its handback, so later closes decrement the same entry.
			JMXConnectionsMonitor.getInstance()
								.handleNotification(new JMXConnectionNotification(
								JMXConnectionNotification.OPENED,
								_jmxConnector, 
								_jmxConnector.getConnectionId(),
								0,
								"Successful connection",
								null), 
								CLASS_NAME+"."+METHOD_NAME);	
			
			// From here the monitor receives this connector's own events; the filter passes only
			// JMXConnectionNotification instances.
			_jmxConnector.addConnectionNotificationListener(
								JMXConnectionsMonitor.getInstance(),
								JMXNotificationFilter.getNotificationFilter(), 
								CLASS_NAME+"."+METHOD_NAME);
			} catch (Exception e) {
				_csc = null;
				throw e;
			}
		}
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit: return " + _jmxConnector);
		// Later calls may close this shared connector when they reconnect.
		return _jmxConnector;
	}
	
	public static JMXConnector getParticularCatalogServerConnector(String singleCep, String user, String password) throws Exception {
		final String METHOD_NAME = "getParticularCatalogServerConnector";
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter: singleCep=" + singleCep);
		JMXConnector singleCepJmxConnector = null;

		ClientSecurityConfiguration csc = null;
		// Reuses the security config cached by getCatalogServerConnector when present; otherwise
		// it reads the current one without caching it.
		if (_csc == null) {
			csc = RouterHelperFactory.getRouterHelper().getAdminClientConfig();
		}
		else{
			csc = _csc;
		}
		// Unlike the shared path, the connector and WXSAdminCatalogConnection made here are not
		// stored in any field; only the caller holds the connector.
		HashMap map = setupSecurityCredentials(user, password, csc);
		WXSAdminCatalogConnection cat = new WXSAdminCatalogConnection(singleCep, csc, map, CAT_WAIT_TIME_LONG);
		singleCepJmxConnector = cat.getJMXConnector();
		// Counted under its own source key, so opens and closes here are tallied apart from the
		// shared connector's.
		JMXConnectionsMonitor.getInstance()
								.handleNotification(new JMXConnectionNotification(
								JMXConnectionNotification.OPENED,
								singleCepJmxConnector, 
								singleCepJmxConnector.getConnectionId(),
								0,
								"Successful connection",
								null), 
								CLASS_NAME+"."+METHOD_NAME);	
		
		singleCepJmxConnector.addConnectionNotificationListener(
								JMXConnectionsMonitor.getInstance(),
								JMXNotificationFilter.getNotificationFilter(), 
								CLASS_NAME+"."+METHOD_NAME);


		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit: return " + singleCepJmxConnector);
		return singleCepJmxConnector;

	}

	
	public static JMXConnector getConnector(String host, Integer port, Integer rmiport) throws IOException, CannotGenerateCredentialException{
		ClientSecurityConfiguration csc =null;
		// Connects straight to one host through ConnectionUtils instead of the catalog connection,
		// defaulting to ports 1100 and 1099 when port or rmiport is null, with the credential
		// taken from the admin config's generator.
		csc = (ClientSecurityConfiguration) RouterHelperFactory.getRouterHelper().getAdminClientConfig();
		JMXConnector connector = ConnectionUtils.getJMXConnector(ConnectionUtils.getJMXServerAddress(host, port, rmiport), csc );
		return connector;
	}
	
	public static  CatalogServiceManagementMBean getCatalogServiceManagementMBean(JMXConnector connector) throws IOException, 
		MalformedObjectNameException {
		MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection(); 
		// With no matching MBean, next() throws NoSuchElementException.
		return (CatalogServiceManagementMBean)JMXProxy.getProxy(mBeanServerConnection, 
				(ObjectName) mBeanServerConnection.queryNames(
						new ObjectName(CATALOG_SERVICE_OBJECTNAME), null).iterator().next(),
						CatalogServiceManagementMBean.class);
	}
	
	public static PlacementMediationServiceMBean getPlacementMediationServiceMBean(JMXConnector connector) throws IOException,
	MalformedObjectNameException {
		MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();
		// As in getCatalogServiceManagementMBean, the first name matching the pattern is wrapped,
		// and with no match next() throws NoSuchElementException.
		return (PlacementMediationServiceMBean)JMXProxy.getProxy(mBeanServerConnection,
				(ObjectName) mBeanServerConnection.queryNames(
						new ObjectName(PLACEMENT_MEDIATION_SERVICE_OBJECTNAME), null).iterator().next(),
						PlacementMediationServiceMBean.class);
	}
	
	/**
	 * NullPointerException is unchecked, so declaring it puts no duty on callers.
	 */
	public static ManagementConcentratorMBean getManagementConcentratorMBean(JMXConnector connector) throws IOException, MalformedObjectNameException, NullPointerException {
		MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();
		return (ManagementConcentratorMBean)JMXProxy.getProxy(mBeanServerConnection,
		(ObjectName) mBeanServerConnection.queryNames(
		new ObjectName(MANAGEMENT_CONCENTRATOR_OBJECTNAME), null).iterator().next(),
		ManagementConcentratorMBean.class);
	}
	
	public static PlacementServiceMBean getPlacementServiceMBean(JMXConnector connector) throws IOException,
	MalformedObjectNameException {
		MBeanServerConnection mBeanServerConnection = connector.getMBeanServerConnection();
		return (PlacementServiceMBean)JMXProxy.getProxy(mBeanServerConnection,
				(ObjectName) mBeanServerConnection.queryNames(
						new ObjectName(PLACEMENT_SERVICE_OBJECTNAME), null).iterator().next(),
						PlacementServiceMBean.class);
	}
	
	private static String setProperty(final String key, final String value) {
		// Runs System.setProperty inside doPrivileged, so the write is checked against this
		// class's permissions rather than every caller's; it returns the property's previous
		// value.
		return (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.setProperty(key, value);
			}
		});
	}
	
	public static HashMap<String, Object> setupSecurityCredentials(String username, String password, ClientSecurityConfiguration clientSecurityConfig)
			throws CannotGenerateCredentialException
	{
		final String METHOD_NAME = "setupSecurityCredentials";
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter");
		HashMap map = new HashMap();
		// The credential goes in under the standard JMX environment key; with no config, no
		// generator or a null credential, the map comes back empty.
		if (clientSecurityConfig != null) {
			if (clientSecurityConfig.getCredentialGenerator() != null) {
				Credential credential = clientSecurityConfig.getCredentialGenerator().getCredential();
				if (credential != null) {
					map.put("jmx.remote.credentials", credential);
				}
			}
		}
		// Username and password become JVM-wide system properties, seen by everything in the
		// process, and both are set whenever either one is non-null.
		if ((username != null) || (password != null)) {
			setProperty("username", username);
			setProperty("password", password);
		}

		// Each SSL setting that is present is copied into its standard javax.net.ssl property; in
		// store paths each backslash is doubled, so a path with one backslash between folders gets
		// two.
		if ((clientSecurityConfig != null) && (clientSecurityConfig.getSSLConfiguration() != null)) {
			if (clientSecurityConfig.getSSLConfiguration().getKeyStore() != null) {
				setProperty("javax.net.ssl.keyStore", clientSecurityConfig.getSSLConfiguration()
						.getKeyStore().replace("\\", "\\\\"));
			}
			if (clientSecurityConfig.getSSLConfiguration().getKeyStorePassword() != null) {
				setProperty("javax.net.ssl.keyStorePassword", clientSecurityConfig.getSSLConfiguration()
						.getKeyStorePassword());
			}
			if (clientSecurityConfig.getSSLConfiguration().getKeyStoreType() != null) {
				setProperty("javax.net.ssl.keyStoreType", clientSecurityConfig.getSSLConfiguration()
						.getKeyStoreType());
			}
			if (clientSecurityConfig.getSSLConfiguration().getTrustStore() != null) {
				setProperty("javax.net.ssl.trustStore", clientSecurityConfig.getSSLConfiguration()
						.getTrustStore().replace("\\", "\\\\"));
			}
			if (clientSecurityConfig.getSSLConfiguration().getTrustStorePassword() != null) {
				setProperty("javax.net.ssl.trustStorePassword", clientSecurityConfig.getSSLConfiguration()
						.getTrustStorePassword());
			}
			if (clientSecurityConfig.getSSLConfiguration().getTrustStoreType() != null) {
				setProperty("javax.net.ssl.trustStoreType", clientSecurityConfig.getSSLConfiguration()
						.getTrustStoreType());
			}
			if (clientSecurityConfig.getSSLConfiguration().getTrustStoreType() != null) {
				setProperty("javax.net.ssl.trustStoreType", clientSecurityConfig.getSSLConfiguration()
						.getTrustStoreType());
			}
			if (clientSecurityConfig.getSSLConfiguration().getTrustStoreType() != null) {
				setProperty("javax.net.ssl.trustStoreType", clientSecurityConfig.getSSLConfiguration()
						.getTrustStoreType());
			}
		}

		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit: return " + map);
		// Both catalog connector methods pass this map as the third argument to
		// WXSAdminCatalogConnection.
		return map;
	}
	
	public static void logConnectionStats(){
		// The shared monitor logs the total open count and the count for each source key at FINE.
		JMXConnectionsMonitor.getInstance().logConnectionStats();
	}
}
