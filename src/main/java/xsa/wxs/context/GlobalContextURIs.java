/*
 * Builds the string keys under which appliance-scoped and storage-scoped data are read and written
 * in the global context, all as compile-time constants. Each key starts at a root (_self) of
 * "/appliance" or "/storage". A "/" steps down to a child entry and a "#" names a property on an
 * entry, so Appliance.SSLProps.keyStore resolves to "/appliance/security/sslProps#keyStore".
 * Nested classes extend their outer class, and most redeclare _self to move their keys under a
 * sub-path; those that do not build on the outer root. Some templates carry {0} and {1} slots that
 * the caller fills before use.
 */
package xsa.wxs.context;

import java.util.Arrays;
import java.util.List;

/**
 * In-memory control node data repository
 */
public class GlobalContextURIs extends zero.kernel.context.GlobalContextURIs {

	
	/**
	 * URIs for appliance scoped data store structure
	 *
	 */
	public static class Appliance  {


		/**
		 * Root entry point for XSA appliance scoped data, e.g.
		 * catalog domain name, etc
		 */
		public static final String _self = "/appliance";
		
		/**
		 * Resolves to "/appliance/security/secretKey"; Storage.secretKey has the same suffix under
		 * "/storage", so the two trees must not be mixed up.
		 */
		public static final String secretKey = _self + "/security/secretKey";
		
		/**
		 * Map of appliance IPs and XS processes online in that appliance
		 */
		public static final String appliances = _self + "/appliances";
		
		/**
		 * Relative path of the IP list property of text type
		 */
		public static final String IPS = "ips";
		
		/**
		 * IP list of a single appliance
		 */
		public static final String APPLIANCES_IPS = 
				appliances + "/{0}#" + IPS;
		
		/**
		 * Relative path of the xsProcesses property map
		 * under the appliances/{applianceIP} entry
		 */
		public static final String XS_PROCESSES = "xsProcesses";
		
		/**
		 * Type of the xsProcesses data 
		 */
		public static final String TYPE = "type";
		
		/**
		 * PID relative path under the
		 * /appliance/appliances/{ip}#xsProcesses/{nsName}
		 * entry
		 */
		public static final String PID = "pid";
		
		/**
		 * resMem relative path under the
		 * /appliance/appliances/{ip}#xsProcesses/{nsName}
		 * entry
		 */
		public static final String RES_MEMORY = "resMem";
		
		/**
		 * CPU Utilization relative path under the
		 * /appliance/appliances/{ip}#xsProcesses/{nsName}
		 * entry
		 */
		public static final String CPU = "cpu";
		
		/**
		 * HTTP Port relative path under the
		 * /appliance/appliances/{ip}#xsProcesses/{nsName}
		 * entry
		 */
		public static final String HTTP_PORT = "httpPort";
		
		/**
		 * Xs Name relative path under the
		 * /appliance/appliances/{ip}#xsProcesses/{nsName}
		 * entry
		 */
		public static final String XS_NAME = "xsName";
		
		/**
		 * XS process IDs mapped from friendly namespace name
		 * and per appliance grouping
		 */
		public static final String APPLIANCES_PROCESSES =
				appliances + "/{0}#" + XS_PROCESSES;
				
		
		/**
		 * Each of these is one level below the root, e.g. zones is "/appliance/zones"; zoneMapping
		 * ends in the plural "/zoneMappings" although its field name is singular.
		 */
		public static final String grids = _self + "/grids";
		public static final String catalogServers = _self + "/catalogServers";
		public static final String pendingCatalogServers = _self + "/pendingCatalogServers";
		public static final String datacaches = _self + "/datacaches";
		/**
		 * A sibling of datacaches rather than a child of it: "/appliance/datacaches2Grids".
		 */
		public static final String datacaches2Grids = _self + "/datacaches2Grids";
		public static final String zones = _self + "/zones";
		public static final String zoneMapping = _self + "/zoneMappings";
		public static final String effectLocalZoneChange = _self + "/effectLocalZoneChange";
		

		/**
		 * Active entry and its lock/unlock entries
		 */
		public static final String active = _self + "/active";
		/**
		 * Both lock and unlock are "#" properties of the root entry itself, giving
		 * "/appliance#lock" and "/appliance#unlock", not properties of "/appliance/active".
		 */
		public static final String lock = _self + "#lock";
		public static final String unlock = _self + "#unlock";
		
		public static final String gridAliases = _self + "/gridAliases";
		
		
		/**
		 * Catalog Domain Name
		 */
		public static final String catalogDomainName = 
				_self + "/catalog/domainName";
		
		
		/**
		 * Two sibling entries under "/appliance/logging": levels and dataCacheLevels.
		 */
		public static final String loggingLevels = _self + "/logging/levels";
		
		public static final String loggingDataCachesLevels = _self + "/logging/dataCacheLevels";

		
		public static final String catalogServerProperties = _self + "/catalogServerProperties";
		
		/**
		 * The appliance copy of this flag sits directly under the root as
		 * "/appliance/enableRESTCSRFProtection", while Storage.restCSRF_KEY puts it under
		 * "/storage/rainmaker/security".
		 */
		public static final String restCSRFProtection = _self + "/enableRESTCSRFProtection";
		
        /**
         * Keys for SSL settings held as properties of the single entry
         * "/appliance/security/sslProps". Extending Appliance makes the outer constants reachable
         * through this class, but its own _self hides Appliance._self, so every key below builds
         * on the sslProps path.
         */
        public static class SSLProps extends Appliance {

            /**
             * Must stay above the keys that use it, because a simple-name forward reference to a
             * static field in an initializer does not compile.
             */
            public static final String _self = Appliance._self + "/security/sslProps";

            /**
             * Fixed-size list from Arrays.asList, so add or remove throws
             * UnsupportedOperationException. It holds 20 names. Unlike keys, it includes
             * heartBeatFrequencyLevel, which has no path constant here, and it leaves out
             * aliasesOptions, the two time stamps, the two checksums and sslPropsInitialized.
             */
            public static final List<String> sslContextKeys = Arrays
                    .asList(new String[] { "transportType", "clientAuthentication", "keyStoreType", "keyStore",
                            "keyStorePassword", "trustStoreType", "trustStore", "trustStorePassword", "alias",
                            "protocol", "contextProvider", "heartBeatFrequencyLevel", "authenticationSecret",
                            "secureTokenManagerType", "credentialAuthentication", "transport", "fips", "enableXM",
                    		"sp800", "sp800Options" });
            
            /**
             * The 25 names here match, one for one, the "#" suffixes of the constants below.
             * Appending a name to _self after "#" reproduces its path, e.g. "alias" gives
             * "/appliance/security/sslProps#alias".
             */
            public static final List<String> keys = Arrays.asList(
            		new String[] { "transportType", "clientAuthentication", "keyStoreType", "keyStore",
                            "keyStorePassword", "trustStoreType", "trustStore", "trustStorePassword",
                            "alias", "protocol", "contextProvider", "aliasesOptions", "keyStoreTimeStamp",
                            "trustStoreTimeStamp", "keyStoreCheckSum", "trustStoreCheckSum",
                            "sslPropsInitialized", "authenticationSecret", "secureTokenManagerType",
                            "credentialAuthentication", "transport", "fips", "enableXM",
                    		"sp800", "sp800Options" });

            /**
             * Each constant is the sslProps entry plus "#" and one name from keys.
             */
            public static final String transportType = _self + "#transportType";
            
            public static final String clientAuthentication = _self + "#clientAuthentication";
            
            public static final String keyStoreType = _self + "#keyStoreType";
            
            public static final String keyStore = _self + "#keyStore";
            
            public static final String keyStorePassword = _self + "#keyStorePassword";
            
            public static final String trustStoreType = _self + "#trustStoreType";
            
            public static final String trustStore = _self + "#trustStore";
            
            public static final String trustStorePassword = _self + "#trustStorePassword";
            
            public static final String alias = _self + "#alias";
            
            public static final String protocol = _self + "#protocol";
            
            public static final String contextProvider = _self + "#contextProvider";
            
            public static final String aliasesOptions = _self + "#aliasesOptions";
            
            /**
             * The time stamp and checksum properties of the key and trust stores appear in keys
             * but not in sslContextKeys.
             */
            public static final String keyStoreTimeStamp = _self + "#keyStoreTimeStamp";
            
            public static final String trustStoreTimeStamp = _self + "#trustStoreTimeStamp";
            
            public static final String keyStoreCheckSum = _self + "#keyStoreCheckSum";
            
            public static final String trustStoreCheckSum = _self + "#trustStoreCheckSum";
            
            public static final String sslPropsInitialized = _self + "#sslPropsInitialized";
            
            public static final String authenticationSecret = _self + "#authenticationSecret";
            
            public static final String secureTokenManagerType = _self + "#secureTokenManagerType";
            
            public static final String credentialAuthentication = _self + "#credentialAuthentication";
            
            public static final String transport = _self + "#transport";
            
            public static final String enableXM = _self + "#enableXM";
            
            // all other keys are from Appliance.SSLProps.sslContextKeys
            public static final String fips = _self + "#fips";
            public static final String sp800 = _self + "#sp800";
            public static final String sp800Options = _self + "#sp800Options";

        }
		
        /**
         * Its redeclared _self hides the outer root, so latestManualDate is
         * "/appliance/importexport#latestManualDate".
         */
        public static class IEProps extends Appliance {

        	public static final String _self = Appliance._self + "/importexport";
        	
            public static final String latestManualDate = _self + "#latestManualDate";
            public static final String configFilenames = _self + "#configFilenames";
            
            public static final String uploadFilepath = _self + "#uploadFilepath";

        }
        
        /**
         * Scheduled-export settings are the five properties of the single entry
         * "/appliance/scheduledexport"; repeatsEvery, for example, becomes
         * "/appliance/scheduledexport#repeatsEvery".
         */
        public static class SchedProps extends Appliance {

        	public static final String _self = Appliance._self + "/scheduledexport";
        	
            public static final String latestSchedDate = _self + "#latestSchedDate";
            public static final String scheduleExport = _self + "#scheduleExport";
            public static final String startDate = _self + "#startDate";
            public static final String startTime = _self + "#startTime";
            public static final String repeatsEvery = _self + "#repeatsEvery";
        }
        
        public static class Tenants extends Appliance {

            public static final String _self = Appliance._self + "/tenants";
            
            /**
             * A two-slot template: with {0} and {1} filled by the caller, the path is
             * "/appliance/tenants/<first>/<second>/deploymentXML"; OBJECTGRID_XML has the same
             * shape.
             */
            public static final String DEPLOYMENT_XML = _self + "/{0}/{1}/deploymentXML";
            
            public static final String OBJECTGRID_XML = _self + "/{0}/{1}/objectGridXML";
            
        }
        

        /**
         * This class does not redeclare _self, so its key builds on the inherited Appliance._self:
         * enableManagementConcentrator is "/appliance/enableManagementConcentrator", directly
         * under the root.
         */
        public static class MessageCenterSettings extends Appliance {

            
            public static final String enableManagementConcentrator = _self + "/enableManagementConcentrator";

        }    	
        
	}


	/**
	 * Mirrors much of Appliance under the "/storage" root, but the paths are not a plain prefix
	 * swap: several entries add a "/wxs" segment, and the CSRF flag sits deeper.
	 */
	public static class Storage {

		
        /**
         * Root entry point for XSA appliance scoped data, e.g.
         * catalog domain name, etc
         */
        public static final String _self = "/storage";
        
        /**
         * Whether multi-node mode is in effect.
         */
        public static final String multiNode = _self + "/wxs/multiNode";
        
        public static final String secretKey = _self + "/security/secretKey";
        
        public static final String runTimeManagement = _self + "/runtimeManagement";

        /**
         * The catalog server lists sit under "/storage/wxs", e.g. "/storage/wxs/catalogServers",
         * while the appliance tree keeps them at "/appliance/catalogServers".
         */
        public static final String catalogServers = _self + "/wxs/catalogServers";
        public static final String fallBackCatalogServers = _self + "/wxs/fallBackCatalogServers";
		public static final String pendingCatalogServers = _self + "/wxs/pendingCatalogServers";
		/**
		 * Resolves to "/storage/wxs/activatePending", a sibling of pendingCatalogServers.
		 */
		public static final String activatePendingCSs = _self + "/wxs/activatePending";
        public static final String collectiveSecretKey = _self + "/security/collectiveSecretKey";
		/**
		 * zoneMapping and fallBackZoneMapping are plural-named entries directly under "/storage",
		 * with no "/wxs" segment.
		 */
		public static final String zoneMapping = _self + "/zoneMappings";

		/**
		 * Same flag name as Appliance.restCSRFProtection, but the path is
		 * "/storage/rainmaker/security/enableRESTCSRFProtection".
		 */
		public static final String restCSRF_KEY =  _self + "/rainmaker/security/enableRESTCSRFProtection";
		public static final String effectLocalZoneChange = _self + "/effectLocalZoneChange";
		public static final String fallBackZoneMapping = _self + "/fallBackZoneMappings";
		
		
		/**
		 * Catalog Domain Name
		 */
		public static final String catalogDomainName = 
				_self + "/catalog/domainName";
		
		
		public static final String foreignDomainLinks = _self + "/foreignDomainLinks";

		public static final String gridAliases = _self + "/gridAliases";

        
        
        /**
         * Same 25 property suffixes as Appliance.SSLProps, under "/storage/security/sslProps".
         * This class extends Storage, not Appliance, so it has no sslContextKeys or keys list of
         * its own; the lists in Appliance.SSLProps name the same suffixes.
         */
        public static class SSLProps extends Storage {

            public static final String _self = Storage._self + "/security/sslProps";

            public static final String transportType = _self + "#transportType";
            
            public static final String clientAuthentication = _self + "#clientAuthentication";
            
            public static final String keyStoreType = _self + "#keyStoreType";
            
            public static final String keyStore = _self + "#keyStore";
            
            public static final String keyStorePassword = _self + "#keyStorePassword";
            
            public static final String trustStoreType = _self + "#trustStoreType";
            
            public static final String trustStore = _self + "#trustStore";
            
            public static final String trustStorePassword = _self + "#trustStorePassword";
            
            public static final String alias = _self + "#alias";
            
            public static final String protocol = _self + "#protocol";
            
            public static final String contextProvider = _self + "#contextProvider";
            
            public static final String aliasesOptions = _self + "#aliasesOptions";
            
            public static final String keyStoreTimeStamp = _self + "#keyStoreTimeStamp";
            
            public static final String trustStoreTimeStamp = _self + "#trustStoreTimeStamp";
            
            public static final String keyStoreCheckSum = _self + "#keyStoreCheckSum";
            
            public static final String trustStoreCheckSum = _self + "#trustStoreCheckSum";
            
            public static final String sslPropsInitialized = _self + "#sslPropsInitialized";
            
            public static final String authenticationSecret = _self + "#authenticationSecret";
            
            public static final String secureTokenManagerType = _self + "#secureTokenManagerType";
            
            public static final String credentialAuthentication = _self + "#credentialAuthentication";
            
            public static final String transport = _self + "#transport";
            
            public static final String enableXM = _self + "#enableXM";

            // all other keys are from Appliance.SSLProps.sslContextKeys
            public static final String fips = _self + "#fips";
            public static final String sp800 = _self + "#sp800";
            public static final String sp800Options = _self + "#sp800Options";
                       
        }
		
        /**
         * Its own _self gives "/storage/importexport", so uploadFilepath is
         * "/storage/importexport#uploadFilepath".
         */
        public static class IEProps extends Storage {

        	public static final String _self = Storage._self + "/importexport";
        	
            public static final String latestManualDate = _self + "#latestManualDate";
            public static final String configFilenames = _self + "#configFilenames";
            
            public static final String uploadFilepath = _self + "#uploadFilepath";

        }
        
        /**
         * Same five property names as Appliance.SchedProps, on the entry
         * "/storage/scheduledexport".
         */
        public static class SchedProps extends Storage {

        	public static final String _self = Storage._self + "/scheduledexport";
        	
            public static final String latestSchedDate = _self + "#latestSchedDate";
            public static final String scheduleExport = _self + "#scheduleExport";
            public static final String startDate = _self + "#startDate";
            public static final String startTime = _self + "#startTime";
            public static final String repeatsEvery = _self + "#repeatsEvery";
        }
		
        /**
         * This class does not redeclare _self, so ethInterfaces resolves against Storage._self to
         * "/storage/ethInterfaces".
         */
        public static class EthIntProps extends Storage {
            
        	public static final String ethInterfaces = _self + "/ethInterfaces";
        }
        
        
        /**
         * Like EthIntProps, it inherits Storage._self, giving
         * "/storage/enableManagementConcentrator".
         */
        public static class MessageCenterSettings extends Storage {

            
            public static final String enableManagementConcentrator = _self + "/enableManagementConcentrator";

        }    	
	}
	
	
}
