/*
 * Holds string constants for admin and collective tasks, grouped in nested classes so they are
 * referenced as TaskConstants.error.rollback, TaskConstants.zones.info.createZone and so on. info,
 * warning and error hold dotted message keys sorted by severity, zones holds the keys for zone
 * tasks, and CollectiveSettingsConstants holds the names of collective settings. The classes hold
 * no methods or state beyond these fields.
 */
package com.ibm.ws.xsa.common.tasks;

public class TaskConstants {

    /**
     * Informational message keys, each under the tasks.admin.info prefix.
     */
    public static class info {

        public static final String recycleAppliance = "tasks.admin.info.recycleAppliance";
        public static final String stopServers = "tasks.admin.info.stopServers";
        public static final String pendingCSs = "tasks.admin.info.pendingCSs";
        public static final String serverStartWithNewCs = "tasks.admin.info.serverStartWithNewCs";
        public static final String allServersStopRestart = "tasks.admin.info.allServersStopRestart";
        public static final String notifyServerOfNewCSs = "tasks.admin.info.notifyServerOfNewCSs";
    }

    public static class warning {

        public static final String hostNameNotFound = "tasks.assimilation.error.hostname.notfound";
    }

    /**
     * Error message keys; every value here starts with tasks.admin.error.
     */
    public static class error {

        public static final String initFailed1 = "tasks.admin.error.initFails";
        public static final String keysDoNotMatch = "tasks.admin.error.keysDoNoMatch";
        public static final String csInfoNotValid = "tasks.admin.error.csInfoNotValid";
        public static final String alreadyInCollective = "tasks.admin.error.alreadyInCollective";
        public static final String alreadyStandalone = "tasks.admin.error.alreadyStandalone";
        public static final String rollback = "tasks.admin.error.rollback";
        public static final String errorStoppingServer = "tasks.admin.error.errorStoppingServer";
        public static final String notAuthorized = "tasks.admin.error.notAuthorized";
        public static final String oldVersionCatalogDomain = "tasks.admin.error.oldVersionCatalogDomain";
        public static final String differentVersionAssimilation = "tasks.admin.error.differentVersionAssimilation";
        public static final String notInCollective = "tasks.admin.error.notInCollective";
    }

    /**
     * Zone task keys sit one level deeper, as zones.info, and use the collective.zone.tasks.info
     * prefix; this zones.info class is separate from the top-level info class.
     */
    public static class zones {

        public static class info {

            public static final String createZone = "collective.zone.tasks.info.createZone";
            public static final String activateZoneMapping = "collective.zone.tasks.info.activateZoneMapping";
            public static final String stopXSServers = "collective.zone.tasks.info.stopXSServers";
            public static final String restartXSServers = "collective.zone.tasks.info.restartXSServers";
            public static final String XSServersRestarted = "collective.zone.tasks.info.XSServersRestarted";
        }
    }

    /**
     * Most names come in pairs that differ only by suffix, _a for the appliance value and _s for
     * the storage value, such as fips_a and fips_s. The two time-stamp names exist only with _a,
     * and the last five have no suffix. These fields are not final, unlike the message keys above.
     */
    public static class CollectiveSettingsConstants {

        public static String fipsAppliance = "fips_a";
        public static String fipsStorage = "fips_s";
        public static String SSLTransportTypeAppliance = "SSLTransportType_a";
        public static String SSLTransportTypStorage = "SSLTransportType_s";
        public static String enabledClientCertAuthAppliance = "enabledClientCertAuth_a";
        public static String enabledClientCertAuthStorage = "enabledClientCertAuth_s";
        public static String aliasAppliance = "alias_a";
        public static String aliasStorage = "alias_s";
        public static String secureTokenManagerTypeAppliance = "secureTokenManagerType_a";
        public static String secureTokenManagerTypeStorage = "secureTokenManagerType_s";
        public static String credentialAuthenticationAppliance = "credentialAuthentication_a";
        public static String credentialAuthenticationStorage = "credentialAuthentication_s";
        public static String transportAppliance = "transport_a";
        public static String transportStorage = "transport_s";

        public static String keyStoreTimeStampAppliance = "keyStoreTimeStamp_a";
        public static String trustStoreTimeStampAppliance = "trustStoreTimeStamp_a";

        public static String aliasOptions = "aliasOptions";

        public static String overrideDefault = "overrideDefault";
        public static String trustStoreUpdated = "trustStoreUpdated";
        public static String keyStoreUpdated = "keyStoreUpdated";
        public static String nonRunningAppliance = "nonRunningAppliance";
    }

}
