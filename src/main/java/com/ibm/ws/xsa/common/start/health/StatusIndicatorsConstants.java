/*
 * Holds the string keys and paths shared by the health status code. Each enum constant's name() is
 * used as a map key, so the constant names are the exact key text, case included. Nested enums
 * describe the shape of the status maps, from the top-level STATUS sections down to sensor,
 * network, RAID, replication and placement fields.
 */
package com.ibm.ws.xsa.common.start.health;

@SuppressWarnings("PMD.UnusedPrivateMethod")
public class StatusIndicatorsConstants {

    /**
     * Logger name shared by the health classes, so their output can be tuned as one.
     */
    public final static String HEALTH_LOGGER = "STATUS_POLLER";
    // top level
    public static final String APPLIANCE_STATUS_RPATH = "appliance-status";
    public static final String APPLIANCE_SUMMARY_RPATH = "appliance-summary";
    /**
     * Base path for the health resources; the three paths below append to it, e.g.
     * GRIDS_STATUS_PATH is "/appliance/health/grids-status".
     */
    public static final String APPLIANCE_HEALTH_PATH = "/appliance/health";
    public static final String GRIDS_STATUS_PATH = APPLIANCE_HEALTH_PATH + "/grids-status";
    public static final String GRIDS_SUMMARY_PATH = APPLIANCE_HEALTH_PATH + "/grids-summary";
    public static final String COLLECTIVE_HEALTH_PATH = APPLIANCE_HEALTH_PATH + "/collective-health";

    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private StatusIndicatorsConstants() {
    }

    /**
     * Section keys of status maps; TIMESTAMP, APPLIANCE_SUMMARY, HARDWARE_SUMMARY and
     * LOCAL_REPLICATION are read per member by CollectiveHealthEvaluator, while COLLECTIVE_SUMMARY
     * and GRIDS_SUMMARY label its output.
     */
    public enum STATUS {
        TIMESTAMP,
        COLLECTIVE_SUMMARY, APPLIANCE_SUMMARY, HARDWARE_SUMMARY, 
        SYSTEM, NETWORK, SENSORS, 
        RAID, FLASH, 
        GRIDS, GRIDS_SUMMARY,
        PLACEMENT, REPLICATION, LOCAL_REPLICATION;
    }

    /**
     * Fields of every summary map: STATE holds a state ordinal (a decimal string in member-level
     * summaries), and MESSAGE_ID and PARAMETERS are set only for warning or abnormal.
     */
    public enum SUMMARY {
        NAME, STATE, MESSAGE_ID, PARAMETERS;
    }
    
    /**
     * Declaration order is the severity scale: NORMAL=0, WARNING=1, ABNORMAL=2.
     * CollectiveHealthEvaluator compares parsed states with these ordinals and also switches on
     * the literals 0, 1 and 2, so reordering or inserting a constant changes every health result.
     */
    public enum STATE_VALUE {
        NORMAL, WARNING, ABNORMAL;
    }
    
    // HEALTH COMPONENTS
    public enum COLLECTIVE {
        /**
         * MEMBERS keys the member map placed in the collective summary.
         */
        MEMBERS, GRIDS;
    }
    
    // SENSORS
    public enum SENSORS {
        FAN, POWER, TEMPERATURE, VOLTAGE;
    }

    /**
     * FAN, POWER, TEMPERATURE and VOLTAGE each hold the single key SENSORS_PARAMETERS, which names
     * the per-sensor fields below.
     */
    public enum FAN {
        SENSORS_PARAMETERS;
    }

    public enum POWER {
        SENSORS_PARAMETERS;
    }

    public enum TEMPERATURE {
        SENSORS_PARAMETERS;
    }

    public enum VOLTAGE {
        SENSORS_PARAMETERS
    }

    /**
     * Per-sensor keys: an OK flag, the reading, and lower and upper thresholds at three levels
     * each.
     */
    public enum SENSORS_PARAMETERS {
        IS_OK, LOWER_CRITICAL_THRESHOLD, LOWER_NON_CRITICAL_THRESHOLD,
        LOWER_NON_RECOVERABLE_THRESHOLD, NAME, READING,
        UPPER_CRITICAL_TRESHOLD, UPPER_NON_CRITICAL_TRESHOLD,
        UPPER_NON_RECOVERABLE_TRESHOLD;
    }
    // SYSTEM
    public enum SYSTEM {
        TOTAL_MEMORY, FREE_MEMORY, CPU_USAGE, UPTIME, INTRUSION, BATTERY_EXPIRATION_TIME;
    }
    // NETWORK
    public enum NETWORK {
        NETWORK_READY, DNS_DOMAINS, DNS_SERVERS, ETHERNET, AGGREGATE;
    }

    public enum DNS_SERVERS {
        NAME, PING_OK, RESOLVE_OK;
    }

    public enum ETHERNET {
        ETHERNET_INTERFACE_STATUS;
    }

    public enum AGGREGATE {
        ETHERNET_INTERFACE_STATUS;
    }

    public enum ETHERNET_INTERFACE_STATUS {
        FULL_NAME, NAME, COMM_STATUS;
    }

    /**
     * Mixed-case constants give mixed-case key strings such as "OpState" and "carrier", and
     * lookups by these keys are case-sensitive.
     */
    public enum NETWORK_INTERFACE_PARAMS {
        OpState, index, carrier, addr, port, members, primary, Link, CLASS;
    }
    // FLASH
    public enum FLASH {
        FREE_SIZE, TOTAL_SIZE;
    }
    // RAID
    public enum RAID {
        RAID_BBU, RAID_DISK, RAID_VOLUME;
    }

    /**
     * Battery unit keys; CAPACITY, DESIGN and FWSTATUS share their names with the enums that
     * follow.
     */
    public enum RAID_BBU {
        BATTERY_TYPE, CAPACITY, DESIGN, FWSTATUS,
        CAPACITANCE, CONTROLLER_ID, CURRENT, PACK_ENERGY,
        REMAINING_RESERVE_SPACE, TEMPERATURE, VOLTAGE;
    }

    public enum CAPACITY {
        ABSOLUTE_STATE_OF_CHARGE, AVERAGE_TIME_TO_EMPTY, AVERAGE_TIME_TO_FULL,
        CYCLE_COUNT, FULL_CHARGE_CAPACITY, MAX_ERROR,
        RELATIVE_STATE_OF_CHARGE, REMAINING_CAPACITY,
        REMAINING_CAPACITY_ALARM, REMAINING_TIME_ALARM, RUN_TIME_TO_EMPTY;
    }

    public enum DESIGN {
        CAPACITY, VOLTAGE, DEVICE_NAME, MFG_DATE,
        MFG_NAME, PACK_STAT_CONFIGURATION, SERIAL_NO,
        TRANSPARENT_LEARNS, SPECIFICATION_INFO;
    }

    public enum FWSTATUS {
        IS_CHARGE_ACTIVE, IS_DISCHARGE_ACTIVE, IS_I2C_ERROR_DETECTED,
        IS_LEARN_CYCLE_ACTIVE, IS_LEARN_CYCLE_FAILED, IS_LEARN_CYCLE_REQUESTED,
        IS_LEARN_CYCLE_TIMEOUT, IS_MICROCODE_UPDATE_RQRD, IS_NO_SPACE_CACHE_OFFLOAD,
        IS_PACK_MISSING, IS_PERIODIC_LEARN_REQUIRED, IS_PREDICTIVE_FAILURE,
        IS_PREMIUM_FEATURE_RQRD, IS_REMAINING_CAPACITY_LOW, IS_REPLACE_PACK,
        IS_TEMPERATURE_HIGH, IS_TEMPERATURE_LEARN, IS_VOLTAGE_LOW;
    }

    public enum RAID_DISK {
        ARRAY_ID, COERCED_SIZE, CONTROLLER_ID, DEVICE_ID, 
        DISK_NUMBER, IDENTIFIER, INTERFACE_SPEED, INTERFACE_TYPE,
        LOCATION, LOGICAL_DRIVE_ID, LOGICAL_DRIVE_NAME, PHYSICAL_DISK_NUMBER,
        POSITION, PRODUCT_ID, PROGRESS_PERCENT, RAID_CARD_TYPE,
        RAID_VERSION, RAW_SIZE, REVISION, SAS_ADDRESS,
        SCSI_TARGET, SPECIFIC_INFO, STATE, VENDOR_ID, VOLUME_NUMBER,
        IS_INACTIVE_VOLUME, IS_OPTIMAL_PREVIOUS, IS_OUT_OF_SYNCH,
        IS_PRIMARY, IS_QUIESCED;
    }

    public enum RAID_VOLUME {
        NAME, PARTITIONS, REBUILD_PERCENTAGE, TOTAL_SIZE,
        IS_ONLINE;
    }

    public enum PARTITIONS {
        ENCRYPTION_METHOD, FREE_SIZE, LABEL, TOTAL_SIZE,
        IS_MANAGED, IS_ONLINE, IS_READ_ONLY;
    }
    // REPLICATION
    public enum REPLICATION {
        /**
         * CONTAINER keys the list of container maps whose STATE values CollectiveHealthEvaluator
         * folds into the replication state.
         */
        CONTAINER, HOST, APPLIANCE_ADDRESSES, INBOUND_QUEUE, OUTBOUND_QUEUE, SHARDS;
    }
    public enum SHARD {
        PARTITION_NUMBER, SHARD_TYPE, LIFETIMES;
    }
    public enum LIFETIME {
        ID, REVISION_NUMBER;
    }
    // PLACEMENT
    public enum PLACEMENT {
        GRIDS, APPLIANCES_NUMBER;
    }
    
    /**
     * Per-grid placement keys; PLACEMENT_STATE shares its name with the enum below.
     */
    public enum GRIDS {
        GRIDNAME, DEVELOPMENT_MODE, NUM_OUTSTANDING_WORK_ITEMS, PLACEMENT_STATE;
    }

    public enum PLACEMENT_STATE {
        MAPSETNAME, SHARD_STATS;
    }

    public enum SHARDS_STATS {
        ALL, PRIMARY_STATS, ASYNCH_REPLICA_STATS, SYNCH_REPLICA_STATS;
    }

    /**
     * Mixed-case constants, so their name() strings keep this case, e.g. "SynchronousReplica".
     */
    public enum REPLICA_TYPE {
        Primary, SynchronousReplica, AsynchronousReplica;
    }

    public enum ALL {
        SHARD_NUMBERS;
    }

    public enum PRIMARY_STATS {
        SHARD_NUMBERS;
    }

    public enum ASYNCH_REPLICA_STATS {
        SHARD_NUMBERS;
    }

    public enum SYNCH_REPLICA_STATS {
        SHARD_NUMBERS;
    }

    /**
     * Each of ALL, PRIMARY_STATS, ASYNCH_REPLICA_STATS and SYNCH_REPLICA_STATS holds the single
     * key SHARD_NUMBERS, and these are its two count fields.
     */
    public enum SHARD_NUMBERS {
        TOTAL_NUMBER, TO_BE_PLACED;
    }
}
