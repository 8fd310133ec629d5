package com.ibm.ws.xsa.connections;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.plugins.CannotGenerateCredentialException;
import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredentialGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Static helpers that open JMX connectors against a JMX service URL, passing a credential in the
 * connector environment when one can be produced.
 */
public class ConnectionUtils {
	
	private static final String CLASS_NAME = ConnectionUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Get a JMXConnector based on the JMX service url and user credentials
	 * @param url
	 * @param username
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public static JMXConnector getJMXConnector(String url, String username, String password) throws IOException{
		// The connector is created unconnected, so the credential can still be supplied through
		// the environment map at connect time.
		JMXConnector connector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(url), null);
		Map environment = new HashMap();
		// With a null generator class and properties, the wrapper always uses a
		// UserPasswordCredentialGenerator built from username and password.
		CredentialWrapper wrapper = new CredentialWrapper(username, password, null, null);
		// If credential generation failed, the wrapper has only logged it, and the connect goes
		// ahead with no credentials.
		if (wrapper.credential != null) {
			environment.put("jmx.remote.credentials", wrapper.credential);
		}
		
		connector.connect(environment);
		return connector;
	}
	
	/**
	 * A simplified method to get a JMXConnector based on the JMX service url and the client security configuration.
	 * @param url
	 * @param securityConfig
	 * @return
	 * @throws IOException
	 * @throws CannotGenerateCredentialException
	 */
	public static JMXConnector getJMXConnector(String url, ClientSecurityConfiguration securityConfig) throws IOException, CannotGenerateCredentialException{
		JMXConnector connector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(url), null);
		Map environment = new HashMap();
		// securityConfig and its credential generator must be non-null, and a failure to generate
		// the credential is thrown to the caller.
		Credential credential = securityConfig.getCredentialGenerator().getCredential();
		if (credential != null) {
			environment.put("jmx.remote.credentials", credential);
		}
		
		connector.connect(environment);
		return connector;
	}
	
	/**
	 * Utility method to get the JMX url based on host, jmx port, and rmi port.
	 * @param host
	 * @param jmxPort If jmx port is null it will default to 1100
	 * @param rmiPort If rmi port is null it will default to 1099
	 * @return
	 */
	public static String getJMXServerAddress(String host, Integer jmxPort, Integer rmiPort){
		if(jmxPort == null){
			jmxPort = 1100;
		}
		
		if(rmiPort == null){
			rmiPort = 1099;
		}
		
		return "service:jmx:rmi://"+host+":"+jmxPort+"/jndi/rmi://"+host+":"+rmiPort+"/objectgrid/MBeanServer";
	}
	
	/**
	 * Builds its Credential in the constructor. Failures are logged and leave credential null
	 * instead of throwing.
	 */
	private static class CredentialWrapper {
		private String username;
		private String password;
		private String credentialGeneratorClass;
		private String credentialGeneratorProperties;
		private CredentialGenerator credentialGenerator = null;
		private Credential credential = null;

		public CredentialWrapper(String username, String password,
				String credentialGeneratorClass,
				String credentialGeneratorProperties) {
			this.username = username;
			this.password = password;
			this.credentialGeneratorClass = credentialGeneratorClass;
			this.credentialGeneratorProperties = credentialGeneratorProperties;
			setCredential();
		}
		
		private void setCredential() {
			setCredentialGenerator();
			if (this.credentialGenerator != null) {
				try {
					this.credential = this.credentialGenerator.getCredential();
				} catch (CannotGenerateCredentialException e) {
					logger.log(Level.WARNING , "failed @90", e);
				}
			}
		}

		private void setCredentialGenerator() {
			Object credentialGenerator = null;
			// The reflective path is taken only when both the class name and the properties are
			// set. Otherwise username and password are used.
			if (this.credentialGeneratorClass != null && this.credentialGeneratorProperties != null) {
				try {
					// The class needs a public no-arg constructor. An object that is not a
					// CredentialGenerator leaves the generator null, so no credential is produced.
					Object gen = Class.forName(this.credentialGeneratorClass)
							.getConstructor((Class[]) null)
							.newInstance((Object[]) null);
					if ((gen instanceof CredentialGenerator)) {
						credentialGenerator = (CredentialGenerator) gen;
						((CredentialGenerator)credentialGenerator)
								.setProperties(this.credentialGeneratorProperties);
					}
				} catch (Exception e) {
					logger.log(Level.WARNING , "failed @108", e);
				}
			} else {
				credentialGenerator = new UserPasswordCredentialGenerator(this.username,
								this.password);
			}
			this.credentialGenerator = ((CredentialGenerator) credentialGenerator);
		}
	}
}
