/*
 * Gathers string keys, ${...} substitution tokens and default values shared by grid template
 * processing, with nothing beyond static constants.
 */
package com.ibm.ws.xsa.common;

/*
 * Constants for processing grid template files
 */
public class GridUtilsConstants {

    // Tags for finding the map names and mapSet
    public static final String MAP_NAMES = "mapNames";
    public static final String MAPSET_NAME = "mapSetName";
    /**
     * The trailing space is part of the value, so a plain text search for it matches an opening
     * mapSet tag followed by attributes but not a bare "<mapSet>".
     */
    public static final String MAPSET_Element = "<mapSet ";

    public static final String replication = "replication";
    public static final String maxSyncReplicas = "maxSyncReplicas";
    public static final String maxAsyncReplicas = "maxAsyncReplicas";
    public static final String numberOfPartitions = "numberOfPartitions";
    /**
     * Each ${...} token is literal text that includes the dollar sign and braces, so replacing it
     * in a template needs the whole token, for example "${appName}" rather than "appName".
     */
    public static final String evictorTypeVariable = "${evictorType}";
    public static final String defaultTTLVariable  = "${defaultTTL}";
    public static final String TTLVariable        = "${TTL}";
    public static final String gridCapVariable     = "${gridCap}";
    public static final String gridNameVariable   = "${appName}";
    public static final String gridTransactionTimeoutVariable   = "${txTimeout}";
    public static final String gridLockTimeoutVariable   = "${lockTimeout}";

    // Default values for grid service and grid app templates
    public static final Integer defaultMaxSyncReplicas = 0;
    /**
     * Replica and partition defaults are Integer objects, while the defaults below are strings
     * that can be written into template text as they stand.
     */
    public static final Integer defaultMaxAsyncReplicas = 1;
    public static final Integer defaultNumberOfPartitions = 83;

    public static final String  defaultGridCapacity = "-1";
    public static final String  defaultMapEvictorType = "NONE";
    public static final String  defaultTTLValue  = "3600";
    public static final String  defaultMapTTLValue  = "0";
    public static final String  defaultTransactionTimeout  = "30";
    public static final String  defaultLockTimeout  = "15";

    /**
     * These are bare attribute or key names, separate from the ${...} tokens: "txTimeout" here is
     * a plain name, while gridTransactionTimeoutVariable wraps the same word as "${txTimeout}".
     */
    public static final String  securityEnable = "securityEnable";
    public static final String  securityAuthorization = "securityAuthorization";
    public static final String  gridCap       = "gridCap";
    public static final String  useLRU        = "useLRU";
    public static final String  ttl           = "ttl";
    public static final String  ttlValue      = "ttlValue";
    public static final String  defaultEvictor = "defaultEvictor";
    public static final String  timeouts = "timeouts";
    public static final String  attributeTxTimeout = "txTimeout";
    public static final String  attributeLockTimeout = "lockTimeout";

    /**
     * Boolean defaults pair by name with the keys above, and all are false.
     */
    public static final Boolean defaultSecurityEnable = false;
    public static final Boolean defaultSecurityAuthorization = false;
    public static final Boolean defaultGridCap         = false;
    public static final Boolean defaultUseLRU          = false;

    public static final String  DYNACACHE_TEMPLATE = "dynacache";
    public static final String  SESSION_TEMPLATE   = "session";
    public static final String  SIMPLE_TEMPLATE    = "simple";

    public static final String ADMIN_ACCESS_PATH = "/adminAccess";

}
