/*
 * Holds the message keys that the assimilation tasks pass to Message. They are grouped by the
 * Message.Type they are posted with: info, error, warning and action. AssimilationTask and
 * AssimilationTaskComplete refer to them by group and name.
 */
package com.ibm.ws.xsa.tasks.collective;

/**
 * Constants for the assimilation tasks.
 */
public class AssimilationTasksConstants {
	public static class Info {
		/**
		 * Posted at the start of execute and before the join request; both carry the host address
		 * as their single value.
		 */
		public static final String started = "tasks.assimilation.info.started";
		public static final String verifySecretKey = "tasks.assimilation.info.verifySecretKey";
		public static final String success = "tasks.assimilation.info.success";
		public static final String checkSSLConfig = "tasks.assimilation.info.checkSSLConfig";
	}
	public static class error {
		/**
		 * Generic error key whose single value is an exception's localized message or toString.
		 */
		public final static String exception = "tasks.assimilation.error";
        public final static String timeout = "tasks.assimilation.error.timeout";
        public final static String noNewAppliances = "tasks.assimilation.error.noNewAppliances";
        public final static String notStandalone = "tasks.assimilation.error.notStandalone";
        public final static String invalidCatalogServers = "tasks.assimilation.error.invalidCatalogServers";
        public final static String didNotRestart = "tasks.assimilation.error.didNotRestart";
        public final static String sslConfigUnretrievable = "tasks.assimilation.error.sslConfigUnretrievable";     
        /**
         * Used when the FIPS settings differ and this appliance's setting is "true"; otherwise
         * fipsTargetIncompatible at 586 is chosen.
         */
        public final static String fipsCollectiveIncompatible = "tasks.assimilation.error.fips.collective.incompatible";
        public final static String fipsTargetIncompatible = "tasks.assimilation.error.fips.target.incompatible";
        public final static String collectiveSettingsConfigUnretrievable = "tasks.assimilation.error.collecive.settings.unretrievable";
        public static String sslConfigCouldNotBeUpdated = "tasks.assimilation.error.sslConfigCouldNotBeUpdated";
        public static String transportIncompatible = "tasks.assimilation.error.trasport.incompatible";
        /**
         * Posted as a warning, with the host address, when a ping of the host fails; the task then
         * continues.
         */
        public static String hostNamePingFailed = "tasks.assimilation.error.hostname.notfound";
    }
	
	public static class warning {
        public final static String timeout = "tasks.assimilation.warning.timeout";
    }
	
	/**
	 * Action keys posted as Message.Type.action. Most follow an error key returned by the join
	 * request; for example, "keys.do.not.match" leads to keyDoNotMatch. notStandalone and
	 * communicationFailure carry the host address as their value.
	 */
	public static class actions {
		public final static String keyDoNotMatch = "tasks.assimilation.action.keysDoNoMatch";
        public final static String invalidCatalogServers = "tasks.assimilation.action.invalidCatalogServers";
        public final static String notStandalone = "tasks.assimilation.action.notStandalone";
        public final static String communicationFailure = "tasks.assimilation.action.communicationFailure";
        public final static String noNewAppliances = "tasks.assimilation.action.noNewAppliances";
        public final static String notAuthorized = "tasks.assimilation.action.notAuthorized";
        public final static String checkLogs = "tasks.assimilation.action.checkLogs";
        public final static String updateVersion = "tasks.assimilation.action.standalone.version.update";
    }
}
