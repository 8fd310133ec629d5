/*
 * Locates, reads and rewrites the properties files used to start catalog and container servers.
 * Each file has a default copy under a dependency config root and an editable copy under the
 * shared disk root, both resolved from the global context once at class load. The path getters
 * prefer the editable copy when it exists. The read methods return an empty or partial Properties
 * when a file cannot be read. The update methods merge a map into the current contents, encode
 * password-like values and write the editable copy, and the catalog update first backs up the file
 * it replaces.
 */
package xsa.wxs.context;

import com.ibm.ws.objectgrid.security.util.PasswordUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ServerPropsUtils {

	/**
	 * Used both as the logger name and as the source class name passed to LogHelper.
	 */
	private static final String CLASS_NAME = ServerPropsUtils.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	
	/**
	 * Logger.getLogger returns one instance per name, so this and logger refer to the same logger.
	 */
	static Logger log = Logger.getLogger(ServerPropsUtils.CLASS_NAME);

	

	/**
	 * Every path below is built once, during class initialization, by appending a fixed file
	 * suffix to the value at a config key; a later change to that key is not seen.
	 */
	public static final String defaultContainerPropsPath =
			GlobalContext.zget(
					"/config/dependencies/ibm:xsa.common") +
					"/config/xsStart.properties";

	/**
	 * The editable container file; updateContainerProps is the only method here that writes it.
	 */
	private static final String modifiedContainerPropsPath =
			GlobalContext.zget(
					"/config/rainmaker/disk/shared") +
					"/config/xsStart.properties";	
	
	
	public static final String defaultCatalogPropsPath =
			GlobalContext.zget(
					"/config/dependencies/ibm:xsa.common") +
					"/config/catalogStart.properties";
	
	public static final String modifiedCatalogPropsPath = 
			GlobalContext.zget(
					"/config/rainmaker/disk/shared") + 
					"/config/catalogStart.properties";
	
	/**
	 * Written by updateCatalogProps before each overwrite of the editable catalog file. Each
	 * backup replaces the last one, so only one previous version is kept.
	 */
	public static final String backupCatalogPropsPath = 
			GlobalContext.zget(
					"/config/rainmaker/disk/shared") + 
					"/config/catalogStart.properties.bak";
	
	public static final String fipsConfigPath = 
			GlobalContext.zget(
					"/config/rainmaker/disk/shared") + 
					"/config/fips.config";	
	
	
	/**
	 * Get the path of the container props file.  The modified
	 * one is preferred when it exists.
	 * @return
	 */
	public static String getContainerPropsPath() {
		
		// A plain existence check: an empty editable file is still preferred over the default.
		if (new File(modifiedContainerPropsPath).exists()) {
			
			return modifiedContainerPropsPath;
		}
		
		return defaultContainerPropsPath;
	}
	
	/**
	 * Get the preferred file path of the catalog property file.  If 
	 * the modified one does not exist, the original one is used.
	 * 
	 * @return
	 */
	public static String getCatalogPropsPath() {
		
		

		if (new File(modifiedCatalogPropsPath).exists()) {
			
			return modifiedCatalogPropsPath;
		}
		
		return defaultCatalogPropsPath;			
	}
	
	
	/**
	 * Get the path of the latest backedup
	 * catalog properties file.
	 * @return
	 */
	public static String getBackupCatalogPropsPath() {
		
		// When no backup exists yet, this falls back to the default file, not the editable one, so
		// getBackupCatalogProps then reads the shipped defaults.
		if (new File(backupCatalogPropsPath).exists()) {
			
			return backupCatalogPropsPath;
		}
		
		return defaultCatalogPropsPath;			
		
	}
	
	
	
	public static Properties getOrigCatalogProps() {
		
		// Always reads the default file and ignores any editable copy, unlike getCatalogProps.
		String propsPath = defaultCatalogPropsPath;
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, "getOrigCatalogProps", "propsPath->{0}",
				new Object[] { propsPath });
		
		
		Properties properties = new Properties();

		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(new File(propsPath));
			
			// On an IOException the method logs it and returns what was loaded so far; for a
			// missing file that is an empty Properties.
			properties.load(fis);
			fis.close();

			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "getOrigCatalogProps",
					"failed to update catalog properties", e);					

		}
		
		return properties;
	}
	
	public static Properties getOrigContainerProps() {
		
		String propsPath = defaultContainerPropsPath;
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, "getOrigContainerProps", "propsPath->{0}",
				new Object[] { propsPath });
		
		
		Properties properties = new Properties();

		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(new File(propsPath));
			
			properties.load(fis);
			fis.close();

			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "getOrigContainerProps",
					"failed to update catalog properties", e);					

		}
		
		return properties;
	}
	
	
	/**
	 * Get the catalog server properties.
	 * @return
	 */
	public synchronized static Properties getCatalogProps() {
		
		// Reads whichever file getCatalogPropsPath picks at call time, so after the first
		// updateCatalogProps it returns the editable copy.
		String propsPath = getCatalogPropsPath();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, "getCatalogProps", "propsPath->{0}",
				new Object[] { propsPath });
		
		
		Properties properties = new Properties();

		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(new File(propsPath));
			
			properties.load(fis);
			fis.close();

			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "getCatalogProps",
					"failed to update catalog properties", e);					

		}
		
		return properties;
	}
	
	
	/**
	 * Get the latest catalog backup properties.
	 * @return
	 */
	public synchronized static Properties getBackupCatalogProps() {
		
		String propsPath = getBackupCatalogPropsPath();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, "getBackupCatalogProps", "propsPath->{0}",
				new Object[] { propsPath });
		
		
		Properties properties = new Properties();

		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(new File(propsPath));
			
			properties.load(fis);
			fis.close();

			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "getBackupCatalogProps",
					"failed to update catalog properties", e);					

		}
		
		return properties;
	}
		
	
	

	/**
	 * Get the container properties
	 * @return
	 */
	public synchronized static Properties getContainerProps() {
		
		
		// Reads the editable container file if present, else the default one.
		String propsPath = getContainerPropsPath();
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, "getContainerProps", "propsPath->{0}",
				new Object[] { propsPath });
		
		
		Properties properties = new Properties();

		FileInputStream fis = null;

		try {
			
			fis = new FileInputStream(new File(propsPath));
			
			properties.load(fis);
			fis.close();

			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "getContainerProps",
					"failed to update catalog properties", e);					

		}
		
		return properties;
	}	
	

	/**
	 * Update the in-memory catalog server properties and
	 * save the file to disk.
	 * @param newProps
	 * @return
	 */
	public synchronized static boolean updateCatalogProps(Map<String, String> newProps) {
		// Merge mode: keys already in the file but absent from newProps are kept.
		return updateCatalogProps(newProps, false);
	}
	
	public synchronized static boolean updateCatalogProps(Map<String, String> newProps, boolean replace) {

		
		FileOutputStream fos = null;
		
		try {
			
			File modCatalogPropsFile = new File(modifiedCatalogPropsPath);
			
			// Read before the backup is taken, so currentProps is the file as it stood before this
			// update.
			Properties currentProps = getCatalogProps();
			
			
			// Backup and old-store cleanup run only when an editable file already exists. On the
			// first update the default file is the base and nothing is backed up.
			if (modCatalogPropsFile.exists()) {
				
				Properties backupProps = getBackupCatalogProps();
				
				String oldKeyStore = (String) backupProps.get("keyStore");
				String curKeyStore = currentProps.getProperty("keyStore");
				
				String oldTrustStore = (String) backupProps.get("trustStore");
				String curTrustStore = currentProps.getProperty("trustStore");		
				
				LogHelper.log(log, Level.INFO, CLASS_NAME, "updateCatalogProps",
						"oldKeyStore[{0}], curKeyStore[{1}], oldTrustStore[{2}], curTrustStore[{3}]",
						new Object[] { oldKeyStore, curKeyStore, oldTrustStore, curTrustStore });

				// Old files are deleted only when all four values are non-null, both the key store
				// and the trust store changed, and neither old path ends with "xsakeystore.jks" or
				// "xsatruststore.jks". If only one store changed, nothing is deleted.
				if (curKeyStore != null && oldKeyStore != null && !curKeyStore.equals(oldKeyStore)) {
					
					if (!oldKeyStore.endsWith("xsakeystore.jks")) {
						if (curTrustStore != null && oldTrustStore != null && !curTrustStore.equals(oldTrustStore)) {
							if (!oldTrustStore.endsWith("xsatruststore.jks")) {
								// its now ok that we delete this old file
								new File(oldKeyStore).delete();
								new File(oldTrustStore).delete();
							}
						}
					}						
				}
		
				// Copies the editable file byte for byte over the previous backup before the file
				// is rewritten below.
				FileInputStream fis = new FileInputStream(modifiedCatalogPropsPath);
				
				fos = new FileOutputStream(backupCatalogPropsPath);
				
				// Make a backup of the current one
				FileChannel src = fis.getChannel();
			    FileChannel dest = fos.getChannel();
			    src.transferTo(0, src.size(), dest);
			    
				fis.close();
				fos.close();
				
				
				
			} else {
				
				// First update: the shared config directory is created so that the
				// FileOutputStream below can create the editable file.
				File parent = modCatalogPropsFile.getParentFile();
				
				if (!parent.exists()) {
					
					parent.mkdirs();
				}
			
				
			}
			
			

			
			// In merge mode, fips and sp800 are skipped, and the three password-like keys are
			// encoded with PasswordUtil.encode; if encoding throws, the raw value is stored.
			if (!replace) {
			
				for(String key : newProps.keySet()) {
					
					
					if (key.equals("keyStorePassword") || 
							key.equals("trustStorePassword") ||
							key.equals("authenticationSecret")) {
						
						try {
							currentProps.setProperty(key, PasswordUtil.encode(newProps.get(key)));
						} catch (Exception e) {
							currentProps.setProperty(key, newProps.get(key));
						}
						
					} else if (key.equals("fips") || key.equals("sp800")) {
						
						// fips and sp800 are not written to the file
						continue;
						
					} else {
						
						currentProps.setProperty(key, newProps.get(key));
						
					}
				}				
				
			} else {
				
				// Replace mode drops every existing key and copies newProps as given, with no
				// encoding and no skipping of fips or sp800.
				currentProps.clear();
				
				currentProps.putAll(newProps);
				
			}
			
			// Opening the stream truncates the editable file; writeProps then writes the new set
			// and closes the stream.
			fos = new FileOutputStream(modCatalogPropsFile);
			
			writeProps(fos, currentProps);
			
			return true;
			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "updateCatalogPropsPath",
					"failed to update catalog properties", e);	
			
		}
		
		
		// Reached only after an IOException was logged.
		return false;
	}

	/**
	 * Writes a timestamp comment, then one name=value line per key in ISO-8859-1, in the table's
	 * iteration order. Names and values are printed as held, without the escaping Properties.store
	 * applies.
	 */
	private static void writeProps(OutputStream os, Properties properties) throws IOException {
        OutputStreamWriter tempWriter = new OutputStreamWriter(os, "ISO8859_1");
        PrintWriter propertiesWriter = new PrintWriter(tempWriter);
        propertiesWriter.println("# Generated by ServerPropsUtils.writeProps() at " + new Date().toString()); //$NON-NLS-1$
        Enumeration<?> names = properties.keys();

        while (names.hasMoreElements()) {
        	
            String name = (String) names.nextElement();
            String value = properties.getProperty(name);
            propertiesWriter.print(name);
            propertiesWriter.print("="); //$NON-NLS-1$
            propertiesWriter.println(value);
            
        }
        propertiesWriter.flush();
        // Closing the PrintWriter also closes os, so the caller cannot write to it afterwards.
        propertiesWriter.close();
        
    }
	
	/**
	 * Update the in-memory container server properties and
	 * save the file to disk.
	 * @param newProps
	 * @return
	 */
	public synchronized static boolean updateContainerProps(Map<String, String> newProps) {


		Properties currentProps = getContainerProps();
		
		FileOutputStream fos = null;
		
		try {

			
			// Uses the same rules as the catalog merge mode: encode the password-like keys, skip
			// fips and sp800, copy everything else.
			for(String key : newProps.keySet()) {
				
				
				if (key.equals("keyStorePassword") || 
						key.equals("trustStorePassword") ||
						key.equals("authenticationSecret")) {
					
					try {
						currentProps.setProperty(key, PasswordUtil.encode(newProps.get(key)));
					} catch (Exception e) {
						currentProps.setProperty(key, newProps.get(key));
					}
					
				} else if (key.equals("fips") || key.equals("sp800")) {
					
					// fips and sp800 are not written to the file
					continue;
					
				} else {
					
					currentProps.setProperty(key, newProps.get(key));
					
				}
			}
			
			// No backup is taken here, unlike the catalog update.
			File modContainerPropsFile = new File(modifiedContainerPropsPath);
			// mkdirs does nothing when the directory already exists, so no existence check is
			// needed first.
			modContainerPropsFile.getParentFile().mkdirs();
			fos = new FileOutputStream(modContainerPropsFile);
			
			// Unlike the catalog path, this uses Properties.store, which escapes special
			// characters and writes its own date comment.
			currentProps.store(fos, null);
			
			return true;
			
		} catch (IOException e) {
			
			LogHelper.log(logger, Level.INFO, CLASS_NAME, "updateContainerPropsPath",
					"failed to update Container properties", e);	
			
		}
		
		
		return false;
		
	}
}
