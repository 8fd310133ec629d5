package com.ibm.ws.xsa.common.start.health;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rainmaker.logging.syslog.SyslogHandler;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.CAPACITY;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DESIGN;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DNS_SERVERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET_INTERFACE_STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FLASH;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FWSTATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.GRIDS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.LIFETIME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK_INTERFACE_PARAMS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PARTITIONS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT_STATE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_BBU;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_DISK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_VOLUME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICA_TYPE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS_PARAMETERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARDS_STATS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD_NUMBERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Factory;
import com.ibm.ws.xsa.config.notification.Listener;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * This class assesses appliance health snapshots and keeps the previous summary so later rounds
 * log only what changed. It listens on the appliance syslog key to reload its syslog settings.
 */
public class HealthStatusMonitor implements Listener {

	/** The Logger and Name of the class used for logging */
	private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

	private static final String TIMESTAMP_PATTERN = "EEE, MMM dd, yyyy - HH:mm:ss.SSS z";

	/**
	 * Must be set before any method runs, since every method calls it.
	 */
	private Logger logger;

	private static final String SYSLOG_CONFIGURATION_KEY = "/config/logging/remote/syslog";
	private static final String SYSLOG_APPLIANCE_KEY = "/appliance/logging/remote/syslog";

	private static final String HEALTH_LOGGER = "HEALTH_STATUS";

	private static String lang;

	private Level syslogThreshold;

	private Map<String, String> syslogSettings;

	/**
	 * This Map provides the stateful summary of the latest health status
	 */
	private Map<String, Object> healthSummary;

	/**
	 * Keeps track of the latest snapshot of health status
	 * Only its emptiness is read here: an empty map means there is no previous health summary, so
	 * every indicator counts as changed. It must be non-null before any assessment.
	 */
	private Map<String, Object> lastHealthSummary;

	// Last recorded state name of each indicator, keyed by indicator name
	/**
	 * Holds the names of sensors (by NAME) and the FLASH key; a key's presence gates the
	 * back-to-normal notice, and the key is removed once the item returns to NORMAL.
	 * Keys are disk keys, volume names and "volume.partition" names. A key is removed when its
	 * item returns to normal.
	 * Keyed by status name: an FWSTATUS name, PLACEMENT, or PLACEMENT[gridName] for each grid.
	 */
	private Map<String, Object> statusChanges;

	// Replication history container
	private Queue<Map> replicationHistory;

	private List<String> applianceIPs;

	private static final int RESTART_WAIT_TIME = 22000;

	/**
     * Create a new appliance health check object. It assesses a snapshot of appliance health.
     */
    public HealthStatusMonitor() {
    	logger = Logger.getLogger(HEALTH_LOGGER);
    	lastHealthSummary = new HashMap<String, Object>();
    	statusChanges = new HashMap<String, Object>();
    	replicationHistory = new LinkedList<Map>();
    	syslogThreshold = Level.WARNING;
    	// Only the appliance key is watched, so a change to the configuration key alone does not
    	// reload the settings.
    	Factory.addKeyListener(SYSLOG_APPLIANCE_KEY, this);
    }

    public Map<String, Object> getHealthSummary(Map<String, Object> healthStatus) {
    	String method = "healthSummary";

    	if(logger.isLoggable(Level.FINEST)) {
    		LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, "Health STATUS: " + healthStatus);
    	}

    	if(logger.isLoggable(Level.FINE) && healthStatus.keySet().size() > 0) {
    		serialize(healthStatus, "health-status");
    	}

    	// The addresses are removed from the caller's map, so the assessment below never sees them
    	// and the caller's map comes back without that key.
    	applianceIPs = (List<String>) healthStatus.remove(StatusIndicatorsConstants.REPLICATION.APPLIANCE_ADDRESSES.name());
    	if(logger.isLoggable(Level.FINE)) {
    		LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "APPLIANCE_ADDRESSES: " + applianceIPs);
    	}

    	try {
    		healthSummary = new HashMap<String, Object>();

    		// Syslog settings are loaded lazily on the first call. After that they are reloaded
    		// only through the listener callbacks.
    		if(syslogSettings == null) {
    			initSyslog();
    		}

    		assessHealthStatus(healthStatus);
    	}
    	catch(Exception e) {
    		String[] params = { (healthStatus == null ? "null" : healthStatus.keySet().toString()) };
    		FFDCFilter.processException(e, CLASS_NAME + '.' + "getHealthSummary", getUserMessage("HEALTH_SUMMARY_ASSESSMENT.FAILURE", params));
    	}
    	finally {
    		// This runs in finally so that a failed assessment still logs and still replaces the
    		// previous summary. The first round, with an empty previous summary, logs the full
    		// state at INFO; later rounds log only the changes, at FINE.
    		if(lastHealthSummary.isEmpty()) {
    			logHealthState(Level.INFO, method, getInitialHealthSummary());
    		}
    		else {
    			logHealthState(Level.FINE, method, getHealthSummaryChanges());
    		}

    		//store for comparison in the next round
    		lastHealthSummary = healthSummary;
    	}

    	// This returns the summary built in this round, which may be partial if the assessment
    	// threw.
    	return lastHealthSummary;
    }

    @Override
    public void keyAdded(String key) {
    	initSyslog();
    }

    @Override
    public void valueUpdated(String key) {
    	initSyslog();
    }

    @Override
    public void keyDeleted(String key) {
    	initSyslog();
    }

    /**
     * Loads the syslog settings, falling back to the configuration key, and
     * applies the configured threshold when syslog is enabled.
     */
    private void initSyslog() {
    	String method = "initSyslog";

    	try {
    		// The appliance key takes precedence. The configuration key is read only when the
    		// appliance key yields null.
    		syslogSettings = (Map) GlobalContext.zget(SYSLOG_APPLIANCE_KEY);
    		if(syslogSettings == null) {
    			syslogSettings = (Map) GlobalContext.zget(SYSLOG_CONFIGURATION_KEY);
    		}
    	}
    	catch(Exception e) {
    		LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "Failed to find Syslog configuration: " + SYSLOG_APPLIANCE_KEY + " : " + e);
    	} finally {
    		// If neither key gives settings, this returns and leaves the current threshold
    		// unchanged.
    		if(syslogSettings == null) {
    			if(logger.isLoggable(Level.WARNING)) {
    				LogHelper.log(logger, Level.FINE, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_SYSLOG_CONFIG.FAILURE", new String[] {SYSLOG_APPLIANCE_KEY}));
    			}

    			return;
    		}
    	}

    	// A missing or null state counts as disabled, and the threshold keeps its previous value.
    	if(!"enabled".equalsIgnoreCase(syslogSettings.get("state"))) {
    		if(logger.isLoggable(Level.WARNING)) {
    			LogHelper.log(logger, Level.WARNING, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_SYSLOG_CONFIG.DISABLED", new String[] {syslogSettings.toString()}));
    		}
    		return;
    	}

    	syslogThreshold = getSyslogThreshold();
    }

    /**
     * Parses the configured syslog threshold, defaulting to WARNING.
     */
    private Level getSyslogThreshold() {
    	String method = "getSyslogThreshold";

    	String level = syslogSettings.get("threshold");
    	LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "Syslog configuration level: " + level);

    	// This is the fallback when the threshold is missing or not parseable. Level.parse accepts
    	// names such as "INFO" and numbers such as "800", and throws on null or unknown text.
    	Level syslogLevel = Level.WARNING;

    	try{
			syslogLevel = Level.parse(level);
    		LogHelper.log(logger, Level.INFO, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_SYSLOG_THRESHOLD", new String[] {syslogLevel.getName()}));
		}
    	catch(Exception e) {
    		if(logger.isLoggable(Level.WARNING)) {
    			LogHelper.log(logger, Level.WARNING, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_SYSLOG_THRESHOLD.FAILED", new String[] {e.toString()}));
    		}
    	}

    	return syslogLevel;
    }

    /**
     * This returns the message key, not the text. The text reaches the log and syslog only when
     * syslogImportant is true.
     */
    private String logHealthState(Level level, String method, String key, List<String> params, boolean syslogImportant) {
    	String msgId = key;
		String healthState = getUserMessage(key, params);

		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "logHealthState", level + ": " + healthState);
		}

		if(syslogImportant) {
			logHealthState(level, method, healthState);
		}

		return msgId;
    }

    private String logHealthState(Level level, String method, String key, String[] params, boolean syslogImportant) {
    	return logHealthState(level, method, key, Arrays.asList(params), syslogImportant);
    }

    private String logHealthState(Level level, String method, String key, boolean syslogImportant) {
    	// The cast selects the List overload. Null params means the message is fetched without
    	// substitution.
    	return logHealthState(level, method, key, (List<String>)null, syslogImportant);
    }

    private void logHealthState(Level level, String method, String healthState) {
    	//tabs and newlines are stripped from the syslog copy of the message
    	if(!healthState.isEmpty()) {
    		LogHelper.log(logger, level, CLASS_NAME, method, healthState);
    		logToSyslog(level, healthState.replace("\t", "").replace("\n", ""));
    	}
    }

    /**
     * @param level 	- Level of the message
     * @param message	- Message to write to syslog
     */
    private void logToSyslog(Level level, String message) {
    	String method = "logToSyslog";

    	if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, method, level + ": " + message);
		}

    	if(syslogSettings == null || !"enabled".equalsIgnoreCase(syslogSettings.get("state"))) {
    		return;
    	}

    	// Only levels at or above the threshold are forwarded. With the default WARNING (900),
    	// a WARNING or SEVERE message passes and an INFO (800) message does not.
    	if(level.intValue() >= syslogThreshold.intValue()) {
    		SyslogHandler syslogHandler = null;

			// The first root-logger handler whose class name contains "SyslogHandler" is used.
			Handler[] handlers = Logger.getLogger("").getHandlers();
			for ( Handler instance : handlers ) {
				String handlerClass = instance.getClass().getName();
				if ( handlerClass.contains("SyslogHandler") ) {
					syslogHandler = (SyslogHandler) instance;

					if(logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "Found matching handler: " + handlerClass + ": " + instance);
					}
					break;
				}
			}

			try {
				if(logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "Attempt logging through: " + syslogHandler + " >> " + message);
				}

				// The record is published at the message's own level.
				// Any failure here, including finding no matching handler, is caught and logged as
				// a warning.
				syslogHandler.publish(new LogRecord(level, message));
			} catch (Throwable e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_SYSLOG.FAILED", new String[] {e.toString()}));
			}
    	}
    }

    private String getUserMessage(String key, String[] params) {
    	return getUserMessage(key, Arrays.asList(params));
    }

    /**
     * Get the required message string. Fallback to the un-translated key, if
     * the translated message couldn't be retrieved
     *
     * @param key
     * @return the message string
     */
    private String getUserMessage(String key, List<String> params) {
    	String userMessage = key;
    	// The language is cached in a static field shared by all instances. If the lookup fails,
    	// it stays null and is retried on the next call.
    	if(lang == null) {
        	try {
        		lang = (String) GlobalContext.zget("/user/lang");
			} catch (Exception e) {
				if(logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getUserMessage", "Failed to retrieve user language: " + e);
				}
			}
    	}

    	try {
    		userMessage = params != null ? MessageUtils.message(lang, key, params) : MessageUtils.message(lang, key);
    	} catch (final Exception e) {
    		//fall back to the un-translated key
    		userMessage = key + ( params != null ? ": " + params.toString() : "");
    		FFDCFilter.processException(e, CLASS_NAME + '.' + "getUserMessage", "Failed to retrieve " + key);
    	}

    	return userMessage;
    }

    /**
     * Builds the full health summary logged on the first assessment.
     *
     * @return the summary text
     */
    private String getInitialHealthSummary() {
    	StringBuffer sb = new StringBuffer();

		// The timestamp is stored as epoch milliseconds in a Long.
		if(healthSummary != null && healthSummary.get(STATUS.TIMESTAMP.name()) != null) {
			sb.append("\n");
			sb.append(new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date((Long)healthSummary.get(STATUS.TIMESTAMP.name()))));
    	}

		if(healthSummary.get(STATUS.APPLIANCE_SUMMARY.name()) != null) {
			sb.append("\n");
			sb.append(getIndicatorState((Map<String, Object>)healthSummary.get(STATUS.APPLIANCE_SUMMARY.name())));
    	}

		if(healthSummary.get(STATUS.HARDWARE_SUMMARY.name()) != null) {
			sb.append("\n");
			sb.append(getIndicatorState((Map<String, Object>)healthSummary.get(STATUS.HARDWARE_SUMMARY.name())));
		}

		appendIndicatorChange(STATUS.SYSTEM, sb);
		appendIndicatorChange(STATUS.NETWORK, sb);
		appendIndicatorChange(STATUS.SENSORS, sb);
		appendIndicatorChange(STATUS.FLASH, sb);
		appendIndicatorChange(STATUS.RAID, sb);

		// The grids header is written when the grids summary is present.
		if(healthSummary.get(STATUS.GRIDS_SUMMARY.name()) != null) {
			sb.append("\n");
			sb.append(getIndicatorState((Map<String, Object>)healthSummary.get(STATUS.GRIDS_SUMMARY.name())));
		}
		appendIndicatorChange(STATUS.REPLICATION, sb);
		appendIndicatorChange(STATUS.PLACEMENT, sb);

    	if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "initialHealthSummary", sb.toString());
		}

    	return sb.toString();
    }

    /**
     * Builds the indicator changes since the previous assessment.
     *
     * @return the changes text, empty if nothing changed
     */
    private String getHealthSummaryChanges() {
    	StringBuffer message = new StringBuffer();

    	StringBuffer sb = new StringBuffer();
    	appendIndicatorChange(STATUS.SYSTEM, sb);
		appendIndicatorChange(STATUS.NETWORK, sb);
		appendIndicatorChange(STATUS.SENSORS, sb);
		appendIndicatorChange(STATUS.FLASH, sb);
		appendIndicatorChange(STATUS.RAID, sb);
		appendIndicatorChange(STATUS.PLACEMENT, sb);
		appendIndicatorChange(STATUS.REPLICATION, sb);

    	// The timestamp prefix is added only when at least one indicator changed, so an empty
    	// result means no change.
    	if(sb.length() > 0) {
    		message.append("\n");
    		message.append(new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date((Long)healthSummary.get(STATUS.TIMESTAMP.name()))));
    		message.append(" ");
    		message.append(sb.toString());

    		if(logger.isLoggable(Level.INFO)) {
    			LogHelper.log(logger, Level.INFO, CLASS_NAME, "healthSummaryChanges", message.toString());
    		}
    	}

    	return message.toString();
    }

    /**
     * Appends the indicator state on the first assessment or when it changed;
     * warns when a non-grid indicator is unavailable.
     *
     * @param indicator
     * @param sb
     */
    private void appendIndicatorChange(STATUS indicator, StringBuffer sb) {
    	// On the first round every present indicator is appended. Later rounds append only when
    	// its text differs, compared case-insensitively, from the previous round. If the indicator
    	// is absent from either round, a warning is raised instead.
    	if(lastHealthSummary.isEmpty() && getIndicator(healthSummary, indicator.name()) != null) {
    		sb.append("\n\t");
    		sb.append(getIndicatorState(getIndicator(healthSummary, indicator.name())));
    	}
    	else if(lastHealthSummary.keySet().size() > 0
    			&& getIndicator(lastHealthSummary, indicator.name()) != null && getIndicator(healthSummary, indicator.name()) != null) {
    		if(!getIndicatorState(getIndicator(lastHealthSummary, indicator.name())).equalsIgnoreCase(getIndicatorState(getIndicator(healthSummary, indicator.name())))) {
    			sb.append("\n\t");
    			sb.append(getIndicatorState(getIndicator(healthSummary, indicator.name())));
    		}
    	}
    	else {
    		// Grid indicators may be absent without a warning. The result of isStatusChanged
    		// decides whether the warning also goes to syslog.
    		if(!indicator.name().equals(STATUS.PLACEMENT.name()) && !indicator.name().equals(STATUS.REPLICATION.name()) && !indicator.name().equals(STATUS.LOCAL_REPLICATION.name())) {
    			logHealthState(Level.WARNING, "healthSummaryChanges", indicator.name() + "_STATE_AVAILABILITY" + ".WARNING", isStatusChanged(indicator.name(), STATE_VALUE.WARNING));
    		}
    	}
    }

    /**
     * Returns the indicator map from the top level of the summary, or from its grids summary.
     */
    private Map<String, Object> getIndicator(Map<String, Object> summary, String name) {
    	Object value = summary.get(name);
    	Object grids = summary.get(STATUS.GRIDS_SUMMARY.name());
    	if(value == null && grids instanceof Map) {
    		value = ((Map<String, Object>) grids).get(name);
    	}
    	return (Map<String, Object>) value;
    }

    /**
     * Returns the user message describing the state of an indicator.
     *
     * @param indicatorState
     */
    private String getIndicatorState(Map<String, Object> indicatorState) {
    	StringBuffer sb = new StringBuffer();
    	String summary = (String)indicatorState.get(SUMMARY.NAME.name());
    	List<String> parameters = (List<String>)indicatorState.get(SUMMARY.PARAMETERS.name());

    	if(indicatorState.get(SUMMARY.STATE.name()) != null) {
			// The state is stored as a numeric string, and a non-numeric value throws
			// NumberFormatException.
			int healthState = (Integer.valueOf((String)indicatorState.get(SUMMARY.STATE.name())));
			// The indicator name selects the message key prefix. For example, "SYSTEM" becomes
			// "SYSTEM_SUMMARY", and an unknown name yields an empty string.
			if(summary.equals("APPLIANCE_SUMMARY")) {
				getSummaryMessage(healthState, "APPLIANCE_SUMMARY", parameters, sb);
			} else if(summary.equals("HARDWARE_SUMMARY")) {
				getSummaryMessage(healthState, "HARDWARE_SUMMARY", parameters, sb);
			} else if(summary.equals("SYSTEM")) {
				getSummaryMessage(healthState, "SYSTEM_SUMMARY", parameters, sb);
			} else if (summary.equals("NETWORK")) {
				getSummaryMessage(healthState, "NETWORK_SUMMARY", parameters, sb);
			} else if (summary.equals("SENSORS")) {
				getSummaryMessage(healthState, "SENSORS_SUMMARY", parameters, sb);
			} else if (summary.equals("RAID")) {
				getSummaryMessage(healthState, "RAID_SUMMARY", parameters, sb);
			} else if (summary.equals("FLASH")) {
				getSummaryMessage(healthState, "FLASH_SUMMARY", parameters, sb);
			} else if (summary.equals("GRIDS_SUMMARY")) {
				getSummaryMessage(healthState, "GRIDS_SUMMARY", parameters, sb);
			} else if (summary.equals("PLACEMENT")) {
				getSummaryMessage(healthState, "PLACEMENT_SUMMARY", parameters, sb);
			} else if (summary.equals("REPLICATION")) {
				getSummaryMessage(healthState, "REPLICATION_SUMMARY", parameters, sb);
			}
		}

    	if(logger.isLoggable(Level.FINE)) {
    		LogHelper.log(logger, Level.FINE, CLASS_NAME, "getIndicatorState", sb.toString());
    	}

    	return sb.toString();
    }

    private void getSummaryMessage(int healthState, String summary, List<String> parameters, StringBuffer sb) {
    	// 0 is normal, 1 is warning and 2 is abnormal, and any other value appends nothing. For
    	// example, state 1 on RAID gives the text of "RAID_SUMMARY.WARNING", a space, then
    	// "RAID_SUMMARY.WARNING.DETAILS" filled with the parameters.
    	switch(healthState) {
			case 0 :
				sb.append(getUserMessage(summary + ".NORMAL", (List<String>)null));
				break;
			case 1 :
				sb.append(getUserMessage(summary + ".WARNING", (List<String>)null));
				sb.append(" ");
				sb.append(getUserMessage(summary + ".WARNING.DETAILS", parameters));
				break;
			case 2 :
				sb.append(getUserMessage(summary + ".ABNORMAL", (List<String>)null));
				sb.append(" ");
				sb.append(getUserMessage(summary + ".ABNORMAL.DETAILS", parameters));
				break;
    	}
    }

    /*
     * Monitors the health of the appliance. The hardware and grid specific
     * indicators of the components of the appliance are assessed and rolled up
     * into hardware, grid and appliance level summaries. A state is one of
     * 0 (normal), 1 (warning) and 2 (abnormal), each level signifying an
     * escalating severity.
     */
    /**
     * Assesses one health snapshot in three stages. It splits the grid data out, assesses each
     * indicator into healthSummary, and then builds the hardware, grid and appliance summaries.
     * The grid summary is built only when the snapshot held GRIDS.
     */
    private void assessHealthStatus(Map<String, Object> node)
    {
        String methodName = "assessHealthStatus";
        if (logger.isLoggable(Level.FINEST))
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "Health status: \n" + node);

        // A null or empty snapshot only logs a warning and returns, and healthSummary keeps
        // whatever it held from earlier calls.
        if (node == null || node.keySet().size() == 0)
        {
            String[] params = new String[] { (node == null ? "null" : node.keySet()
                    .toString()) };
            logHealthState(Level.WARNING, methodName,
                    "HEALTH_SUMMARY_ASSESSMENT.FAILURE", params, isStatusChanged(
                            StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY.name(),
                            StatusIndicatorsConstants.STATE_VALUE.WARNING));
            return;
        }

        // A partial snapshot is still assessed. Indicators missing from it keep their entries from
        // earlier calls, since they are only overwritten here.
        if (node.keySet().size() < 6)
        {
            logHealthState(Level.WARNING, methodName,
                    "HEALTH_STATUS_AVAILABILITY.WARNING", isStatusChanged(
                            StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY.name(),
                            StatusIndicatorsConstants.STATE_VALUE.WARNING));
        }

        boolean isGridSnapshotConsumed = false;
        // Assessment of grid status
        Map<String, Object> gridStatus = (Map<String, Object>) node
                .remove(StatusIndicatorsConstants.STATUS.GRIDS.name());
        if (logger.isLoggable(Level.FINER))
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                    "Grids status: \n" + gridStatus);
        if (gridStatus != null)
        {
            isGridSnapshotConsumed = true;
            if (null != gridStatus.get(StatusIndicatorsConstants.STATUS.PLACEMENT.name()))
            {
                node.put(StatusIndicatorsConstants.STATUS.PLACEMENT.name(),
                        (Map<String, Object>)gridStatus
                        .get(StatusIndicatorsConstants.STATUS.PLACEMENT.name()));
            }
            else
            {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                        "GRIDS PLACEMENT NOT available");
            }

            if (null != gridStatus
                    .get(StatusIndicatorsConstants.STATUS.REPLICATION.name()))
            {
                node.put(StatusIndicatorsConstants.STATUS.REPLICATION.name(),
                        (Map<String, Object>)gridStatus
                        .get(StatusIndicatorsConstants.STATUS.REPLICATION.name()));
            }
            else
            {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                        "GRIDS REPLICATION NOT available");
            }
        }

        // The iterator is created only after GRIDS has been removed and PLACEMENT and REPLICATION
        // have been added. The loop therefore sees the lifted grid entries, and the map is not
        // structurally changed while it is iterated. Moving those edits below this line would risk
        // a ConcurrentModificationException.
        Iterator<Entry<String, Object>> entries = node.entrySet().iterator();
        Map<String, Object> indicators = null;
        StatusIndicatorsConstants.STATUS key = null;
        Object obj = null;

        while (entries.hasNext())
        {
            Entry<String, Object> entry = entries.next();

            obj = entry.getValue();
            // Enum.valueOf throws IllegalArgumentException for a key that is not a STATUS name,
            // which aborts the whole assessment. The default branch covers only STATUS names that
            // have no case here.
            key = Enum.valueOf(StatusIndicatorsConstants.STATUS.class, entry
                    .getKey());

            switch (key)
            {
            case TIMESTAMP:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "TIMESTAMP: " + obj);
                // the timestamp must be a Long
                ((Long) obj).longValue();
                healthSummary.put(StatusIndicatorsConstants.STATUS.TIMESTAMP
                        .name(), obj);
                break;
            case SYSTEM:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "SYSTEM: " + obj);
                indicators = assessSystemState((Map<String, Object>) obj);
                healthSummary.put(StatusIndicatorsConstants.STATUS.SYSTEM.name(),
                        indicators);
                break;
            case NETWORK:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "NETWORK: " + obj);
                indicators = assessNetworkState((Map<String, Object>) obj);
                healthSummary.put(StatusIndicatorsConstants.STATUS.NETWORK.name(),
                        indicators);
                break;
            case SENSORS:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "SENSORS: " + obj);
                indicators = assessSensorsState((Map<String, Object>) obj);
                healthSummary.put(StatusIndicatorsConstants.STATUS.SENSORS.name(),
                        indicators);
                break;
            case FLASH:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "FLASH: " + obj);
                indicators = assessFlashState((Map<String, Object>) obj);
                healthSummary.put(StatusIndicatorsConstants.STATUS.FLASH.name(),
                        indicators);
                break;
            case RAID:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "RAID: " + obj);
                indicators = assessStorageState((Map<String, Object>) obj);
                healthSummary.put(StatusIndicatorsConstants.STATUS.RAID.name(),
                        indicators);
            // GRIDS was removed from the snapshot above, so this case is reached only by falling
            // through from RAID, where it ends that branch.
            case GRIDS:
                break;
            case PLACEMENT:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "PLACEMENT: " + obj);
                // An absent or empty placement map is not assessed, so no PLACEMENT entry is
                // written this round.
                if (obj != null && !((Map<String, Object>) obj).keySet()
                        .isEmpty())
                {
                    indicators = assessPlacementState((Map<String, Object>) obj);
                    healthSummary.put(StatusIndicatorsConstants.STATUS.PLACEMENT
                            .name(), indicators);
                }
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "summary indicators: " + healthSummary.keySet());
                break;
            case REPLICATION:
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "REPLICATION: " + obj);
                if (obj != null && !((Map<String, Object>) obj).keySet().isEmpty())
                {

                    Map<String, Object> _obj = (Map<String, Object>) obj;
                    // The snapshot's timestamp is written into the replication map itself, so both
                    // assessments below see it. It is null when the snapshot has no TIMESTAMP.
                    _obj.put(StatusIndicatorsConstants.STATUS.TIMESTAMP
                            .name(), (Long) node.get(StatusIndicatorsConstants.STATUS.TIMESTAMP.name()));
                    // The same replication data is assessed twice, once for REPLICATION and once
                    // for LOCAL_REPLICATION. The appliance summary later depends on
                    // LOCAL_REPLICATION.
                    indicators = assessReplicationState(_obj, true);
                    healthSummary
                            .put(StatusIndicatorsConstants.STATUS.REPLICATION
                                    .name(), indicators);
                    indicators = assessReplicationState(_obj, false);
                    healthSummary
                            .put(StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION
                                    .name(), indicators);
                }
                else if (getIndicator(lastHealthSummary,
                        StatusIndicatorsConstants.STATUS.REPLICATION.name()) != null)
                {
                    // fall back to the last known replication state
                    healthSummary
                            .put(StatusIndicatorsConstants.STATUS.REPLICATION
                                    .name(), getIndicator(lastHealthSummary,
                                    StatusIndicatorsConstants.STATUS.REPLICATION.name()));
                    healthSummary
                            .put(StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION
                                    .name(), lastHealthSummary
                                    .get(StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION.name()));
                }

                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "summary indicators: " + healthSummary.keySet());
                break;
            default:
                if (logger.isLoggable(Level.WARNING))
                    LogHelper
                            .log(logger, Level.WARNING, CLASS_NAME, methodName,
                                    getUserMessage(
                                            "HEALTH_STATUS_INDICATOR.UNKNOWN", new String[]
                                            { key.toString() }));
            }
        }

        // coarse level assessment - evaluation of  hardware level snapshot
        assessHardwareHealthState();

        // coarse level assessment - evaluation of grid level snapshot
        if (isGridSnapshotConsumed)
            assessGridsHealthState();

        // final assessment
        assessApplianceHealthState();

        // The full summary is serialized only at FINEST, and only when it holds at least one
        // entry.
        if (logger.isLoggable(Level.FINEST) && healthSummary.keySet().size() > 0)
        {
            serialize(healthSummary, "appliance-summary");
        }
    }

    /**
     * Determine high level overall state of the appliance from the hardware
     * summary and the local replication state. Stores the state together with
     * a message id and its parameters in the health summary.
     * The message ID can be further used to extract i18n friendly appropriate text from the message catalog
     * for delivery to the end user.
     */

    private void assessApplianceHealthState()
    {
        String methodName = "assessApplianceHealthState";
        Map<String, Object> indicators = new HashMap<String, Object>();
        indicators.put(StatusIndicatorsConstants.SUMMARY.NAME.name(),
                StatusIndicatorsConstants.STATUS.APPLIANCE_SUMMARY.name());

        // Runs after the hardware and grid summaries are built. It needs HARDWARE_SUMMARY in
        // healthSummary, and a missing one ends in a NullPointerException. A missing
        // LOCAL_REPLICATION counts as normal.
        int[] counters = assessApplianceStateCounters();

        // The state is stored as a decimal string because readers cast it to String and parse it
        // with Integer.valueOf. Storing an Integer would fail there with ClassCastException.
        indicators.put(StatusIndicatorsConstants.SUMMARY.STATE.name(),
                String.valueOf(counters[0]));

        // Only WARNING and ABNORMAL get a message id, and a NORMAL summary carries just NAME and
        // STATE. Example: hardware "1" and local replication "2" give counters {2, 1, 1}, so the
        // message is APPLIANCE_SUMMARY.ABNORMAL.DETAILS with parameter "1".
        if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.WARNING
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[1]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "APPLIANCE_SUMMARY.WARNING.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));

        } else if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.ABNORMAL
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[2]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "APPLIANCE_SUMMARY.ABNORMAL.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));
        }

        if (logger.isLoggable(Level.FINE))
        {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, indicators
                    .toString());
        }
        healthSummary.put(StatusIndicatorsConstants.STATUS.APPLIANCE_SUMMARY
                .name(), indicators);
    }

    /**
     * @return the highest state, the number of warnings and the number of
     *         abnormal states of the hardware summary and the local replication
     */
    private int[] assessApplianceStateCounters()
    {
        String methodName = "assessApplianceStateCounters";

        // counters holds {highest state, warning count, abnormal count}. Only two inputs are read,
        // so each count is 0 to 2.
        int[] counters = new int[3];

        counters[0] = StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal();
        int stateValue = Integer
                .valueOf((String) ((Map<String, Object>) healthSummary
                        .get(StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY.name()))
                        .get(StatusIndicatorsConstants.SUMMARY.STATE.name()));
        counters[0] = stateValue > counters[0] ? stateValue : counters[0];
        switch (stateValue)
        {
        case 1:
            counters[1]++;
            break;
        // A state other than 1 or 2 is not counted, but it still raises counters[0] if it is
        // larger.
        case 2:
            counters[2]++;
        default:
            break;
        }

        Map<String, Object> localReplication = (Map<String, Object>) healthSummary
                .get(StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION.name());
        stateValue = localReplication == null ? StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal() :
                Integer.valueOf((String) localReplication
                        .get(StatusIndicatorsConstants.SUMMARY.STATE.name()));
        counters[0] = stateValue > counters[0] ? stateValue : counters[0];
        switch (stateValue)
        {
        case 1:
            counters[1]++;
            break;
        case 2:
            counters[2]++;
        default:
            break;
        }
        if (logger.isLoggable(Level.FINER))
        {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                    "APPLIANCE - SUMMARY: [S:" + counters[0] +
                            ", W:" + counters[1] + ", E:" + counters[2] + "]");
        }

        return counters;
    }

    /**
     * Assessment of state of the hardware components of the appliance.
     * The state is inferred from the states of the system, network, sensors,
     * flash and RAID indicators to present a coarse level understanding of
     * the state of hardware components of the appliance.
     */
    private void assessHardwareHealthState()
    {
        String methodName = "assessHardwareHealthState";
        int[] counters;

        Map<String, Object> indicators = new HashMap<String, Object>();
        indicators.put(StatusIndicatorsConstants.SUMMARY.NAME.name(),
                StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY.name());

        // Must run before the appliance summary, which reads the HARDWARE_SUMMARY entry written at
        // the end of this method.
        counters = assessHardwareStateCounters(healthSummary);

        indicators.put(StatusIndicatorsConstants.SUMMARY.STATE.name(),
                String.valueOf(counters[0]));

        // Example: SYSTEM 0, NETWORK 1, SENSORS 1, FLASH 2 and RAID 0 give {2, 2, 1}. The ABNORMAL
        // message carries only the abnormal count "1", not the warnings.
        if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.WARNING
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[1]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "HARDWARE_SUMMARY.WARNING.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));

        } else if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.ABNORMAL
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[2]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "HARDWARE_SUMMARY.ABNORMAL.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));
        }
        healthSummary.put(StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY
                .name(), indicators);
        if (logger.isLoggable(Level.FINER))
        {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, indicators
                    .toString());
        }
    }

    /**
     * Estimates counters for the states of the hardware indicators received.
     *
     * @param indicators
     * @return the highest state, the number of warnings and the number of abnormal states
     */
    private int[] assessHardwareStateCounters(Map<String, Object> indicators)
    {
        String methodName = "assessHardwareStateCounters";
        if (logger.isLoggable(Level.FINEST))
        {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "indicators: " + indicators);
        }
        int[] counters = new int[3];
        int stateValue, maxState;
        maxState = StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal();
        Object obj;

        StatusIndicatorsConstants.STATUS key;

        int normal = 0;
        int warning = 0;
        int abnormal = 0;

        for (Entry<String, Object> entry : indicators.entrySet())
        {
            obj = entry.getValue();
            // Every key of healthSummary is converted, so the map must hold only STATUS names.
            // Summary, timestamp and grid keys are then skipped by the filter below.
            key = Enum.valueOf(StatusIndicatorsConstants.STATUS.class, entry.getKey());
            if (!(key.equals(StatusIndicatorsConstants.STATUS.SYSTEM)
                    || key.equals(StatusIndicatorsConstants.STATUS.NETWORK)
                    || key.equals(StatusIndicatorsConstants.STATUS.SENSORS)
                    || key.equals(StatusIndicatorsConstants.STATUS.FLASH)
                    || key.equals(StatusIndicatorsConstants.STATUS.RAID))) continue;
            // Each hardware entry must be a map whose STATE is a String holding an integer.
            // Otherwise this throws ClassCastException or NumberFormatException.
            stateValue = Integer.valueOf((String)
                    ((Map<String, Object>) obj).get(StatusIndicatorsConstants.SUMMARY.STATE.name()));
            // A value above 2 becomes the highest state without being counted, and then neither
            // the WARNING nor the ABNORMAL message id is set by the caller.
            maxState = stateValue > maxState ? stateValue : maxState;
            switch (stateValue)
            {
            case 0:
                normal++;
                break;
            case 1:
                warning++;
                break;
            case 2:
                abnormal++;
            default:
                break;
            }
        }
        counters[0] = maxState;
        counters[1] = warning;
        counters[2] = abnormal;
        if (logger.isLoggable(Level.FINER))
        {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                    "HARDWARE - SUMMARY: [S:" + counters[0] +
                            ", W:" + counters[1] + ", E:" + counters[2] + "]");
        }

        return counters;
    }

    /**
     * Assessment of state of the grids associated with the appliance.
     * The state is inferred from the placement and replication states to
     * present a coarse level understanding of the state of the grids
     * associated with the appliance.
     */
    private void assessGridsHealthState()
    {
        String methodName = "assessGridsHealthState";
        int[] counters;
        Map<String, Object> indicators = new HashMap<String, Object>();
        indicators.put(StatusIndicatorsConstants.SUMMARY.NAME.name(),
                StatusIndicatorsConstants.STATUS.GRIDS_SUMMARY.name());

        // Counts PLACEMENT and REPLICATION while they are still top-level entries of
        // healthSummary. The removals below must stay after this call.
        counters = assessGridStateCounters(healthSummary);

        indicators.put(StatusIndicatorsConstants.SUMMARY.STATE.name(),
                String.valueOf(counters[0]));

        if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.WARNING
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[1]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "GRIDS_SUMMARY.WARNING.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));

        } else if (counters[0] == StatusIndicatorsConstants.STATE_VALUE.ABNORMAL
                .ordinal())
        {
            String[] params = new String[] { String.valueOf(counters[2]) };
            indicators.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(),
                    "GRIDS_SUMMARY.ABNORMAL.DETAILS");
            indicators.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(),
                    Arrays.asList(params));
        }

        // PLACEMENT and REPLICATION move from the top level into the grids summary. If one was not
        // written, remove returns null and null is stored under its key.
        indicators.put(StatusIndicatorsConstants.STATUS.PLACEMENT.name(),
                healthSummary.remove(StatusIndicatorsConstants.STATUS.PLACEMENT.name()));
        indicators.put(StatusIndicatorsConstants.STATUS.REPLICATION.name(),
                healthSummary.remove(StatusIndicatorsConstants.STATUS.REPLICATION.name()));
        // TIMESTAMP is copied rather than moved, so it also stays at the top level of
        // healthSummary.
        indicators.put(StatusIndicatorsConstants.STATUS.TIMESTAMP.name(),
                healthSummary.get(StatusIndicatorsConstants.STATUS.TIMESTAMP.name()));

        if (logger.isLoggable(Level.FINE))
        {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                    "GRIDS_SUMMARY: " + indicators
                            .toString());
        }

        healthSummary.put(StatusIndicatorsConstants.STATUS.GRIDS_SUMMARY
                .name(), indicators);
        if (logger.isLoggable(Level.FINEST) && indicators.keySet().size() > 0)
        {
            serialize(indicators, "grids-summary");
        }

    }

    /**
     * Estimates counters for the states of the grid indicators received.
     *
     * @param indicators
     * @return the highest state, the number of warnings and the number of abnormal states
     */
    private int[] assessGridStateCounters(Map<String, Object> indicators)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME,
                    "assessGridStateCounters", "indicators: " + indicators);
        }
        int[] counters = new int[3];
        int stateValue, maxState;
        maxState = StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal();
        Object obj;

        StatusIndicatorsConstants.STATUS key;

        int normal = 0;
        int warning = 0;
        int abnormal = 0;

        for (Entry<String, Object> entry : indicators.entrySet())
        {
            obj = entry.getValue();
            key = Enum.valueOf(StatusIndicatorsConstants.STATUS.class, entry
                    .getKey());
            // Only two entries are counted, so each count here is 0 to 2.
            if (!(key.equals(StatusIndicatorsConstants.STATUS.PLACEMENT)
                    || key.equals(StatusIndicatorsConstants.STATUS.REPLICATION)))
                continue;
            stateValue = Integer.valueOf((String)
                    ((Map<String, Object>) obj).get(StatusIndicatorsConstants.SUMMARY.STATE.name()));
            maxState = stateValue > maxState ? stateValue : maxState;
            switch (stateValue)
            {
            case 0:
                normal++;
                break;
            case 1:
                warning++;
                break;
            case 2:
                abnormal++;
            default:
                break;
            }
        }
        counters[0] = maxState;
        counters[1] = warning;
        counters[2] = abnormal;
        if (logger.isLoggable(Level.FINER))
        {
            LogHelper.log(logger, Level.FINER, CLASS_NAME,
                    "assessGridStateCounters",
                    "GRID - SUMMARY: [S:" + counters[0] +
                            ", W:" + counters[1] + ", E:" + counters[2]
                            + "]");
        }

        return counters;
    }

    /*
     * Turns system values into summary maps with NAME, STATE (a state ordinal as a string) and, where
     * set, MESSAGE_ID and PARAMETERS. statusChanges carries each indicator's last non-normal state
     * between assessments, so that a message can be flagged as a state change.
     */
    /**
     * Method to assess the system values and produce a summary of the system state and any extra details to be added to the content of the health
     * summary
     * 
     * @param pojoMap
     *            : a POJO containing all system state values to be assessed
     * @return a Map containing a summary of current System state
     */
    private Map<String, Object> assessSystemState(Map<String, Object> pojoMap) {

        // Each map key must be a SYSTEM constant name. The returned STATE is the highest state
        // among the CPU, intrusion and memory indicators.
        final String METHOD_NAME = "assessSystemState";

        // Both stay 0 when the map lacks the memory entries. Free 0 against total 0 fails both
        // thresholds and assesses as NORMAL.
        int memoryTotal = 0;
        int memoryFree = 0;
        StatusIndicatorsConstants.SYSTEM pojoEntry;

        Map<String, Object> systemSummary = new HashMap<String, Object>();
        systemSummary.put(StatusIndicatorsConstants.SUMMARY.NAME.name(), StatusIndicatorsConstants.STATUS.SYSTEM.name());
        // Placeholder only; the state is replaced by the highest indicator state once the counters
        // are known.
        systemSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal()));
        List<Map<String, Object>> sysIndicatorsList = new ArrayList<Map<String, Object>>();
        systemSummary.put(StatusIndicatorsConstants.STATUS.SYSTEM.name(), sysIndicatorsList);

        for (Entry<String, Object> entry : pojoMap.entrySet()) {

            Object entryValue = entry.getValue();

            // A key that is not a SYSTEM constant name makes Enum.valueOf throw
            // IllegalArgumentException, which ends the whole assessment. The default branch only
            // covers SYSTEM constants that have no case here.
            pojoEntry = Enum.valueOf(StatusIndicatorsConstants.SYSTEM.class, entry.getKey());

            switch (pojoEntry) {
                case TOTAL_MEMORY:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "TOTAL_MEMORY: " + entryValue);
                    }
                    // The value must be an Integer, and the same holds for FREE_MEMORY; any other
                    // type, including Long, throws ClassCastException.
                    memoryTotal = (Integer) entryValue;
                    break;

                case FREE_MEMORY:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "FREE_MEMORY: " + entryValue);
                    }
                    memoryFree = (Integer) entryValue;
                    break;

                case CPU_USAGE:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CPU_USAGE: " + entryValue);
                    }
                    // Indicators are added in map iteration order and the memory indicator is
                    // always added last; the order does not affect the counters.
                    sysIndicatorsList.add(assessSystemCPUState(entryValue));
                    break;

                case UPTIME:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "UPTIME: " + entryValue);
                    }
                    long uptime = (Long) entryValue;
                    break;

                case INTRUSION:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "INTRUSION: " + entryValue);
                    }
                    sysIndicatorsList.add(assessSystemIntrusionState((Boolean) entryValue));
                    break;

                case BATTERY_EXPIRATION_TIME:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "BATTERY_EXPIRATION_TIME: " + entryValue);
                    }
                    Date batteryExpiration = new Date((Long) entryValue);
                    break;

                default:
                    if (logger.isLoggable(Level.WARNING)) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { pojoEntry.toString() }));
                    }
                    break;
            }

        }

        // Assess system memory state (free memory/total memory)
        sysIndicatorsList.add(assessSystemMemoryState(memoryTotal, memoryFree));

        // Element 0 is the highest state found, element 1 the number of WARNING indicators and
        // element 2 the number of ABNORMAL ones.
        int[] sysStatesCounters = assessSystemStateCounters(sysIndicatorsList);

        // Now apply logic to the counters to build the required output

        systemSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(sysStatesCounters[0]));

        // Example: CPU at WARNING, memory at ABNORMAL and intrusion at NORMAL give counters [2, 1,
        // 1], so STATE becomes "2" and the ABNORMAL message carries "1".
        if (sysStatesCounters[0] == StatusIndicatorsConstants.STATE_VALUE.WARNING.ordinal()) {
            String[] msgParams = { String.valueOf(sysStatesCounters[1]) };
            systemSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), "SYSTEM_SUMMARY.WARNING.DETAILS");
            systemSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
        } else if (sysStatesCounters[0] == StatusIndicatorsConstants.STATE_VALUE.ABNORMAL.ordinal()) {
            String[] msgParams = { String.valueOf(sysStatesCounters[2]) };
            systemSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), "SYSTEM_SUMMARY.ABNORMAL.DETAILS");
            systemSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
        } else {
            systemSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(sysStatesCounters[0]));
        }

        // For debugging purposes, log the system summary to be included in the health summary
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "SYSTEM - SUMMARY: " + systemSummary);
        }

        return systemSummary;
    }

    /**
     * Method to help establish the general system status based on status-values provided from the assessments of individual values
     * 
     * @param sysIndicatorsList
     *            - a list containing status-values from the assessments of individual values included in the system pojo
     * @return a structure containing the System states (statusState; warningStates; abnormalStates). [WARNING: As for the moment the number of state
     *         values available for system are limited to [0 1 2], the maximum value will be returned on statusState]
     */
    private int[] assessSystemStateCounters(List<Map<String, Object>> sysIndicatorsList) {

        final String METHOD_NAME = "assessSystemStateCounters";
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "sysIndicatorsList: " + sysIndicatorsList);
        }

        // Starting the maximum at NORMAL means a negative state can never lower it. An empty list
        // gives [NORMAL ordinal, 0, 0].
        int systemStateMax = StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal(), normalCount = 0, warningCount = 0, abnormalCount = 0, iState = 0;
        int[] sysStatesCounters = new int[3];

        for (Map<String, Object> indicatorSummary : sysIndicatorsList) {
            // STATE is stored as the ordinal in string form; a missing or non-numeric STATE throws
            // NumberFormatException.
            iState = Integer.valueOf((String) indicatorSummary.get(StatusIndicatorsConstants.SUMMARY.STATE.name()));
            // We are not using any enumerator => ABNORMAL is 2 (the maximum value)
            systemStateMax = iState > systemStateMax ? iState : systemStateMax;
            // Relies on NORMAL, WARNING and ABNORMAL having ordinals 0, 1 and 2. A state outside
            // these still raises the maximum when it is larger, but it is not counted, which is
            // what trips the inconsistency warning below.
            switch (iState) {
                case 0: // NORMAL
                    normalCount++;
                    break;

                case 1: // WARNING
                    warningCount++;
                    break;

                case 2: // ABNORMAL
                    abnormalCount++;
                    break;

                default:
                    break;
            }
        }

        // Warn when the counters do not add up to the number of indicators
        if (logger.isLoggable(Level.WARNING) && normalCount + warningCount + abnormalCount != sysIndicatorsList.size()) {
            // The counts are only compared when WARNING is loggable.
            List<String> iParams = new ArrayList<String>();
            iParams.add(StatusIndicatorsConstants.STATUS.SYSTEM.name() + ": ");
            iParams.add("N=" + normalCount);
            iParams.add("W=" + warningCount);
            iParams.add("E=" + abnormalCount);
            iParams.add("T=" + sysIndicatorsList.size());
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT", iParams));
        }

        sysStatesCounters[0] = systemStateMax;
        sysStatesCounters[1] = warningCount;
        sysStatesCounters[2] = abnormalCount;

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "SYSTEM - SUMMARY: [S:" + systemStateMax + ", W:" + warningCount + ", E:" + abnormalCount + "]");
        }

        return sysStatesCounters;
    }

    /**
     * Method to assess the State of an individual System Value and produce a summary of the value status.
     * 
     * @param intrusionValue
     *            : current intrusion value
     * @return a Map representing the assessment result
     */
    private Map<String, Object> assessSystemIntrusionState(Boolean intrusionValue) {

        // A null value is ABNORMAL, true is WARNING and false is NORMAL. In the NORMAL branch
        // containsKey is tested first, so an indicator with no record neither counts as changed
        // nor gets recorded. The record is removed only after isStatusChanged has compared it, so
        // the next non-normal reading always counts as a change.
        final String METHOD_NAME = "assessSystemIntrusionState";

        // Create summary map and include the indicator's NAME
        Map<String, Object> intrusionSummary = new HashMap<String, Object>();
        intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.NAME.name(), StatusIndicatorsConstants.SYSTEM.INTRUSION.name());

        if (intrusionValue == null) {
            intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.ABNORMAL.ordinal()));
            // determine if this is a state-change
            boolean isStateChange = isStatusChanged(StatusIndicatorsConstants.SYSTEM.INTRUSION.name(), StatusIndicatorsConstants.STATE_VALUE.ABNORMAL);
            // LogSevere and populate the content with the message
            intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, METHOD_NAME, "SYSTEM_INTRUSION_ASSESSMENT.ABNORMAL", isStateChange));
        } else {
            // Unboxes intrusionValue, which is non-null in this branch.
            if (Boolean.valueOf(intrusionValue)) {
                intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.WARNING.ordinal()));
                // determine if this is a state-change
                boolean isStateChange = isStatusChanged(StatusIndicatorsConstants.SYSTEM.INTRUSION.name(), StatusIndicatorsConstants.STATE_VALUE.WARNING);
                // logWarning and populate the content with the message
                intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.WARNING, METHOD_NAME, "SYSTEM_INTRUSION_ASSESSMENT.WARNING", isStateChange));
            } else {
                // Intrusion alert has been removed!
                intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal()));
                // determine if this is a state-change
                // Only an indicator already recorded in statusChanges can report a change back to normal
                boolean isStateChange = statusChanges.containsKey(StatusIndicatorsConstants.SYSTEM.INTRUSION.name()) && isStatusChanged(StatusIndicatorsConstants.SYSTEM.INTRUSION.name(), StatusIndicatorsConstants.STATE_VALUE.NORMAL);
                // logInfo and populate the content with the message
                intrusionSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, METHOD_NAME, "SYSTEM_INTRUSION_ASSESSMENT.NORMAL", isStateChange));
                // IMPORTANT! REMOVE INDICATOR FROM THE statusChanges.
                statusChanges.remove(StatusIndicatorsConstants.SYSTEM.INTRUSION.name());
            }
        }

        // For debugging purposes, log the system summary to be included in the health summary
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "SYSTEM.INTRUSION - SUMMARY: " + intrusionSummary);
        }

        return intrusionSummary;
    }

    /**
     * Method to check if an indicator has a state that is different from a previously captured one
     * 
     * @param statusIndicator
     *            - the desired indicator
     * @param currentState
     *            - its new status
     * @return true when the indicator has modified its state
     */
    private boolean isStatusChanged(String statusIndicator, StatusIndicatorsConstants.STATE_VALUE currentState) {

        // Always records currentState for the indicator, even when it reports no change, so every
        // call has a side effect. It returns true when there is no previous health summary, when
        // the indicator has no record yet, or when the recorded name differs from
        // currentState.name(), compared ignoring case. Both lastHealthSummary and statusChanges
        // must be set before the first call.
        final String METHOD_NAME = "isStatusChanged";

        boolean isStateChange = false;

        // Without a previous health summary every indicator counts as changed
        if (lastHealthSummary.isEmpty()) {
            isStateChange = true;
        } else {
            // An indicator not yet recorded in statusChanges counts as changed
            if (statusChanges.isEmpty()) {
                isStateChange = true;
            } else if (statusChanges.keySet().contains(statusIndicator)) {
                if (statusChanges.keySet().contains(statusIndicator) && statusChanges.get(statusIndicator).toString().equalsIgnoreCase(currentState.name())) {
                    // same state as recorded before: no change
                } else {
                    if (logger.isLoggable(Level.FINE) && statusChanges.keySet().contains(statusIndicator)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "previous [" + statusIndicator + "] status: " + statusChanges.get(statusIndicator).toString());
                    }
                    isStateChange = true;
                }
            } else {
                isStateChange = true;
            }
        }

        // Record the current state of the indicator
        statusChanges.put(statusIndicator, currentState.name());

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, " @ [" + statusIndicator + "]: " + currentState + "  >  isStatusChanged: " + isStateChange);
        }

        return isStateChange;
    }

    /**
     * Method to assess the State of an individual System Value and produce a summary of the value status.
     * 
     * @param cpuValue
     *            : individual CPU usage values gathered for the different periods of time
     * @return a Map representing the assessment result
     */
    private Map<String, Object> assessSystemCPUState(Object cpuValue) {

        // cpuValue must be a Map from a period in seconds to a usage percentage, and only the
        // 600-second entry is used. Usage from 91 to 100 is ABNORMAL, 81 to 90 is WARNING, and
        // every other value is NORMAL; for example 95 gives ABNORMAL, 85 WARNING and 80 NORMAL.
        // The NORMAL branch follows the same record-and-remove rule as the intrusion assessment.
        final String METHOD_NAME = "assessSystemCPUState";

        // Create summary map and include the indicator's NAME
        Map<String, Object> cpuSummary = new HashMap<String, Object>();
        cpuSummary.put(StatusIndicatorsConstants.SUMMARY.NAME.name(), StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name());

        // Stays 0 when no 600-second entry exists, which assesses as NORMAL.
        int cpuPercent = 0;
        boolean isStateChanged = false;
        @SuppressWarnings("unchecked")
        Set<Entry<Integer, Integer>> cpuSet = ((Map<Integer, Integer>) cpuValue).entrySet();

        // Use the value measured over a period of 600 seconds
        for (Entry<Integer, Integer> iCPU : cpuSet) {
            // Unboxes the key; a null key throws NullPointerException.
            int silSeconds = Integer.valueOf(iCPU.getKey());
            if (silSeconds == 600) {
                cpuPercent = Integer.valueOf(iCPU.getValue());
                break;
            }
        }

        // Internal data to be passed to the logging methods
        String[] msgParams = { String.valueOf(cpuPercent) };

        // Performing the assessment of System CPU usage
        if (cpuPercent > 90 && cpuPercent <= 100) {
            // Update the summary accordingly
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.ABNORMAL.ordinal()));
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
            // determine if this is a state-change
            isStateChanged = isStatusChanged(StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name(), StatusIndicatorsConstants.STATE_VALUE.ABNORMAL);
            // LogSevere and populate the content with the message
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, METHOD_NAME, "SYSTEM_CPU_LOAD_ASSESSMENT.ABNORMAL", msgParams, isStateChanged));
        } else if (cpuPercent > 80 && cpuPercent <= 90) {
            // Update the summary accordingly
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.WARNING.ordinal()));
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
            // determine if this is a state-change
            isStateChanged = isStatusChanged(StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name(), StatusIndicatorsConstants.STATE_VALUE.WARNING);
            // logWarning and populate the content with the message
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.WARNING, METHOD_NAME, "SYSTEM_CPU_LOAD_ASSESSMENT.WARNING", msgParams, isStateChanged));
        } else {
            // Update the summary accordingly
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal()));
            // determine if this is a state-change
            // Only an indicator already recorded in statusChanges can report a change back to normal
            isStateChanged = statusChanges.containsKey(StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name()) && isStatusChanged(StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name(), StatusIndicatorsConstants.STATE_VALUE.NORMAL);
            // logInfo and populate the content with the message
            cpuSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, METHOD_NAME, "SYSTEM_CPU_LOAD_ASSESSMENT.NORMAL", isStateChanged));
            // IMPORTANT! REMOVE INDICATOR FROM THE statusChanges.
            statusChanges.remove(StatusIndicatorsConstants.SYSTEM.CPU_USAGE.name());
        }

        // For debugging purposes, log the system summary to be included in the health summary
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "SYSTEM.CPU_USAGE - SUMMARY: " + cpuSummary);
        }

        return cpuSummary;
    }

    /**
     * Method to assess the State of an individual System Value from SYSTEM POJO and produce a summary of the value status.
     * 
     * @param total
     *            : total system memory
     * @param free
     *            : free system memory
     * @return a Map representing the assessment result
     */
    private Map<String, Object> assessSystemMemoryState(long total, long free) {

        // Thresholds are fractions of total: free below 10% is ABNORMAL and free below 20% is
        // WARNING. With total 1000, free 99 is ABNORMAL, 100 to 199 is WARNING and 200 or more is
        // NORMAL. The NORMAL branch follows the same record-and-remove rule as the intrusion
        // assessment.
        final String METHOD_NAME = "assessSystemMemoryState";

        // Create summary map and include the indicator's NAME
        Map<String, Object> freeSummary = new HashMap<String, Object>();
        // The memory indicator is named and tracked in statusChanges under FREE_MEMORY, not
        // TOTAL_MEMORY.
        freeSummary.put(StatusIndicatorsConstants.SUMMARY.NAME.name(), StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name());

        // Internal data to be passed to the logging methods
        String[] msgParams = { String.valueOf(free), String.valueOf(total) };

        // Performing the assessment of System Memory State (free/total - % of memory)
        if (free < total * .1) {
            // Update the summary accordingly
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.ABNORMAL.ordinal()));
            // PARAMETERS holds free first, then total.
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
            // determine if this is a state-change
            boolean isStateChanged = isStatusChanged(StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name(), StatusIndicatorsConstants.STATE_VALUE.ABNORMAL);
            // LogSevere and populate the content with the message
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, METHOD_NAME, "SYSTEM_MEMORY_ASSESSMENT.ABNORMAL", msgParams, isStateChanged));

        } else if (free < total * .2) {
            // Update the summary accordingly
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.WARNING.ordinal()));
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.PARAMETERS.name(), Arrays.asList(msgParams));
            // determine if this is a state-change
            boolean isStateChanged = isStatusChanged(StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name(), StatusIndicatorsConstants.STATE_VALUE.WARNING);
            // logWarning and populate the content with the message
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.WARNING, METHOD_NAME, "SYSTEM_MEMORY_ASSESSMENT.WARNING", msgParams, isStateChanged));
        } else {
            // Update the summary accordingly
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.STATE.name(), String.valueOf(StatusIndicatorsConstants.STATE_VALUE.NORMAL.ordinal()));
            // determine if this is a state-change
            // Only an indicator already recorded in statusChanges can report a change back to normal
            boolean isStateChanged = statusChanges.containsKey(StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name()) && isStatusChanged(StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name(), StatusIndicatorsConstants.STATE_VALUE.NORMAL);
            // logInfo and populate the content with the message
            freeSummary.put(StatusIndicatorsConstants.SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, METHOD_NAME, "SYSTEM_MEMORY_ASSESSMENT.NORMAL", isStateChanged));
            // IMPORTANT! REMOVE INDICATOR FROM THE statusChanges.
            statusChanges.remove(StatusIndicatorsConstants.SYSTEM.FREE_MEMORY.name());
        }

        // For debugging purposes, log the system summary to be included in the health summary
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "SYSTEM.FREE_MEMORY - SUMMARY: " + freeSummary);
        }

        return freeSummary;
    }


    /*
     * The Health Status Monitor performs a self-assessment of the health state of the resources available
     * to the node.
     *
     *  Note: The health state and the self-assessment are defined in {@link StatusIndicatorsConstants}
     */
  /**
   * Assess the overall state of the network resources available to the node, based on
   * the network readiness and the results obtained from the individual assessments of the ethernet
   * interfaces and the DNS servers, for the corresponding scan results.
   *
   * @param networkState - The scan result from the latest assessment of the network interface resources.
   *
   * @return A map containing the name of the resource, the state value for this resource on the node,
   *         the corresponding message id together with its parameters (if any).
   */
  @SuppressWarnings( { "unchecked" })
  private Map<String, Object> assessNetworkState (Map<String, Object> networkState) {

    String methodName = "assessNetworkState";

    Map networkMap = new HashMap<String, Object>();
    networkMap.put(SUMMARY.NAME.name(), STATUS.NETWORK.name());

    boolean networkReady = false;
    // Iterate over individual keys in the scan result: NETWORK_READY, DNS_DOMAINS, DNS_SERVERS,
    // ETHERNET and AGGREGATE
    for (Map.Entry<String, Object> entry : networkState.entrySet()) {
      Object localValue = entry.getValue();

      // valueOf throws IllegalArgumentException for a key that is not a NETWORK constant. The
      // default branch is reached only for constants without a case here.
      switch (NETWORK.valueOf(NETWORK.class, entry.getKey())) {
        case NETWORK_READY:
          // If set to "false", the state of the NETWORK is set to ABNORMAL.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.NETWORK_READY.name() + ": " + localValue);
          // A null value fails on unboxing. If the key is absent, networkReady stays false and the
          // network is assessed as ABNORMAL.
          networkReady = (Boolean) localValue;
          networkMap.put(NETWORK.NETWORK_READY.name(), networkReady);
          break;
        case DNS_DOMAINS:
          // The list of DNS domains is not processed.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.DNS_DOMAINS.name() + ": " + localValue);
          List<String> dnsDomains = (List<String>) localValue;
          break;
        case DNS_SERVERS:
          // List of DNS servers. Determine the overall state based on the state of each point of contact.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.DNS_SERVERS.name() + ": " + localValue);
          networkMap.put(NETWORK.DNS_SERVERS.name(), assessDNSServersState((List)localValue));
          break;
        case ETHERNET:
          // Set of Ethernet interfaces.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.ETHERNET.name() + ": " + localValue);
          // ETHERNET is assessed with isAggregate false, which is what allows its state to become
          // ABNORMAL.
          networkMap.put(NETWORK.ETHERNET.name(), assessNetworkInterfaces(false, (List)localValue));
          break;
        case AGGREGATE:
          // Set of Aggregate interfaces.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.AGGREGATE.name() + ": " + localValue);
          networkMap.put(NETWORK.AGGREGATE.name(), assessNetworkInterfaces(true, (List)localValue));
          break;
        default:
          if (logger.isLoggable(Level.WARNING)) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                          getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { NETWORK.valueOf(NETWORK.class, entry.getKey()).toString() }));
          }
      }
    }

    // The current assessment array is used to keep a tab on the current state of the network and to track the
    // number of WARNING and ABNORMAL states.
    int[] assessment = new int[3];
    // The network starts at NORMAL only when ready. An unready network already counts as one
    // ABNORMAL result.
    if (networkReady == true) {
      assessment[0] = STATE_VALUE.NORMAL.ordinal();
    } else {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;
    }

    // Determine the state of the DNS servers to ascertain the effect it has on the health state of the network.
    // An entire list of "normal" DNS servers leads to a NORMAL state, an entire list of "abnormal" DNS servers
    // leads to an ABNORMAL state and any combination of normal and abnormal DNS servers leads to a WARNING state.
    Map dnsMap = (Map)networkMap.get(NETWORK.DNS_SERVERS.name());
    // Both DNS_SERVERS and ETHERNET must have been present in the scan result; otherwise the map
    // is null and this throws NullPointerException. The state string holds an ordinal written by
    // String.valueOf, so it parses back to an int.
    int dnsStateValue = Integer.valueOf((String)dnsMap.get(SUMMARY.STATE.name()));
    // Values above 1 map to ABNORMAL, exactly 1 to WARNING, and anything else to NORMAL. This
    // relies on STATE_VALUE ordinals being ordered NORMAL, WARNING, ABNORMAL.
    int dnsState = (dnsStateValue > 1) ? STATE_VALUE.ABNORMAL.ordinal() : (dnsStateValue > 0) ? STATE_VALUE.WARNING.ordinal() : STATE_VALUE.NORMAL.ordinal();
    if (dnsState == STATE_VALUE.ABNORMAL.ordinal()) {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;               // Track the number of ABNORMAL states
    } else if (dnsState == STATE_VALUE.WARNING.ordinal()) {
      assessment[0] = Math.max(assessment[0], STATE_VALUE.WARNING.ordinal());
      assessment[1]++;                // Track the number of WARNING states
    }

    // Determine the state of the Ethernet (MGT and/or ETH) interfaces to ascertain the effect it has on the health state of the network.
    // The Aggregate interfaces are not being considered for this assessment.
    Map ethernetMap = (Map)networkMap.get(NETWORK.ETHERNET.name());
    int ethernetStateValue = Integer.valueOf((String)ethernetMap.get(SUMMARY.STATE.name()));
    int ethernetState = (ethernetStateValue > 1) ? STATE_VALUE.ABNORMAL.ordinal() : (ethernetStateValue > 0) ? STATE_VALUE.WARNING.ordinal() : STATE_VALUE.NORMAL.ordinal();
    if (ethernetState == STATE_VALUE.ABNORMAL.ordinal()) {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;
    } else if (ethernetState == STATE_VALUE.WARNING.ordinal()) {
      assessment[0] = Math.max(assessment[0], STATE_VALUE.WARNING.ordinal());
      assessment[1]++;
    }


    // Slot 0 holds the worst state of the checks. Slot 1 counts WARNING
    // results and slot 2 counts ABNORMAL results.
    networkMap.put(SUMMARY.STATE.name(), String.valueOf(assessment[0]));
    // Set the summary message, with the number of WARNING or ABNORMAL states as its parameter.
    if (assessment[0] == STATE_VALUE.WARNING.ordinal()) {
      String[] params = new String[] { String.valueOf(assessment[1]) };
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.WARNING.DETAILS");
      networkMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
    } else if (assessment[0] == STATE_VALUE.ABNORMAL.ordinal()) {
      String[] params = new String[] { String.valueOf(assessment[2]) };
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.ABNORMAL.DETAILS");
      networkMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
    } else {
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.NORMAL");
    }

    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK - SUMMARY: " + networkMap);
    return networkMap;
  }


  /**
   * Assess the state of the DNS servers based on the results obtained from the assessment of these datapoints.
   *
   * @param dnsServers - The list containing the name and the latest scan result encompassing the status of the DNS
   *                     servers "pingable" (and DNS resolvable) from the node.
   *
   * @return A map containing the overall state and the relevant message, along with the
   *         DNS servers configured on the node, and the state for each of these servers.
   */
  private Map<String, Object> assessDNSServersState (List<Map> dnsServers) {

    String methodName = "assessDNSServersState";

    // The summary map contains the overall state of the servers, the message describing it and a list with
    // the name, state and message of each server.
    Map<String, Object> summaryMap = new HashMap<String, Object>();
    List<Map> dnsServersList = new ArrayList<Map>();

    int abnormalCount = 0;
    List<String> abnormalList = new ArrayList<String>();


    // Iterate over each (MAP, containing keys: NAME, PING_OK and RESOLVE_OK) of dnsServers.
    for (Map dnsServerEntry : dnsServers) {   // each dnsServer entry

      Map loMap = new HashMap();
      // A missing NAME key leaves the name as an empty string, which is still used as the list
      // entry and status key.
      String dnsServer = "";
      boolean pingOK = false;
      boolean resolveOK = false;

      // Determine whether the point of contact is "pingable" or not, and if it is
      // DNS Resolvable or not.
      for (Map.Entry<String, Object> entry : (Set<Map.Entry>) dnsServerEntry.entrySet()) {

        switch (DNS_SERVERS.valueOf(DNS_SERVERS.class, entry.getKey())) {
          case NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.NAME.name() + ": " + entry);
            dnsServer = (String) entry.getValue();
            break;
          case PING_OK:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.PING_OK.name() + ": " + entry);
            pingOK = (Boolean) entry.getValue();
            break;
          case RESOLVE_OK:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.RESOLVE_OK.name() + ": " + entry);
            resolveOK = (Boolean) entry.getValue();
            break;
          default:
            if (logger.isLoggable(Level.WARNING)) {
              LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { DNS_SERVERS.valueOf(DNS_SERVERS.class, entry.getKey()).toString() }));
            }
        }
      }


      loMap.put(SUMMARY.NAME.name(), dnsServer);
      String[] params = new String[] { String.valueOf(dnsServer) };
      // Both a "ping" and a DNS resolve are required to be successful to ascertain the validity of these
      // points of contact.
      if (pingOK == true && resolveOK == true) {
        loMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
        // Recovery drops the entry kept under this server's name, so statusChanges holds only
        // servers that last failed.
        if (statusChanges.containsKey(dnsServer)) {
          statusChanges.remove(dnsServer);
        }
      } else {
        abnormalList.add(dnsServer);
        abnormalCount++;

        // A single server is never marked ABNORMAL; only the summary can be.
        loMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.WARNING.ordinal()));
        loMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        loMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.WARNING, methodName, "NETWORK_DNS_ASSESSMENT.WARNING", params, isStatusChanged(dnsServer, STATE_VALUE.WARNING)));
      }

      dnsServersList.add(loMap);
    }


    // If all DNS servers in the list fail the ping or resolve check, the state is set to ABNORMAL, else if
    // some of them fail, the state is set to WARNING. If none of them fails, the state is set to NORMAL.
    if (abnormalCount == dnsServers.size()) {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
      summaryMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, methodName, "NETWORK_DNS_ASSESSMENT.ABNORMAL", new String[] { abnormalList.toString() },
                                                             isStatusChanged(NETWORK.DNS_SERVERS.name(), STATE_VALUE.ABNORMAL)));
    } else if (abnormalCount != 0) {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.WARNING.ordinal()));
    } else {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
      // The && short-circuits, so isStatusChanged is called only when an entry exists under the
      // key. The ABNORMAL branch above records the summary under the same DNS_SERVERS key.
      summaryMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, methodName, "NETWORK_DNS_ASSESSMENT.NORMAL", (statusChanges.containsKey(NETWORK.DNS_SERVERS.name()) && isStatusChanged(NETWORK.DNS_SERVERS.name(), STATE_VALUE.NORMAL))));
      statusChanges.remove(NETWORK.DNS_SERVERS.name());
    }

    summaryMap.put(NETWORK.DNS_SERVERS.name(), dnsServersList);

    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK.DNS_SERVERS - SUMMARY: " + summaryMap);
    return summaryMap;
  }


  /**
   * Assess the state of the network interfaces, both ethernet and aggregate based on the results obtained from
   * its individual assessment.
   *
   * @param isAggregate - 'true' to assess aggregate interfaces, 'false' to assess ethernet interfaces.
   * @param networkInterfaces - The list containing the name, full name and the latest scan result for the network
   *                            interfaces (both Ethernet and Aggregate) available to the node.
   *
   * @return A map containing the name of the network interface category and a description detailing the state of
   *         the network interface category.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> assessNetworkInterfaces (boolean isAggregate, List<Map> networkInterfaces) {

    String methodName = "assessNetworkInterfaceState";

    Map<String, Object> networkInterfaceMap = new HashMap<String, Object>();

    int mgtActive = 0;
    int ethActive = 0;
    List activeInterfaces = new ArrayList();

    // Iterate over each (MAP, containing keys: NAME, FULL_NAME and COMM_STATUS) of the network interfaces.
    for (Map niEntry : networkInterfaces) {   // each E/A

      Map niMap = new HashMap();

      int ni = 0;
      Object niValue = null;
      String fullName = null;

      // Determine whether the link state, operational state and the carrier signal for each interface is up or not.
      for (Map.Entry<String, Object> entry : (Set<Map.Entry>) niEntry.entrySet()) {

        niValue = entry.getValue();
        // An unknown key throws IllegalArgumentException rather than reaching the default branch.
        switch (ETHERNET_INTERFACE_STATUS.valueOf(ETHERNET_INTERFACE_STATUS.class, entry.getKey())) {
          case NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.NAME.name() + ": " + niValue);
            String name = (String) niValue;
            break;
          case FULL_NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.FULL_NAME.name() + ": " + niValue);
            fullName = (String) niValue;
            break;
          case COMM_STATUS:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.COMM_STATUS.name() + ": " + niValue);

            // The COMM_STATUS value must be a List of Maps. Later entries overwrite keys set by
            // earlier ones in niMap.
            for (Map cstat : (List<Map>)niValue) {
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.OpState.name())) {
                String opState = (String)cstat.get(NETWORK_INTERFACE_PARAMS.OpState.name());
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, NETWORK_INTERFACE_PARAMS.OpState.name() + ": " + opState);
                if ("[Up]".equalsIgnoreCase(opState)) {
                  niMap.put(NETWORK_INTERFACE_PARAMS.OpState.name(), STATE_VALUE.NORMAL.name());
                }
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.index.name())) {
                String index = (String)cstat.get(NETWORK_INTERFACE_PARAMS.index.name());
                // carrier takes precedence: members and primary are read only for aggregates whose
                // entry has no carrier.
                if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.carrier.name())) {
                  String carrier = (String)cstat.get(NETWORK_INTERFACE_PARAMS.carrier.name());
                  niMap.put(NETWORK_INTERFACE_PARAMS.carrier.name(), carrier);
                  LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + index + ", " + carrier + "}");
                } else if (isAggregate && cstat.containsKey(NETWORK_INTERFACE_PARAMS.members.name())) {
                  String members = (String)cstat.get(NETWORK_INTERFACE_PARAMS.members.name());
                  // primary is read without checking its key, so it may be stored as null.
                  String primary = (String)cstat.get(NETWORK_INTERFACE_PARAMS.primary.name());
                  niMap.put(NETWORK_INTERFACE_PARAMS.members.name(), members);
                  niMap.put(NETWORK_INTERFACE_PARAMS.primary.name(), primary);
                  LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + index + ", " + members + ", " + primary + "}");
                }
                niMap.put(NETWORK_INTERFACE_PARAMS.index.name(), index);
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.addr.name())) {
                String addr = (String)cstat.get(NETWORK_INTERFACE_PARAMS.addr.name());
                String cls = (String)cstat.get(NETWORK_INTERFACE_PARAMS.CLASS.name());
                // The address is stored under the value of its CLASS key. Several addresses of the
                // same class overwrite each other, and the last one wins.
                niMap.put(cls, addr);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + addr + ", " + cls + "}");
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.port.name())) {
                // Link is read only from an entry that also has a port. An interface with no such
                // entry never has Link "on" and so cannot be active.
                String link = (String)cstat.get(NETWORK_INTERFACE_PARAMS.Link.name());
                String port = (String)cstat.get(NETWORK_INTERFACE_PARAMS.port.name());
                niMap.put(NETWORK_INTERFACE_PARAMS.Link.name(), link);
                niMap.put(NETWORK_INTERFACE_PARAMS.port.name(), port);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + link + ", " + port + "}");
              }
            }

            break;
          default:
            if (logger.isLoggable(Level.WARNING)) {
              LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { ETHERNET_INTERFACE_STATUS.valueOf(ETHERNET_INTERFACE_STATUS.class, entry.getKey()).toString() }));
            }
        }
      }


      // OpState is put into niMap only when the scan reported "[Up]" (case ignored), so interfaces
      // that are not up are dropped entirely. An up interface counts as active only with Link "on"
      // and carrier "true".
      if (niMap.containsKey(NETWORK_INTERFACE_PARAMS.OpState.name())) {
        if ("on".equals(niMap.get(NETWORK_INTERFACE_PARAMS.Link.name())) && "true".equals(niMap.get(NETWORK_INTERFACE_PARAMS.carrier.name()))) {
          activeInterfaces.add(fullName);
          networkInterfaceMap.put(fullName, niMap);
          // fullName must be present for every active interface, or this throws
          // NullPointerException. "mgt" is tested before "eth", so a name containing both sets
          // only mgtActive. Either flag alone makes the ETHERNET state NORMAL.
          if (fullName.indexOf("mgt") != -1) {
            mgtActive = 1;
          } else if (fullName.indexOf("eth") != -1) {
            ethActive = 1;
          }
        } else if (niMap.containsKey(NETWORK_INTERFACE_PARAMS.members.name())) {
          networkInterfaceMap.put(fullName, niMap);
        }
      }
    }


    // The "ethernet" interfaces are considered to be healthy if either the management and/or the ethernet interface
    // is active. The aggregate interfaces are always considered to be healthy.
    if (isAggregate) {
      networkInterfaceMap.put(SUMMARY.NAME.name(), NETWORK.AGGREGATE.name());
      networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));

    } else {
      networkInterfaceMap.put(SUMMARY.NAME.name(), NETWORK.ETHERNET.name());
      String[] params = new String[] { activeInterfaces.toString() };
      // ABNORMAL here carries no PARAMETERS. NORMAL lists the full names of the active interfaces
      // as its parameter.
      if (mgtActive == 0 && ethActive == 0) {
        networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
        networkInterfaceMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, methodName, "NETWORK_INTERFACES_ASSESSMENT.ABNORMAL",
                                                                    isStatusChanged(ETHERNET.ETHERNET_INTERFACE_STATUS.name(), STATE_VALUE.ABNORMAL)));
      } else {
        networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
        networkInterfaceMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        // As in the DNS check, isStatusChanged runs only when an ABNORMAL entry was recorded. The
        // entry is then removed so a later outage is recorded again.
        networkInterfaceMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, methodName, "NETWORK_INTERFACES_ASSESSMENT.NORMAL", params,
                                                                    (statusChanges.containsKey(ETHERNET.ETHERNET_INTERFACE_STATUS.name()) && isStatusChanged(ETHERNET.ETHERNET_INTERFACE_STATUS.name(), STATE_VALUE.NORMAL))));
        statusChanges.remove(ETHERNET.ETHERNET_INTERFACE_STATUS.name());
      }
    }


    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK.ETHERNET/AGGREGATE - SUMMARY: " + networkInterfaceMap);
    return networkInterfaceMap;
  }


    /*
     * Rates sensor groups and flash usage as NORMAL, WARNING or ABNORMAL and builds summary maps whose
     * STATE is the ordinal as text.
     */
	/**
	 * Assesses the state of the sensors
	 * 
	 * @param systemStatus
	 *            Health state of various hardware component
	 * 
	 * @return Status of the sensors
	 */
	private Map<String, Object> assessSensorsState(
			Map<String, Object> systemStatus) {
		String sourceName = "Sensors status";

		Map<String, Object> summary = new HashMap<String, Object>();
		summary.put(SUMMARY.NAME.name(), STATUS.SENSORS.name());
		// summary[0] = state
		// summary[1] = nbr of WARNING states
		// summary[2] = nbr of ABNORMAL states
		int[] sensorsSummary = new int[3];

		for (Entry<String, Object> entry : systemStatus.entrySet()) {
			List<Map> indicatorStates = new ArrayList<Map>();
			Object indicatorStatus = entry.getValue();
			// Enum.valueOf throws IllegalArgumentException for a key with no constant, so the
			// default branch only handles constants not listed in the switch.
			SENSORS indicatorKey = Enum.valueOf(SENSORS.class,
					entry.getKey());
			// The list is put into the summary while still empty; assessSensorStateCounters fills
			// this same list object, so the entries appear in the summary.
			summary.put(indicatorKey.name(), indicatorStates);
			switch (indicatorKey) {
			case FAN:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"FAN sensors: " + indicatorStatus);

				break;
			case POWER:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"POWER sensors: " + indicatorStatus);
				break;
			case TEMPERATURE:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"TEMPERATURE sensors: " + indicatorStatus);
				break;
			case VOLTAGE:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"VOLTAGE sensors: " + indicatorStatus);

				break;
			default:
				if (logger.isLoggable(Level.WARNING))
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							sourceName,
							getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN",
									new String[] { indicatorKey.toString() }));
				break;
			}
			int[] indicatorSummary = assessSensorStateCounters(
					indicatorStates, indicatorStatus, indicatorKey);
			// The overall state is the highest group state. This relies on STATE_VALUE ordinals
			// rising with severity, as the 0, 1, 2 cases in assessSensorStateCounters assume.
			// Counts add up across groups.
			sensorsSummary[0] = indicatorSummary[0] > sensorsSummary[0] ? indicatorSummary[0]
					: sensorsSummary[0]; // set the state to the highest value
			// of the current group
			sensorsSummary[1] += indicatorSummary[1];
			sensorsSummary[2] += indicatorSummary[2];
		}

		// STATE is stored as the ordinal in string form; assessSensorStateCounters parses
		// per-sensor STATE back with Integer.valueOf, so it must stay numeric text.
		summary.put(SUMMARY.STATE.name(), String.valueOf(sensorsSummary[0]));
		// Only the count for the winning severity is reported. FAN with two warnings and POWER
		// with one abnormal give state 2 and parameter "1". A NORMAL summary gets no MESSAGE_ID or
		// PARAMETERS.
		if (sensorsSummary[0] == STATE_VALUE.WARNING.ordinal()) {
			String[] messageParameters = new String[1];
			messageParameters[0] = String.valueOf(sensorsSummary[1]);
			summary.put(SUMMARY.MESSAGE_ID.name(),
					"SENSORS_SUMMARY.WARNING.DETAILS");
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(messageParameters));
		} else if (sensorsSummary[0] == STATE_VALUE.ABNORMAL.ordinal()) {
			String[] messageParameters = new String[1];
			messageParameters[0] = String.valueOf(sensorsSummary[2]);
			summary.put(SUMMARY.MESSAGE_ID.name(),
					"SENSORS_SUMMARY.ABNORMAL.DETAILS");
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(messageParameters));
		}
		if (logger.isLoggable(Level.FINEST))
			LogHelper
					.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"SENSORS - SUMMARY: " + summary);
		return summary;
	}

	/**
	 * Assess the states of individual values of the sensors
	 * 
	 * @param indicatorStates
	 *            list receiving the state of each sensor value
	 * @param indicatorValues
	 *            values for a given sensor
	 * @param indicatorKey
	 *            sensor key
	 * 
	 * @return state of the sensor
	 */
	@SuppressWarnings("unchecked")
	private int[] assessSensorStateCounters(List<Map> indicatorStates,
			Object indicatorValues, SENSORS indicatorKey) {
		String sourceName = "Sensors status counters";
		if (logger.isLoggable(Level.FINEST)) {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
					"indicatorStates: " + indicatorValues);
		}

		Map<String, Object> indicatorSummary;
		int indicatorValue;

		// summary[0] = state
		// summary[1] = nbr of WARNING states
		// summary[2] = nbr of ABNORMAL states
		int[] summary = new int[3];
		int state = STATE_VALUE.NORMAL.ordinal();
		int nbNormalStates = 0, nbWarningStates = 0, nbAbnormalStates = 0;

		// The value must be a list of maps, or the cast fails on iteration. An empty list gives
		// state NORMAL with zero counts.
		List<Map<String, Object>> listofStatus = (List<Map<String, Object>>) indicatorValues;
		for (Map indicatorStatus : listofStatus) {
			// Get the state for each indicator value
			indicatorSummary = assessSensorState(indicatorKey, indicatorStatus);
			indicatorValue = Integer.valueOf((String) indicatorSummary
					.get(SUMMARY.STATE.name()));
			state = indicatorValue > state ? indicatorValue : state; // set the
			// state to
			// the
			// highest
			// value
			// of the
			// current
			// group

			switch (indicatorValue) {
			// The cases match the NORMAL, WARNING and ABNORMAL ordinals. Any other value raises
			// the group state but is not counted, which the check below then reports.
			case 0:
				nbNormalStates++;
				break;
			case 1:
				nbWarningStates++;
				break;
			case 2:
				nbAbnormalStates++;
				break;
			}
			indicatorStates.add(indicatorSummary);
		}

		// Sanity check to make sure all states are accounted properly
		if (logger.isLoggable(Level.WARNING)
				&& (nbNormalStates + nbWarningStates + nbAbnormalStates != listofStatus
						.size())) {
			List<String> messageParameters = new ArrayList<String>();
			messageParameters.add(indicatorKey.name() + ": ");
			messageParameters.add("N=" + nbNormalStates);
			messageParameters.add("W=" + nbWarningStates);
			messageParameters.add("E=" + nbAbnormalStates);
			messageParameters.add("T=" + listofStatus.size());
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, sourceName,
					getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT",
							messageParameters));
		}
		summary[0] = state;
		summary[1] = nbWarningStates;
		summary[2] = nbAbnormalStates;

		if (logger.isLoggable(Level.FINEST))
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
					indicatorKey + " - SUMMARY: [S:" + state + ", W:"
							+ nbWarningStates + ", E:" + nbAbnormalStates + "]");
		return summary;
	}

	/**
	 * Assess the state for a sensor
	 * 
	 * @param indicatorKey
	 *            sensor key
	 * @param sensorStatus
	 *            properties for a given sensor
	 * 
	 * @return state of the sensor
	 */
	private Map<String, Object> assessSensorState(SENSORS indicatorKey,
			Map<String, Object> sensorStatus) {
		String sourceName = "Sensor status";
		// Defaults to false, so a sensor without an IS_OK entry is rated WARNING.
		Boolean isOk = false;
		String sensorReading = null, indicatorName = null;
		Double lowerCritical = null, lowerNonCritical = null, lowerFatal = null, upperCritical = null, upperNonCritical = null, upperFatal = null;

		Map<String, Object> summary = new HashMap<String, Object>();
		for (Entry<String, Object> entry : sensorStatus.entrySet()) {
			Object statusValue = entry.getValue();
			// An unknown parameter name throws here, before the default branch is reached.
			SENSORS_PARAMETERS key = Enum.valueOf(SENSORS_PARAMETERS.class,
					entry.getKey());
			switch (key) {
			case NAME:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				indicatorName = (String) statusValue;
				summary.put(SUMMARY.NAME.name(), indicatorName);
				break;
			case IS_OK:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				isOk = (Boolean) statusValue;
				break;
			case READING:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				sensorReading = (String) statusValue;
				break;

			case LOWER_CRITICAL_THRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				lowerCritical = (Double) statusValue;
				break;
			case LOWER_NON_CRITICAL_THRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				lowerNonCritical = (Double) statusValue;
				break;
			case LOWER_NON_RECOVERABLE_THRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				lowerFatal = (Double) statusValue;
				break;
			case UPPER_CRITICAL_TRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				upperCritical = validateUpperLimit((Double) statusValue);
				break;
			case UPPER_NON_CRITICAL_TRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				upperNonCritical = validateUpperLimit((Double) statusValue);
				break;
			case UPPER_NON_RECOVERABLE_TRESHOLD:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							indicatorKey + "." + key + ": " + statusValue);
				upperFatal = validateUpperLimit((Double) statusValue);
				break;
			default:
				if (logger.isLoggable(Level.WARNING))
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							sourceName,
							getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN",
									new String[] { key.toString() }));
				break;
			}
		}

		StringBuffer trace = new StringBuffer();
		if (logger.isLoggable(Level.FINE)) {
			trace.append(indicatorKey);
			trace.append(":");
			trace.append(isOk);
			trace.append(" | reading:");
			trace.append(sensorReading);
		}

		// In the warning branch the reading passed to the message may be null.
		String[] processedArgs = new String[] { indicatorName, sensorReading };
		// If the sensor reading is not okay then this is a warning.
		// A reading of 'true' is not a valid value and is treated the same way
		if ((isOk == null || !isOk) || (sensorReading == null)
				|| sensorReading.equals("true")) {
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.WARNING.ordinal()));
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(processedArgs));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.WARNING, sourceName,
							"SENSOR_STATE_ASSESSMENT.WARNING", processedArgs,
							isStatusChanged(indicatorName, STATE_VALUE.WARNING)));
		} else {
			if (logger.isLoggable(Level.FINE)) {
				trace.append(" | LS: ");
				trace.append(lowerFatal);
				trace.append(" | LE: ");
				trace.append(lowerCritical);
				trace.append(" | LW: ");
				trace.append(lowerNonCritical);

				trace.append(" | HW: ");
				trace.append(upperNonCritical);
				trace.append(" | HE: ");
				trace.append(upperCritical);
				trace.append(" | HS: ");
				trace.append(upperFatal);
			}
			processedArgs = new String[] { indicatorName,
					String.valueOf(sensorReading) };
			// Critical and non-recoverable limits are tested before non-critical ones, and lower
			// before upper, so the most severe match wins. With lowerCritical 10 and
			// lowerNonCritical 20, a reading of 5 is ABNORMAL, not WARNING. The reading must parse
			// as a double, or Double.valueOf throws NumberFormatException out of this method.
			if ((lowerCritical != null
					&& Double.valueOf(sensorReading) < lowerCritical)
					|| (lowerFatal != null && Double.valueOf(sensorReading) < lowerFatal)) {
				summary.put(SUMMARY.STATE.name(),
						String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
				summary.put(SUMMARY.PARAMETERS.name(),
						Arrays.asList(processedArgs));
				summary.put(
						SUMMARY.MESSAGE_ID.name(),
						logHealthState(Level.SEVERE, sourceName,
								"SENSOR_STATE_ASSESSMENT.ABNORMAL",
								processedArgs,
								isStatusChanged(indicatorName,
										STATE_VALUE.ABNORMAL)));

				if (logger.isLoggable(Level.FINE))
					trace.append(" [L-E] ");
			} else if ((upperCritical != null && Double
					.valueOf(sensorReading) > upperCritical)
					|| (upperFatal != null && Double.valueOf(sensorReading) > upperFatal)) {
				summary.put(SUMMARY.STATE.name(),
						String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
				summary.put(SUMMARY.PARAMETERS.name(),
						Arrays.asList(processedArgs));
				summary.put(
						SUMMARY.MESSAGE_ID.name(),
						logHealthState(Level.SEVERE, sourceName,
								"SENSOR_STATE_ASSESSMENT.ABNORMAL",
								processedArgs,
								isStatusChanged(indicatorName,
										STATE_VALUE.ABNORMAL)));
				if (logger.isLoggable(Level.FINE))
					trace.append(" [H-E] ");
			} else if ((lowerNonCritical != null && Double
					.valueOf(sensorReading) < lowerNonCritical)) {
				summary.put(SUMMARY.STATE.name(),
						String.valueOf(STATE_VALUE.WARNING.ordinal()));
				summary.put(SUMMARY.PARAMETERS.name(),
						Arrays.asList(processedArgs));
				summary.put(
						SUMMARY.MESSAGE_ID.name(),
						logHealthState(Level.WARNING, sourceName,
								"SENSOR_STATE_ASSESSMENT.WARNING",
								processedArgs,
								isStatusChanged(indicatorName,
										STATE_VALUE.WARNING)));
				if (logger.isLoggable(Level.FINE))
					trace.append(" [L-W] ");
			} else if (upperNonCritical != null
					&& Double.valueOf(sensorReading) > upperNonCritical) {
				summary.put(SUMMARY.STATE.name(),
						String.valueOf(STATE_VALUE.WARNING.ordinal()));
				summary.put(SUMMARY.PARAMETERS.name(),
						Arrays.asList(processedArgs));
				summary.put(
						SUMMARY.MESSAGE_ID.name(),
						logHealthState(Level.WARNING, sourceName,
								"SENSOR_STATE_ASSESSMENT.WARNING",
								processedArgs,
								isStatusChanged(indicatorName,
										STATE_VALUE.WARNING)));
				if (logger.isLoggable(Level.FINE))
					trace.append(" [H-W] ");
			} else {
				summary.put(SUMMARY.STATE.name(),
						String.valueOf(STATE_VALUE.NORMAL.ordinal()));
				summary.put(SUMMARY.PARAMETERS.name(),
						Arrays.asList(processedArgs));
				// The back-to-normal notice is flagged only when the name is already in
				// statusChanges; the short-circuit && keeps isStatusChanged from being called for
				// a sensor that was never out of NORMAL.
				summary.put(
						SUMMARY.MESSAGE_ID.name(),
						logHealthState(
								Level.INFO,
								sourceName,
								"SENSOR_STATE_ASSESSMENT.NORMAL",
								processedArgs,
								statusChanges.containsKey(indicatorName)
										&& isStatusChanged(indicatorName,
												STATE_VALUE.NORMAL)));
				// The removal must come after the containsKey test above. Removing first would
				// never flag the recovery, and removing here lets the next departure from NORMAL
				// be reported again.
				statusChanges.remove(indicatorName);  // The sensor is back to normal operation
				if (logger.isLoggable(Level.FINE))
					trace.append(" [N] ");
			}
		}

		if (logger.isLoggable(Level.FINEST)) {
			trace.append("  \t STATE: ");
			trace.append(summary.get(SUMMARY.STATE.name()));
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
					"SENSOR - SUMMARY: " + trace.toString());
		}
		return summary;
	}

	/**
	 * Assesses the state of the flash
	 * 
	 * @param systemStatus
	 *            Health state of various hardware component
	 * 
	 * @return Status of the flash
	 */
	private Map<String, Object> assessFlashState(
			Map<String, Object> systemStatus) {
		String sourceName = "SSD status";
		Map<String, Object> summary = new HashMap<String, Object>();
		summary.put(SUMMARY.NAME.name(), STATUS.FLASH.name());

		int totalSize = 0;
		int freeSize = 0;
		for (Entry<String, Object> entry : systemStatus.entrySet()) {
			Object indicatorValue = entry.getValue();
			// Unknown flash keys throw IllegalArgumentException here; values for the sizes must be
			// Integer.
			FLASH indicatorKey = Enum.valueOf(FLASH.class, entry.getKey());
			switch (indicatorKey) {
			case TOTAL_SIZE:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"TOTAL_SIZE: " + indicatorValue);
				totalSize = (Integer) indicatorValue;
				break;
			case FREE_SIZE:
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, sourceName,
							"FREE_SIZE: " + indicatorValue);
				freeSize = (Integer) indicatorValue;
				break;
			default:
				if (logger.isLoggable(Level.WARNING))
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							sourceName,
							getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN",
									new String[] { indicatorKey.toString() }));
				break;
			}
		}
		String[] messageArgs = new String[2];
		messageArgs[0] = String.valueOf(freeSize);
		messageArgs[1] = String.valueOf(totalSize);
		// Thresholds scale with totalSize: for 1000, free 99 is ABNORMAL, 150 is WARNING and 200
		// is NORMAL, since 200 < 200.0 is false. Both sizes default to 0 when their keys are
		// absent, and 0 < 0.0 is false, so empty input is rated NORMAL.
		if (freeSize < totalSize * 0.1) { // Less than 10% free
			// This call logs the detailed free/total message and its return value is dropped; the
			// second call below supplies MESSAGE_ID with a fixed parameter "1".
			boolean isStateChanged = isStatusChanged(STATUS.FLASH.name(), STATE_VALUE.ABNORMAL);
			logHealthState(Level.SEVERE, sourceName,
					"FLASH_STATE_ASSESSMENT.ABNORMAL", messageArgs,
					isStateChanged);
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(new String[] { "1" }));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.SEVERE, sourceName,
							"FLASH_SUMMARY.ABNORMAL.DETAILS",
							Arrays.asList(new String[] { "1" }),
							isStateChanged));
		} else if (freeSize < totalSize * 0.2) { // Less than 20% free
			boolean isStateChanged = isStatusChanged(STATUS.FLASH.name(), STATE_VALUE.WARNING);
			logHealthState(Level.WARNING, sourceName,
					"FLASH_STATE_ASSESSMENT.WARNING", messageArgs,
					isStateChanged);
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.WARNING.ordinal()));
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(new String[] { "1" }));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.WARNING, sourceName,
							"FLASH_SUMMARY.WARNING.DETAILS",
							Arrays.asList(new String[] { "1" }),
							isStateChanged));
		} else {
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.NORMAL.ordinal()));
			boolean isStateChanged = statusChanges
							.containsKey(STATUS.FLASH.name())
							&& isStatusChanged(STATUS.FLASH.name(),
									STATE_VALUE.NORMAL);
			logHealthState(Level.INFO, sourceName,
					"FLASH_STATE_ASSESSMENT.NORMAL", messageArgs, isStateChanged);
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.INFO, sourceName,
							"FLASH_SUMMARY.NORMAL",
							isStateChanged));
			// As for sensors, the removal must follow the containsKey test above so the first
			// NORMAL after a WARNING or ABNORMAL is flagged once.
			statusChanges.remove(STATUS.FLASH.name()); // Flash is back to
			// normal operation
		}

		if (logger.isLoggable(Level.FINER))
			LogHelper.log(logger, Level.FINER, CLASS_NAME, sourceName,
					"FLASH - SUMMARY: " + summary);
		return summary;
	}

	/**
	 * A zero upper threshold is turned into null so the upper checks skip it; kept as 0.0, any
	 * positive reading would exceed it and be rated ABNORMAL or WARNING. Lower thresholds are not
	 * filtered, so a lower limit of 0 stays active and only negative readings fall below it.
	 */
	private Double validateUpperLimit(Double value) {
		// An upper threshold of 0 is ignored and set to null
		return value != null && value == 0 ? null : value;
	}

    /*
     * Monitors the health of a node based on collected statistics.
     */
    /**
     * Assesses the RAID storage indicators and returns the summary of the RAID status.
     * 
     * @param indicators
     *            map of RAID indicator values by indicator name
     */
    private Map<String, Object> assessStorageState(Map<String, Object> indicators) {
        String methodName = "RAID storage status";
        String indicatorCategoryName = STATUS.RAID.name();

        Map<String, Object> statusSummary = new HashMap<>();
        statusSummary.put(SUMMARY.NAME.name(), indicatorCategoryName);

        // store the aggregated summary result indicating warnings, errors: 0: STATE, 1: WARNING, 2: ABNORMAL
        int[] summary = new int[3];

        for (Map.Entry<String, Object> item : indicators.entrySet()) {
            Object value = item.getValue();
            // valueOf throws IllegalArgumentException for a key that names no RAID constant. The
            // default branch is reached only by RAID constants that are not handled below.
            RAID indicatorItemName = RAID.valueOf(item.getKey());
            int[] partialSummary = summary;
            switch (indicatorItemName) {
                case RAID_DISK:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "RAID_DISK: " + value);
                    }
                    // The value must be a List of maps, otherwise the cast fails with
                    // ClassCastException.
                    partialSummary = assessRAIDDiskState((List<Map<String, Object>>) value);
                    // Only the warning and abnormal counts of each part are added. The overall
                    // state is worked out again after the loop, so slot 0 of a part does not
                    // matter here.
                    summary[1] += partialSummary[1];
                    summary[2] += partialSummary[2];
                    break;
                case RAID_VOLUME:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "RAID_VOLUME: " + value);
                    }
                    partialSummary = assessRAIDVolumeState((List<Map<String, Object>>) value);
                    summary[1] += partialSummary[1];
                    summary[2] += partialSummary[2];
                    break;
                case RAID_BBU:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "RAID_BBU: " + value);
                    }
                    partialSummary = assessRAIDBBUState((List<Map<String, Object>>) value);
                    summary[1] += partialSummary[1];
                    summary[2] += partialSummary[2];
                    break;
                default:
                    if (logger.isLoggable(Level.WARNING)) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                                getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { indicatorItemName.toString() }));
                    }
            }
        }

        //put the overall state (0:OK, 1:WARNING, 2:ERROR)
        summary[0] = 0; // OK
        // Any abnormal count makes the state 2. Otherwise any warning makes it 1. For example,
        // counts W=3 and E=1 give state 2.
        if (summary[2] != 0)
            summary[0] = 2; // ERROR
        else if (summary[2] == 0 && summary[1] != 0)
            summary[0] = 1; // WARNING

        statusSummary.put(SUMMARY.STATE.name(), String.valueOf(summary[0]));
        // summary[0] is 1 or 2 here, so these comparisons rely on WARNING and ABNORMAL having
        // ordinals 1 and 2.
        if (summary[0] == STATE_VALUE.WARNING.ordinal()) {
            String[] params = new String[] { String.valueOf(summary[1]) };
            // The message parameter is the total warning count across disks, volumes and BBUs.
            statusSummary.put(SUMMARY.MESSAGE_ID.name(), "RAID_SUMMARY.WARNING.DETAILS");
            statusSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        } else if (summary[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            String[] params = new String[] { String.valueOf(summary[2]) };
            statusSummary.put(SUMMARY.MESSAGE_ID.name(), "RAID_SUMMARY.ABNORMAL.DETAILS");
            statusSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "RAID - SUMMARY: " + statusSummary);
        }

        return statusSummary;
    }

    /**
     * Counts disks that are not online as warnings; disks never add abnormal counts. Returns the
     * count array, with slot 0 set from the totals. A missing numeric entry throws
     * NullPointerException on unboxing.
     */
    private int[] assessRAIDDiskState(final List<Map<String, Object>> values) {
        String methodName = "RAID Disk status";

        int[] summary = new int[3]; // result summary status per disk

        for (Map<String, Object> diskState : values) {
            int[] localSummary = new int[3];
            // Every disk map must carry a STATE string. Any value other than "ONLINE", ignoring
            // case, counts as a warning.
            Boolean state = ((String) diskState.get(RAID_DISK.STATE.name())).equalsIgnoreCase("ONLINE");
            String container = (String) diskState.get(RAID_DISK.LOGICAL_DRIVE_NAME.name());
            int deviceID = (int) diskState.get(RAID_DISK.DEVICE_ID.name());
            String slotPosition = (String) diskState.get(RAID_DISK.POSITION.name());
            // Casting Object to long only works on a boxed Long. A size stored as Integer throws
            // ClassCastException, just as the int casts need Integer values.
            long rawSize = (long) diskState.get(RAID_DISK.RAW_SIZE.name());
            long coercedSize = (long) diskState.get(RAID_DISK.COERCED_SIZE.name());
            int progressPercent = (int) diskState.get(RAID_DISK.PROGRESS_PERCENT.name());
            StringBuffer diskInfo = new StringBuffer();
            // This key identifies the disk in messages and in statusChanges. For example,
            // container "vol1", id 5 and slot "2" give "vol1.id5.2". The slot part is left out
            // when the position is null.
            diskInfo.append(container).append(".").append("id").append(deviceID);
            if (slotPosition != null) {
                diskInfo.append(".").append(slotPosition);
            }
            if (!state) {
                localSummary[1]++;
                logHealthState(Level.WARNING, methodName, "RAID_DISKS_AVAILABILITY.ABNORMAL", Arrays.asList(new String[] { diskInfo.toString() }),
                        isStatusChanged(diskInfo.toString(), STATE_VALUE.WARNING));
            } else {
                // The short-circuit means isStatusChanged is called only for disks already
                // tracked. The key is then dropped, so only the next failure is reported as a
                // change.
                logHealthState(Level.INFO, methodName, "RAID_DISKS_AVAILABILITY.NORMAL", Arrays.asList(new String[] { diskInfo.toString() }),
                        statusChanges.containsKey(diskInfo.toString()) && isStatusChanged(diskInfo.toString(), STATE_VALUE.NORMAL));
                statusChanges.remove(diskInfo.toString());
            }

            summary[1] += localSummary[1];
            summary[2] += localSummary[2];
            // Slot 0 is recomputed after every disk, but only the totals feed the result below.
            summary[0] = summary[2] != 0 ? 2 : (summary[2] == 0 && summary[1] != 0 ? 1 : 0);
        }

        int[] overallSummary = new int[3];
        overallSummary[2] += summary[2];
        overallSummary[1] += summary[1];
        overallSummary[0] = overallSummary[2] != 0 ? 2 : (overallSummary[2] == 0 && overallSummary[1] != 0 ? 1 : 0);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                    "RAID_DISK - SUMMARY: [S:" + overallSummary[0] + ", W:" + overallSummary[1] + ", E:" + overallSummary[2]
                            + "]");
        }
        return overallSummary;
    }

    /**
     * Assesses each partition of each volume: availability, then free space for writable
     * partitions. Returns warning and abnormal counts with a derived state in slot 0.
     */
    private int[] assessRAIDVolumeState(final List<Map<String, Object>> values) {
        String methodName = "RAID Volumes state";

        int[] summary = new int[3]; // result summary status per volume container
        int[] localSummary;

        for (Map<String, Object> volumeState : values) {
            int normal = 0, warning = 0;
            String name = (String) volumeState.get(RAID_VOLUME.NAME.name());
            // A volume without a name is skipped; the volumes after it are still assessed.
            if (name == null) {
                continue;
            }
            Boolean state = (Boolean) volumeState.get(RAID_VOLUME.IS_ONLINE.name());
            int totalSize = (int) volumeState.get(RAID_VOLUME.TOTAL_SIZE.name());
            int rebuildPercent = (int) volumeState.get(RAID_VOLUME.REBUILD_PERCENTAGE.name());
            List<Map<String, Object>> partitions = (List<Map<String, Object>>) volumeState.get(RAID_VOLUME.PARTITIONS.name());
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "PARTITIONS: " + partitions);
            }
            if (partitions == null) {
                // A volume without a partition list is skipped like one without a name.
                continue;
            }
            localSummary = new int[3];
            for (Map<String, Object> partitionState : partitions) {

                String partitionName = (String) partitionState.get(PARTITIONS.LABEL.name());
                int size = (int) partitionState.get(PARTITIONS.TOTAL_SIZE.name());
                int free = (int) partitionState.get(PARTITIONS.FREE_SIZE.name());
                boolean isOnline = (boolean) partitionState.get(PARTITIONS.IS_ONLINE.name());
                boolean isReadOnly = (boolean) partitionState.get(PARTITIONS.IS_READ_ONLY.name());

                boolean isManaged = (boolean) partitionState.get(PARTITIONS.IS_MANAGED.name());

                // This name keys the free-space state, separate from the volume-level availability
                // key.
                String fullPartitionName = name + "." + partitionName;

                // The offline state is tracked under the volume name, so all partitions of one
                // volume share a single statusChanges key. Read-only online partitions fall
                // through both branches: nothing is counted or logged and no free-space check
                // runs.
                if (!isOnline) {
                    localSummary[1]++;
                    logHealthState(Level.WARNING, methodName, "RAID_VOLUME_PARTITION_AVAILABILITY.ABNORMAL",
                            new String[] { String.valueOf(name) }, isStatusChanged(name, STATE_VALUE.WARNING));
                } else if (!isReadOnly) {
                    // A NORMAL message is flagged as a change only if the key was recorded
                    // earlier. Removing the key afterwards means a later recovery is not reported
                    // again.
                    logHealthState(Level.INFO, methodName, "RAID_VOLUME_PARTITION_AVAILABILITY.NORMAL", new String[] { String.valueOf(name) },
                            statusChanges.containsKey(name) && isStatusChanged(name, STATE_VALUE.NORMAL));
                    statusChanges.remove(name);

                    // The check keeps the 10% and 20% products as doubles, so there is no integer
                    // truncation. With size 1000: free 100 is ABNORMAL, free 150 is WARNING, and
                    // free 201 is NORMAL. A size of 0 with free 0 counts as ABNORMAL.
                    if (free <= 0.10 * size) {
                        localSummary[2]++;
                        logHealthState(Level.SEVERE, methodName, "RAID_STORAGE_ASSESSMENT.ABNORMAL",
                                new String[] { fullPartitionName, String.valueOf(free), String.valueOf(size) },
                                isStatusChanged(fullPartitionName, STATE_VALUE.ABNORMAL));
                    } else if (free <= 0.20 * size) {
                        localSummary[1]++;
                        logHealthState(Level.WARNING, methodName, "RAID_STORAGE_ASSESSMENT.WARNING",
                                new String[] { fullPartitionName, String.valueOf(free), String.valueOf(size) },
                                isStatusChanged(fullPartitionName, STATE_VALUE.WARNING));
                    } else {
                        logHealthState(Level.INFO, methodName, "RAID_STORAGE_ASSESSMENT.NORMAL",
                                statusChanges.containsKey(fullPartitionName) && isStatusChanged(fullPartitionName, STATE_VALUE.NORMAL));
                        statusChanges.remove(fullPartitionName);
                    }
                }

                localSummary[0] = localSummary[2] != 0 ? 2 : (localSummary[2] == 0 && localSummary[1] != 0 ? 1 : 0);
            }

            summary[2] += localSummary[2];
            summary[1] += localSummary[1];
            summary[0] = summary[2] != 0 ? 2 : (summary[2] == 0 && summary[1] != 0 ? 1 : 0);
        }

        int[] overallSummary = new int[3];
        overallSummary[2] += summary[2];
        overallSummary[1] += summary[1];
        overallSummary[0] = overallSummary[2] != 0 ? 2 : (overallSummary[2] == 0 && overallSummary[1] != 0 ? 1 : 0);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                    "RAID_VOLUME - SUMMARY: [S:" + overallSummary[0] + ", W:" + overallSummary[1] + ", E:" + overallSummary[2]
                            + "]");
        }
        return overallSummary;
    }

    /**
     * Sums the firmware and capacity counts of every BBU. Slot 0 is taken from the current BBU's
     * counts on each pass, not from the totals.
     */
    private int[] assessRAIDBBUState(final List<Map<String, Object>> values) {
        String methodName = "RAID_BBU state";

        int[] summary = new int[3]; // result summary status per BBU

        int controllerId, reserveSpace, capacitance, temperature, voltage, current, pack;
        Map<String, Object> fwStatus;
        String deviceChemistry;
        Map<String, Object> capacity;

        for (Map<String, Object> state : values) {
            int[] localSummary = new int[3];

            // extract design state information
            Map<String, Object> design = (Map<String, Object>) state.get(RAID_BBU.DESIGN.name());
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "DESIGN: " + design);
            }
            retrieveDesignInfo(design);

            // extract operational state information
            controllerId = (int) state.get(RAID_BBU.CONTROLLER_ID.name());
            reserveSpace = (int) state.get(RAID_BBU.REMAINING_RESERVE_SPACE.name());
            capacitance = (int) state.get(RAID_BBU.CAPACITANCE.name());
            temperature = (int) state.get(RAID_BBU.TEMPERATURE.name());
            voltage = (int) state.get(RAID_BBU.VOLTAGE.name());
            current = (int) state.get(RAID_BBU.CURRENT.name());
            pack = (int) state.get(RAID_BBU.PACK_ENERGY.name());
            deviceChemistry = (String) state.get(RAID_BBU.BATTERY_TYPE.name());
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "CONTROLLER_ID: " + controllerId);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "REMAINING_RESERVE_SPACE: " + reserveSpace);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "CAPACITANCE: " + capacitance);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "TEMPERATURE: " + temperature);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "BATTERY_TYPE: " + deviceChemistry);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "VOLTAGE: " + voltage);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "CURRENT: " + current);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "PACK_ENERGY: " + pack);
            }

            // Extract and asses the detailed status of BBU's FW
            fwStatus = (Map<String, Object>) state.get(RAID_BBU.FWSTATUS.name());
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "FWSTATUS: " + fwStatus);
            }
            int[] fwSummary = assessFWStatus(fwStatus);
            // The capacity assessment below overwrites this slot, so only the counts carry the
            // firmware result forward.
            localSummary[0] = fwSummary[2] != 0 ? 2 : (fwSummary[2] == 0 && fwSummary[1] != 0 ? 1 : 0);
            localSummary[1] += fwSummary[1];
            localSummary[2] += fwSummary[2];

            // Extract and asses the detailed status of BBU's capacity
            capacity = (Map<String, Object>) state.get(RAID_BBU.CAPACITY.name());
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "CAPACITY: " + capacity);
            }
            int[] capacitySummary = assessCapacityStatus(capacity);
            localSummary[0] = capacitySummary[2] != 0 ? 2 : (capacitySummary[2] == 0 && capacitySummary[1] != 0 ? 1 : 0);
            localSummary[1] += capacitySummary[1];
            localSummary[2] += capacitySummary[2];

            // This is set from the current BBU alone, while slots 1 and 2 accumulate across all
            // BBUs.
            summary[0] = localSummary[2] != 0 ? 2 : (localSummary[2] == 0 && localSummary[1] != 0 ? 1 : 0);
            summary[1] += localSummary[1];
            summary[2] += localSummary[2];

        }
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "RAID_BBU - SUMMARY: [S:" + summary[0] + ", W:" + summary[1] + ", E:" + summary[2] + "]");
        }
        return summary;
    }

    /**
     * Reads the eleven battery capacity indicators and logs them. Slot 0 of the result counts the
     * indicators read, not a state, and slots 1 and 2 always stay 0. So this call never adds a
     * warning or an error for the battery. A missing key throws NullPointerException on unboxing.
     */
    private int[] assessCapacityStatus(final Map<String, Object> status) {
        String methodName = "RAID Capacity status";

        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "status: " + status);
        }

        // store the summary result indicating warnings, errors: 0: STATE, 1: WARNING, 2: ABNORMAL
        int[] summary = new int[3];

        int fullCapacity = (int) status.get(CAPACITY.FULL_CHARGE_CAPACITY.name());
        // The count goes up only after a successful read, so it matches the number of indicators
        // read.
        summary[0]++;
        int remainingCapacity = (int) status.get(CAPACITY.REMAINING_CAPACITY.name());
        summary[0]++;
        int remainingAlarm = (int) status.get(CAPACITY.REMAINING_CAPACITY_ALARM.name());
        summary[0]++;
        int absoluteCapacity = (int) status.get(CAPACITY.ABSOLUTE_STATE_OF_CHARGE.name());
        summary[0]++;
        int relativeCapacity = (int) status.get(CAPACITY.RELATIVE_STATE_OF_CHARGE.name());
        summary[0]++;
        int remainingTimeAlarm = (int) status.get(CAPACITY.REMAINING_TIME_ALARM.name());
        summary[0]++;
        int timeToEmpty = (int) status.get(CAPACITY.RUN_TIME_TO_EMPTY.name());
        summary[0]++;
        int averageTimeToFull = (int) status.get(CAPACITY.AVERAGE_TIME_TO_FULL.name());
        summary[0]++;
        int averageTimeToEmpty = (int) status.get(CAPACITY.AVERAGE_TIME_TO_EMPTY.name());
        summary[0]++;

        int cycleCount = (int) status.get(CAPACITY.CYCLE_COUNT.name());
        summary[0]++;
        int maxError = (int) status.get(CAPACITY.MAX_ERROR.name());
        summary[0]++;

        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "CAPACITY - FULL: " + fullCapacity + " - REMAINING: " + remainingCapacity + " - ALARM: " + remainingAlarm);
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "CHARGE - ABSOLUTE: " + absoluteCapacity + " - RELATIVE: " + relativeCapacity + " - ALARM: " + remainingTimeAlarm);
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "TIME TO EMPTY: " + timeToEmpty + " - AVERAGE TO FULL: " + averageTimeToFull + " - AVERAGE TO EMPTY: "
                            + averageTimeToEmpty);
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "CYCLE_COUNT: " + cycleCount);
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "MAX_ERROR: " + maxError);
        }

        // check if all indicators are properly handled
        if (logger.isLoggable(Level.WARNING)) {
            // Each of the eleven reads above adds one to slot 0, so any extra or missing key in
            // the capacity map makes this comparison fail. This check runs only when WARNING is
            // loggable and never changes the returned counts.
            if (summary[0] + summary[1] + summary[2] != status.size()) {
                List<String> sbUserMsgs = new ArrayList<String>();
                sbUserMsgs.add(RAID_BBU.CAPACITY.name() + ": ");
                sbUserMsgs.add("N=" + summary[0]);
                sbUserMsgs.add("W=" + summary[1]);
                sbUserMsgs.add("E=" + summary[2]);
                sbUserMsgs.add("T=" + status.size());
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT", sbUserMsgs));
            }
        }
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "RAID_BBU.CAPACITY - SUMMARY: [S:" + summary[0] + ", W:" + summary[1] + ", E:" + summary[2] + "]");
        }
        return summary;
    }

    /**
     * Assesses the firmware indicators of a BBU.
     * 
     * @param status
     *            map of firmware indicator values by indicator name
     * @return the summary counts: 0: STATE, 1: WARNING, 2: ABNORMAL
     */
    private int[] assessFWStatus(final Map<String, Object> status) {
        String methodName = "FW status";

        LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "status: " + status);

        // store the summary result indicating warnings, errors: 0: STATE, 1: WARNING, 2: ABNORMAL
        int[] summary = new int[3];

        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_PACK_MISSING, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_REPLACE_PACK, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_PREDICTIVE_FAILURE, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_I2C_ERROR_DETECTED, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_VOLTAGE_LOW, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_TEMPERATURE_HIGH, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_REMAINING_CAPACITY_LOW, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_NO_SPACE_CACHE_OFFLOAD, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_LEARN_CYCLE_TIMEOUT, summary);
        assessRAID_BBU_FWIndicator(status, FWSTATUS.IS_LEARN_CYCLE_FAILED, summary);

        // check if all indicators are properly handled
        if (logger.isLoggable(Level.WARNING)) {
            // The firmware map is expected to hold 8 entries that are not among the ten assessed
            // indicators, so the three slots must add up to the map size minus 8. For example, 18
            // entries means the slots must total 10, or the inconsistency warning is logged.
            if (summary[0] + summary[1] + summary[2] != status.size() - 8) {
                List<String> sbUserMsgs = new ArrayList<String>();
                sbUserMsgs.add(RAID_BBU.FWSTATUS.name() + ": ");
                sbUserMsgs.add("N=" + summary[0]);
                sbUserMsgs.add("W=" + summary[1]);
                sbUserMsgs.add("E=" + summary[2]);
                sbUserMsgs.add("T=" + status.size());
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT", sbUserMsgs));
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
                    "RAID_BBU.FWSTATUS - SUMMARY: [S:" + summary[0] + ", W:" + summary[1] + ", E:" + summary[2] + "]");
        }
        return summary;
    }


    /*
     * Listener that turns placement and RAID battery indicator maps into summary maps keyed by SUMMARY
     * names. Each summary state is stored as the String form of a STATE_VALUE ordinal.
     */
    /**
     * Check raid_bbu fw status is ok.
     * increase counters according the result.
     *
     * @param raidBBUInfo - raid summary
     * @param fwIndicator - fwIndicator which will be checked
     * @param assesCounters counters: 0 - normals, 1-warnings 2-abnormal
     */
    private void assessRAID_BBU_FWIndicator(Map<String, Object> raidBBUInfo, FWSTATUS fwIndicator, int[] assesCounters) {
        String method = "RAID_BBU FW status";
        Boolean value = (Boolean) raidBBUInfo.get(fwIndicator.name());
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, fwIndicator.name() + ": " + value);
        }
        // A true flag counts as a warning and false as normal. This method never increments the
        // abnormal counter at index 2.
        if (value) {
            assesCounters[1]++;
            logHealthState(Level.WARNING, method, "RAID_SYSTEM_ASSESSMENT.WARNING", new String[] { fwIndicator.name() },
                isStatusChanged(fwIndicator.name(), STATE_VALUE.WARNING));
        } else {
            assesCounters[0]++;
            // Same pattern as the grid placement: the change check runs only for an indicator
            // already tracked, and the entry is removed once the indicator is normal again.
            logHealthState(Level.INFO, method, "RAID_SYSTEM_ASSESSMENT.NORMAL", statusChanges.containsKey(fwIndicator.name()) ? isStatusChanged(fwIndicator.name(), STATE_VALUE.NORMAL)
                    : false);
            // remove status changes
            statusChanges.remove(fwIndicator.name());
        }
    }

    /**
     * Only logs the design entries at FINEST; nothing is stored or returned.
     */
    private void retrieveDesignInfo(Map<String, Object> designInfo) {
        final String method = "retrieveDesignInfo";
        for (Entry<String, Object> designEntry : designInfo.entrySet()) {
            Object value = designEntry.getValue();
            DESIGN key = Enum.valueOf(DESIGN.class, designEntry.getKey());
            switch (key) {
            case DEVICE_NAME:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.DEVICE_NAME.name() + ": " + value);
                }
                break;
            case CAPACITY:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.CAPACITY.name() + ": " + value);
                }
                break;
            case VOLTAGE:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.VOLTAGE.name() + ": " + value);
                }
                break;
            case SPECIFICATION_INFO:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.SPECIFICATION_INFO.name() + ": " + value);
                }
                break;
            case PACK_STAT_CONFIGURATION:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.PACK_STAT_CONFIGURATION.name() + ": " + value);
                }
                break;
            case TRANSPARENT_LEARNS:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.TRANSPARENT_LEARNS.name() + ": " + value);
                }
                break;
            case SERIAL_NO:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.SERIAL_NO.name() + ": " + value);
                }
                break;
            case MFG_NAME:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.MFG_NAME.name() + ": " + value);
                }
                break;
            case MFG_DATE:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, DESIGN.MFG_DATE.name() + ": " + value);
                }
                break;
            default:
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, method,
                        this.getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { key.toString() }));
                }

            }
        }
    }

    private Map<String, Object> assessPlacementState(Map<String, Object> placementInfo) {
        String methodName = "assessPlacementState";
        Map<String, Object> placmentSummary = new HashMap<String, Object>();

        // set the name of the status indicator
        placmentSummary.put(SUMMARY.NAME.name(), STATUS.PLACEMENT.name());

        // no placement information: warning
        if (placementInfo == null) {
            placmentSummary.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.WARNING.ordinal()));
            placmentSummary.put(SUMMARY.MESSAGE_ID.name(),
                logHealthState(Level.WARNING, methodName, "PLACEMENT_STATE_AVAILABILITY.WARNING", isStatusChanged(STATUS.PLACEMENT.name(), STATE_VALUE.WARNING)));
            return placmentSummary;
        } else if (placementInfo.isEmpty()) {
            // empty placement information: normal
            placmentSummary.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
            return placmentSummary;
        }

        List<Map> gridsSummary = null;
        // The number of appliances is read first, so the grids are assessed with it whatever the
        // map's iteration order.
        int numberAppliances = placementInfo.get(PLACEMENT.APPLIANCES_NUMBER.name()) == null ? 0 : (Integer) placementInfo.get(PLACEMENT.APPLIANCES_NUMBER.name());
        for (Entry<String, Object> placmentEntry : placementInfo.entrySet()) {

            Object value = placmentEntry.getValue();
            // Enum.valueOf throws IllegalArgumentException for a key that is not a PLACEMENT
            // constant. The default branch therefore only sees constants that have no case here,
            // and the same holds for every switch in this class.
            PLACEMENT key = Enum.valueOf(PLACEMENT.class, placmentEntry.getKey());
            switch (key) {
            case APPLIANCES_NUMBER:
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, PLACEMENT.APPLIANCES_NUMBER.name() + ": " + value);
                }
                numberAppliances = (Integer) value;
                break;
            case GRIDS:
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, PLACEMENT.GRIDS.name() + ": " + value);
                }
                gridsSummary = assessGridPlacement(numberAppliances, (List) value);
                break;
            default:
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                        this.getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { key.toString() }));
                }
            }
        }
        // Put even when no GRIDS key was present, so the value can be null.
        placmentSummary.put(PLACEMENT.GRIDS.name(), gridsSummary);

        // calculate the state of the grids
        int[] stateCounter = assessPlacementCounters(gridsSummary);
        // Index 0 of the counters is the overall state; index 1 holds the warning count and index
        // 2 the abnormal count. Only the count matching the state becomes the message parameter.
        placmentSummary.put(SUMMARY.STATE.name(), String.valueOf(stateCounter[0]));
        if (stateCounter[0] == STATE_VALUE.WARNING.ordinal()) {
            // report the number of grids in warning
            String[] params = new String[] { String.valueOf(stateCounter[1]) };
            placmentSummary.put(SUMMARY.MESSAGE_ID.name(), "PLACEMENT_SUMMARY.WARNING.DETAILS");
            placmentSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        } else if (stateCounter[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            // report the number of abnormal grids
            String[] params = new String[] { String.valueOf(stateCounter[2]) };
            placmentSummary.put(SUMMARY.MESSAGE_ID.name(), "PLACEMENT_SUMMARY.ABNORMAL.DETAILS");
            placmentSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "PLACEMENT - SUMMARY: " + placmentSummary);
        }
        return placmentSummary;
    }

    /**
     * Calculate the state of the placement indicator according the placement
     * grid individual state.
     *
     * @param placementGridsInfo - individual grids placement summary
     * @return the state, the number of warnings and the number of abnormals
     */
    private int[] assessPlacementCounters(List<Map> placementGridsInfo) {
        String method = "assessPlacementCounters";
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, "gridsPlacement: " + placementGridsInfo);
        }
        // state, warnings, abnormals
        int[] stateCounter = new int[] { STATE_VALUE.NORMAL.ordinal(), 0, 0 };
        int state = STATE_VALUE.NORMAL.ordinal();
        int n = 0, w = 0, e = 0;
        for (Map gridPlacement : placementGridsInfo) {
            // Grid states were stored as Strings by assessGridPlacement and are parsed back to
            // ints here.
            int currentState = Integer.valueOf((String) gridPlacement.get(SUMMARY.STATE.name()));
            // The overall state is the highest grid state. This means "most severe" only while the
            // STATE_VALUE ordinals rise NORMAL, WARNING, ABNORMAL, which the cases 0, 1 and 2
            // below also assume.
            state = currentState > state ? currentState : state;
            switch (currentState) {
            case 0:
                n++;
                break;
            case 1:
                w++;
                break;
            case 2:
                e++;
                break;
            }
        }
        if (logger.isLoggable(Level.WARNING)) {
            // A grid state outside 0..2 raises the state but is not counted, so N+W+E falls short
            // of T. That mismatch is logged but does not change the result. An empty list gives
            // NORMAL with zero counts.
            if ((n + w + e) != placementGridsInfo.size()) {
                List<String> msgParam = new ArrayList<String>();
                msgParam.add(STATUS.PLACEMENT.name() + ": ");
                msgParam.add("N=" + n);
                msgParam.add("W=" + w);
                msgParam.add("E=" + e);
                msgParam.add("T=" + placementGridsInfo.size());
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, method, getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT", msgParam));
            }
        }
        stateCounter[0] = state;
        stateCounter[1] = w;
        stateCounter[2] = e;
        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, "PLACEMENT - STATE: " + "[S:" + state + ", W:" + w + ", E:" + e + "]");
        }
        return stateCounter;
    }

    /**
     * Assess the grids placement state. Create the grids placement details and
     * summary.
     *
     * @param numberAppliances - the number of appliances
     * @param gridsPlacementInfo - the grids placement details
     * @return the grids placement summary
     */
    private List<Map> assessGridPlacement(int numberAppliances, List<Map> gridsPlacementInfo) {
        String method = "assessGridPlacement";
        List<Map> gridsSummary = new ArrayList<Map>();
        Boolean  developmentMode = null;
        for (Map gridPlacementInfo : gridsPlacementInfo) {
            Map gridSummary = new HashMap();
            Map placementState = null;
            String gridName = null;
            Integer numberOutstandingItems = null;
            for (Entry<String, Object> gridPlacementEntry : (Set<Entry<String, Object>>) gridPlacementInfo.entrySet()) {
                Object value = gridPlacementEntry.getValue();
                GRIDS key = Enum.valueOf(GRIDS.class, gridPlacementEntry.getKey());
                switch (key) {
                case GRIDNAME:
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, method, GRIDS.GRIDNAME.name() + ": " + value);
                    }
                    gridName = (String)value;
                    gridSummary.put(SUMMARY.NAME.name(), gridName);
                    break;
                case DEVELOPMENT_MODE:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, GRIDS.DEVELOPMENT_MODE.name() + ": " + value);
                    }
                    developmentMode = (Boolean) value;
                    break;
                case NUM_OUTSTANDING_WORK_ITEMS:
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, method, GRIDS.NUM_OUTSTANDING_WORK_ITEMS.name() + ": " + value);
                    }
                    numberOutstandingItems = (Integer) value;
                    break;
                case PLACEMENT_STATE:
                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, GRIDS.PLACEMENT_STATE.name() + ": " + value);
                    }
                    placementState = (Map) value;
                    break;
                default:
                    if (logger.isLoggable(Level.WARNING)) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, method,
                            this.getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { key.toString() }));
                    }
                }
            }
            // calculate grid state
            int gridPlacementState = assessShardsPlacement(numberAppliances, numberOutstandingItems, developmentMode ,placementState);
            gridSummary.put(SUMMARY.STATE.name(), String.valueOf(gridPlacementState));
            // The grid name is always the single message parameter, with an empty string when it
            // is absent.
            String[] msgParam = (gridName != null) ? new String[] { gridName } : new String[] { "" };
            gridSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(msgParam));
            // status name of the grid, used to track status changes
            String statusName = STATUS.PLACEMENT.name() + "[" + gridName + "]";
            if (gridPlacementState == STATE_VALUE.ABNORMAL.ordinal()) {
                gridSummary.put(
                    SUMMARY.MESSAGE_ID.name(),
                    logHealthState(Level.SEVERE, method, "PLACEMENT_STATE_ASSESSMENT.ABNORMAL", msgParam, isStatusChanged(statusName, STATE_VALUE.ABNORMAL))
                );
            } else if (gridPlacementState == STATE_VALUE.WARNING.ordinal()) {
                gridSummary.put(
                    SUMMARY.MESSAGE_ID.name(),
                    logHealthState(Level.WARNING, method, "PLACEMENT_STATE_ASSESSMENT.WARNING", msgParam, isStatusChanged(statusName, STATE_VALUE.WARNING))
                );
            } else {
                // On NORMAL, isStatusChanged is consulted only when a tracked entry exists;
                // otherwise false is passed. The entry is then dropped, so a later non-normal
                // state starts from no tracked entry.
                gridSummary.put(
                    SUMMARY.MESSAGE_ID.name(),
                    logHealthState(Level.INFO, method, "PLACEMENT_STATE_ASSESSMENT.NORMAL", msgParam, statusChanges.containsKey(statusName) ? isStatusChanged(statusName, STATE_VALUE.NORMAL)
                            : false)
                );
                // remove status changes
                statusChanges.remove(statusName);
            }
            gridsSummary.add(gridSummary);
        }
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, method, "GRID.PLACEMENT - SUMMARY: " + gridsSummary);
        }
        return gridsSummary;
    }

    /**
     * Calculate the shards placement state. Return the shards placement state
     * @param numberAppliances: the number of appliance
     * @param outstandingWorkItems: the number outstanding items
     * @param placementInfo the placement details
     * @return the placement state
     */
    private int assessShardsPlacement(int numberAppliances, Integer outstandingWorkItems, Boolean developmentMode,Map<String, Object> placementInfo) {
        String method = "assessShardsPlacement";
        int allTotal = 0, allTBP = 0;
        int primaryTotal = 0, primaryTBP = 0;
        int asynchTotal = 0, asynchTBP = 0;
        int synchTotal = 0, synchTBP = 0;

        String mapsetName = null;
        StringBuffer placementStatsMessage = new StringBuffer();
        for (Entry<String, Object> placemenntEntry : placementInfo.entrySet()) {
            Object value = placemenntEntry.getValue();
            PLACEMENT_STATE key = Enum.valueOf(PLACEMENT_STATE.class, placemenntEntry.getKey());
            switch (key) {
            case MAPSETNAME:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, PLACEMENT_STATE.MAPSETNAME.name() + ": " + value);
                }
                mapsetName = (String) value;
                break;
            case SHARD_STATS:
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, PLACEMENT_STATE.SHARD_STATS.name() + ": " + value);
                }
                // handle the shards statistics
                for (Entry<String, Object> shardStatsEntry : ((Map<String, Object>)value).entrySet()) {
                    Object shardStatsValue = shardStatsEntry.getValue();
                    SHARDS_STATS shardStatsKey = Enum.valueOf(SHARDS_STATS.class, shardStatsEntry.getKey());
                    switch (shardStatsKey) {
                    case ALL:
                        allTotal = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TOTAL_NUMBER.name());
                        allTBP = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TO_BE_PLACED.name());
                        break;
                    case PRIMARY_STATS:
                        primaryTotal = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TOTAL_NUMBER.name());
                        primaryTBP = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TO_BE_PLACED.name());
                        break;
                    case ASYNCH_REPLICA_STATS:
                        asynchTotal = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TOTAL_NUMBER.name());
                        asynchTBP = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TO_BE_PLACED.name());
                        break;
                    case SYNCH_REPLICA_STATS:
                        synchTotal = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TOTAL_NUMBER.name());
                        synchTBP = (Integer)((Map) shardStatsValue).get(SHARD_NUMBERS.TO_BE_PLACED.name());
                        break;
                    default:
                        if (logger.isLoggable(Level.WARNING)) {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "assessShardsPlacement." + PLACEMENT_STATE.SHARD_STATS.name(),
                                this.getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { key.toString() }));
                        }
                        // This continue only moves on to the next statistic entry, exactly as a
                        // break would.
                        continue;
                    }
                }
                // The counts are appended only at FINEST, since the buffer is written out only at
                // that level further down.
                if (logger.isLoggable(Level.FINEST)) {
                    placementStatsMessage.append("\n\t total: \t").append(allTotal).append("\t").append(allTBP);
                    placementStatsMessage.append("\n\t primary: \t").append(primaryTotal).append("\t").append(primaryTBP);
                    placementStatsMessage.append("\n\t asynch: \t").append(asynchTotal).append("\t").append(asynchTBP);
                    placementStatsMessage.append("\n\t synch: \t").append(synchTotal).append("\t").append(synchTBP);
                }
                break;
            default:
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "assessShardsPlacement.PLACEMENT_STATE",
                        this.getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { key.toString() }));
                }
            }
        }

        // calculate placement state
        int placementState = STATE_VALUE.NORMAL.ordinal();
        // A grid is ABNORMAL when more than a tenth of its primaries are still to be placed, or,
        // with more than one appliance, more than a tenth of either replica kind. The product is a
        // double, so nothing is truncated. With primaryTotal 15 the limit is 1.5: primaryTBP 2 is
        // ABNORMAL, primaryTBP 1 falls through to WARNING. With 0 total and 0 to place, 0 > 0.0 is
        // false.
        if (primaryTBP > (0.1 * primaryTotal)
             || ( (numberAppliances > 1)&&(asynchTBP > (0.1 * asynchTotal) || synchTBP > (0.1 * synchTotal)) )) {
        	placementState = STATE_VALUE.ABNORMAL.ordinal();
        } else if ((outstandingWorkItems != null && outstandingWorkItems.intValue() > 0) || primaryTBP > 0
                || ( (numberAppliances > 1) && (asynchTBP > 0 || synchTBP > 0) )) {
        	placementState = STATE_VALUE.WARNING.ordinal();
        }

        if (logger.isLoggable(Level.FINEST)) {
            placementStatsMessage.append("\n\t primaryTBP > 0.1*primary: \t\t\t\t\t\t\t");
            placementStatsMessage.append(primaryTBP > (0.1 * primaryTotal));
            placementStatsMessage.append("\n\t numberAppliances > 1 && (asynchTBP > 0.1*asynch || synchTBP > 0.1*synch): \t");
            placementStatsMessage.append(numberAppliances > 1 && (asynchTBP > (0.1 * asynchTotal) || synchTBP > (0.1 * synchTotal)));
            placementStatsMessage.append("\n\t placement state: \t").append(placementState);
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, method, "SHARDS.PLACEMENT - STATE: " + placementStatsMessage.toString());
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, method, "SHARDS.PLACEMENT - STATE: " + placementState);
        }

        return placementState;
    }


    private Map<String, Object> assessReplicationState (Map<String, Object> replicaState, boolean localHealth)
    {
        String methodName = "assessReplicationState";
        if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                "REPLICATION - map size: ["+ (null == replicaState ? null : replicaState.size()) + "]  |  collective assessment: " + localHealth);
        // Results aggregator
        Map<String, Object> replicationSummary  = new HashMap<String, Object>();
        // The same summary name is used as the status-change key further down, keeping collective
        // and local results apart.
        replicationSummary.put (SUMMARY.NAME.name(), 
                    localHealth? STATUS.REPLICATION.name() : STATUS.LOCAL_REPLICATION.name());
        // Verify the replication state is provided.
        if (null == replicaState) {
            // A null state map is reported as WARNING, while an empty one below is NORMAL without
            // a message ID.
            replicationSummary.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.WARNING.ordinal()));
            replicationSummary.put (SUMMARY.MESSAGE_ID.name(), "REPLICATION_STATE_AVAILABILITY.WARNING");
            // No replication to assess. Bail out.
            return replicationSummary;
        } 
        // Verify the replication state holds containers.
        if (replicaState.isEmpty()) {
            replicationSummary.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.NORMAL.ordinal()));
            // No active replica containers. Bail out.
            return replicationSummary;
        } 
        // Update the replication history for the collective assessment.
        if (localHealth)
        {
            // Only the collective pass feeds the history. assessReplicationTrends indexes entries
            // 0 to 2 without a size check, so a local-only pass relies on an earlier collective
            // pass having filled the history.
            updateReplicationHistory (replicaState);
        }
        // Assessed replicas state.
        int [] states = new int [3];    // [worst (S|W|E) , W-count, E-Count]
        List<Map<String, Object>> replicationTrends = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Object> entry : replicaState.entrySet( ))
        {
            // Validate the container name.
            String replicaKey 
            = ((String)entry.getKey()).equals (STATUS.TIMESTAMP.name()) ? 
                    null : (String)entry.getKey();
            if (null == replicaKey) {
                continue; // Next container
            }
            // Marks as replica information.
            Map<String, Object> replica = (Map<String, Object>)entry.getValue ();
            //
            // Replicas health is determined by collecting all replicas of this
            // container, otherwise only local containers are assessed.
            String container = (String)replica.get (REPLICATION.HOST.name());
            // Local-only assessment keeps a replica only when its HOST is one of this appliance's
            // IPs and its CONTAINER field matches the entry key. A missing or empty host is
            // skipped.
            if (!localHealth && ((null == container) || container.isEmpty() || !isLocalContainer (container) ||
                    !replicaKey.equals ((String)replica.get (REPLICATION.CONTAINER.name())))) {
                continue; // Next container
            }
            //
            // Assess replica - both inbound(IN) and outbound(OUT) queue information
            // are gathered.
            Map<String, Object> replicationAssessment = assessReplicationTrends (replicaKey); // State|Revision Trends
            replicationTrends.add (replicationAssessment);
            // +======================================================================+
            // | This block assesses replica health status.                           |
            // | Replica rolls up the worst status:  [ S > W > E ].                   |
            // | Then, aggregated states are assessed to determine the worst state    |
            // | for the replication overall health.                                  |
            // +======================================================================+
            int state = Integer.valueOf((String)replicationAssessment.get (SUMMARY.STATE.name()));
            // The worst state is the highest ordinal seen. states[0] starts at 0, so when no
            // replica is assessed the summary state is 0.
            states [0] = (state > states [0]) ? state : states [0];
            switch (state) {
                // Counts feed the message parameters: the warning count for WARNING and the error
                // count for ABNORMAL.
                case 1: states [1]++;   break;  // -- WARNINGS
                case 2: states [2]++;   break;  // ++ ERRORS
            }
            // +=====================================================================+
        }
        if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                "REPLICATION - STATE: [S:" + states[0] + ", W:" + states[1] + ", E:" + states[2] + "]");
        // Append Replication Trends to the Replication Summary.
        replicationSummary.put (REPLICATION.CONTAINER.name(), replicationTrends);
        replicationSummary.put (SUMMARY.STATE.name(), String.valueOf(states [0]));
        // Assessed replication state:
        if (states [0] == STATE_VALUE.WARNING.ordinal()) {
            String [] params = {String.valueOf (states[1])};
            replicationSummary.put (SUMMARY.PARAMETERS.name(), Arrays.asList (params));
            // The message ID stored is whatever logHealthState returns for this key and state.
            replicationSummary.put (SUMMARY.MESSAGE_ID.name(), 
                             logHealthState (Level.WARNING, methodName, "REPLICATION_SUMMARY.WARNING", 
                                    params, isStatusChanged (localHealth? STATUS.REPLICATION.name() : 
                                              STATUS.LOCAL_REPLICATION.name(), 
                                                STATE_VALUE.WARNING)));
        } 
        else if (states [0] == STATE_VALUE.ABNORMAL.ordinal()) {
            String [] params = {String.valueOf (states[2])};
            replicationSummary.put (SUMMARY.PARAMETERS.name(), Arrays.asList (params));
            replicationSummary.put (SUMMARY.MESSAGE_ID.name(), 
                             logHealthState (Level.SEVERE, methodName, "REPLICATION_SUMMARY.ABNORMAL", 
                                        params, isStatusChanged (localHealth? STATUS.REPLICATION.name() : 
                                            STATUS.LOCAL_REPLICATION.name(), 
                                                 STATE_VALUE.ABNORMAL)));
        } 
        else {
            // Clearing the key lets the next WARNING or ABNORMAL summary be treated as a change
            // again.
            statusChanges.remove (localHealth? STATUS.REPLICATION.name() : STATUS.LOCAL_REPLICATION.name());
        }
        //
        if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                "REPLICATION - SUMMARY: " + replicationSummary);
        //
        return replicationSummary;
    }

    /**
     * Keeps the stable replication revisions history size constantly at predefined capacity.
     * 
     * @param replicaState the latest replication state
     */
    private void updateReplicationHistory (Map<String, Object> replicaState)
    {
        // Log entries from this method carry the name pruneReplicationHistory.
        String methodName = "pruneReplicationHistory";
        if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, 
                "REPLICATION history size: " + replicationHistory.size());
        // Prune replication history defensively if over-capacity
        if (null != replicaState) {
            // The history keeps copies of the snapshot and of its per-container maps, because the
            // poller clears and refills the same maps on every poll.
            Map<String, Object> snapshot = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : replicaState.entrySet()) {
                snapshot.put (entry.getKey(), entry.getValue() instanceof Map ? new HashMap<String, Object>((Map<String, Object>)entry.getValue()) : entry.getValue());
            }
            // The newest snapshot is added at the tail. An empty history is filled with three
            // references to that copy, so the three-entry reads in assessReplicationTrends have
            // data from the very first collective pass. On that pass all entries are one map, so
            // every queue delta, revision delta and time interval comes out zero.
            do {
                replicationHistory.offer (snapshot);
            }
            while (replicationHistory.size() < 3);
            // Entries are removed from the head, which holds the oldest snapshots.
            while (replicationHistory.size() > 3) {
                replicationHistory.remove();
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            Object [] replicaStates = replicationHistory.toArray();
            for (int indx = 0; indx < replicaStates.length; indx++) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, 
                        "REPLICATION history[" + indx + "]: " + replicaStates [indx]);
            }
        }
    }

    /**
     * Identifies whether the container IP is one of this appliance's IPs.
     * 
     * @param containerIP
     * @return true if the container is local
     */
    private boolean isLocalContainer (String containerIP)
    {
        String methodName = "isLocalContainer";
        // Define the default flag.
        boolean isLocalContainer = false;
        //
        if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, 
                "container IP: " + containerIP + " - LOCAL IP(s): " + applianceIPs);
        //
        if (null != containerIP && null != applianceIPs && applianceIPs.contains (containerIP)) isLocalContainer = true;
        //
        return isLocalContainer;
    }

    /**
     * The replication revision trends tracker.
     * 
     * Compares the three replication history entries of the replica, and monitors the 
     * replication queue and revision changes over time.
     * 
     * The replica is categorized into 1 of the 3 states: NORMAL, WARNING or ABNORMAL.
     * 
     * @param replicaKey
     * @return the replica status summary
     */
    private Map<String, Object> assessReplicationTrends (String replicaKey)
    {
        String methodName = "assessReplicationTrends"; 
        // The replication state metadata.
        Map<String, Object> replicaStatus = new HashMap<String, Object>();
        replicaStatus.put (SUMMARY.NAME.name(), replicaKey);
        replicaStatus.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.NORMAL.ordinal()));
        // Build the revision trend components and convert history to array.
        Object [] replicationTrends = replicationHistory.toArray();
        // Entries are read head first, so index 0 is the oldest snapshot and index 2 the newest. A
        // replica missing from an older snapshot has no trend yet and stays NORMAL.
        Map<String, Object> oldest = (Map<String, Object>)((Map<String, Object>)replicationTrends [0]).get (replicaKey);
        Map<String, Object> previous = (Map<String, Object>)((Map<String, Object>)replicationTrends [1]).get (replicaKey);
        Map<String, Object> current = (Map<String, Object>)((Map<String, Object>)replicationTrends [2]).get (replicaKey);
        if (null == oldest || null == previous || null == current) {
            return replicaStatus;
        }
        // The snapshot-level timestamp is copied into each per-replica map because
        // assessPrimaryUpdateRate reads it from there. This writes into maps still held by the
        // history, so the added key stays with them.
        oldest.put (STATUS.TIMESTAMP.name(), ((Map<String, Object>)replicationTrends [0]).get (STATUS.TIMESTAMP.name()));
        previous.put (STATUS.TIMESTAMP.name(), ((Map<String, Object>)replicationTrends [1]).get (STATUS.TIMESTAMP.name()));
        current.put  (STATUS.TIMESTAMP.name(), ((Map<String, Object>)replicationTrends [2]).get (STATUS.TIMESTAMP.name()));
        // Deltas check across the short term history 
        long histDeltInQ   = (Long)previous.get (REPLICATION.INBOUND_QUEUE.name()) 
                           - (Long)oldest.get   (REPLICATION.INBOUND_QUEUE.name()); 
        long histDeltOutQ  = (Long)previous.get (REPLICATION.OUTBOUND_QUEUE.name()) 
                            - (Long)oldest.get  (REPLICATION.OUTBOUND_QUEUE.name()); 
        if (logger.isLoggable(Level.FINE) && (histDeltInQ != 0 || histDeltOutQ != 0)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                                                    "historicInDelta: [" + histDeltInQ + "] - historicOutDelta: [" + histDeltOutQ + "]");
        // Detect queue state over time.
        long currDeltInQ  = (Long)current.get (REPLICATION.INBOUND_QUEUE.name()) 
                          - (Long)previous.get (REPLICATION.INBOUND_QUEUE.name()); 
        long currDeltOutQ = (Long)current.get (REPLICATION.OUTBOUND_QUEUE.name()) 
                          - (Long)previous.get (REPLICATION.OUTBOUND_QUEUE.name()); 
        if (logger.isLoggable(Level.FINE) && (currDeltInQ != 0 || currDeltOutQ != 0)) 
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                                                    "currentInDelta: [" + currDeltInQ + "] - currentOutDelta: [" + currDeltOutQ + "]");
        //
        STATE_VALUE primaryStatus = assessPrimaryUpdateRate (replicaKey, current, previous, oldest);
        // Generic Replica State: 
        String inboundQueue  = String.valueOf ((Long)current.get (REPLICATION.INBOUND_QUEUE.name()));
        String outboundQueue = String.valueOf ((Long)current.get (REPLICATION.OUTBOUND_QUEUE.name()));
        // Parameters are the replica key and the current inbound and outbound queue sizes. The
        // NORMAL branch passes only the key.
        String parameters [] = {replicaKey, String.valueOf (inboundQueue), 
                    String.valueOf (outboundQueue)};
        // The replication state is assessed based on the primary update rate:
        // A critical state is raised when the primary holds outbound updates while
        // its average update rate is zero.
        // A WARNING is raised when the average update rate exceeds the rate at which
        // the outbound queue clears within 22 seconds, or when the outbound queue
        // grows faster than in the previous interval.
        String statusKey = STATUS.REPLICATION.name() + "[" + replicaKey + "]";
        if (primaryStatus == STATE_VALUE.ABNORMAL) {
            replicaStatus.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.ABNORMAL.ordinal()));
            replicaStatus.put (SUMMARY.PARAMETERS.name(), Arrays.asList (parameters));
            replicaStatus.put (SUMMARY.MESSAGE_ID.name(), 
                         logHealthState (Level.SEVERE, methodName, "REPLICATION_STATE_ASSESSMENT.ABNORMAL", 
                                    parameters, isStatusChanged (statusKey, STATE_VALUE.ABNORMAL)));
        }
        else if (primaryStatus == STATE_VALUE.WARNING) {
            replicaStatus.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.WARNING.ordinal()));
            replicaStatus.put (SUMMARY.PARAMETERS.name(), Arrays.asList (parameters));
            replicaStatus.put (SUMMARY.MESSAGE_ID.name(), 
                               logHealthState (Level.WARNING, methodName, "REPLICATION_STATE_ASSESSMENT.WARNING", 
                                    parameters, isStatusChanged (statusKey, STATE_VALUE.WARNING)));
        }
        // Start OutQ Warming.
        else if (histDeltOutQ < currDeltOutQ) {
            replicaStatus.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.WARNING.ordinal()));
            replicaStatus.put (SUMMARY.PARAMETERS.name(), Arrays.asList (parameters));
            replicaStatus.put (SUMMARY.MESSAGE_ID.name(),
                               logHealthState (Level.WARNING, methodName, "REPLICATION_STATE_ASSESSMENT.WARNING", 
                                        parameters, isStatusChanged (statusKey, STATE_VALUE.WARNING)));
        } // End OutQ Warming.
        else {
            String [] params = {replicaKey};
            replicaStatus.put (SUMMARY.STATE.name(), String.valueOf (STATE_VALUE.NORMAL.ordinal()));
            replicaStatus.put (SUMMARY.PARAMETERS.name(), Arrays.asList (params));
            replicaStatus.put (SUMMARY.MESSAGE_ID.name(),
                               logHealthState (Level.INFO, methodName, "REPLICATION_STATE_ASSESSMENT.NORMAL", 
                                        params, statusChanges.containsKey (statusKey) && 
                                                 isStatusChanged (statusKey, STATE_VALUE.NORMAL)));
            // Reset this status indicator, to be raised again later.
            statusChanges.remove (statusKey);
        }
        //
        if (logger.isLoggable (Level.FINE)) LogHelper.log (logger, Level.FINE, CLASS_NAME, methodName, 
                                    "REPLICATION - STATE: " + replicaStatus);
        //
        return replicaStatus;
    }


    /**
     * Assesses current state of the primary directly superficially, based on the short history.  
     * 
     * @param replicaKey
     * @param current
     * @param previous
     * @param oldest
     * @return the assessed primary state
     */
    private STATE_VALUE assessPrimaryUpdateRate (String replicaKey, 
            Map<String, Object> current, 
                Map<String, Object> previous, Map<String, Object> oldest)
    {
        String methodName = "assessPrimaryUpdateRate"; 
        //
        if (logger.isLoggable (Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                "REPLICATION - REVISIONS: \t " + replicaKey + " replication queues: " + 
                        "{IN=" + current.get ("INBOUND_QUEUE") + ", OUT=" + current.get ("OUTBOUND_QUEUE") + "}");
        // initialize the evaluation state result.
        STATE_VALUE replicaStatus = STATE_VALUE.NORMAL;
        // Revision changes between intervals.
        Map<String, Long> hRevisionsDelta = new HashMap<String, Long>();
        Map<String, Long> cRevisionsDelta = new HashMap<String, Long>();
        // update rates 
        try
        {
            // Beware the order, as we are not interested to miss out updates.
            Map<Integer, Long> oRevisions = getShardRevisions (replicaKey, oldest, REPLICA_TYPE.Primary);
            Map<Integer, Long> pRevisions = getShardRevisions (replicaKey, previous, REPLICA_TYPE.Primary);
            Map<Integer, Long> cRevisions = getShardRevisions (replicaKey, current, REPLICA_TYPE.Primary);
            for (Map.Entry<Integer, Long> revision : cRevisions.entrySet())
            {
                Integer shard = revision.getKey();
                Long cRevision = revision.getValue();
                Long pRevision = pRevisions.get (shard);
                Long oRevision = oRevisions.get (shard);
                // Trace revisions changes by shard.
                if (null != pRevision) {
                    // A current delta is recorded only for shards also present in the previous
                    // snapshot, and a historic delta only for shards present in all three. Shards
                    // that just appeared add no rate.
                    cRevisionsDelta.put (String.valueOf ("P#" + shard), cRevision - pRevision);
                }
                if (null != pRevision && null != oRevision) {
                    hRevisionsDelta.put (String.valueOf ("P#" + shard), pRevision - oRevision);
                }
            }
            // Timestamps in milliseconds.
            Long oDateDelta = (Long)oldest.get (STATUS.TIMESTAMP.name());
            Long pDateDelta = (Long)previous.get (STATUS.TIMESTAMP.name());
            Long cDateDelta = (Long)current.get (STATUS.TIMESTAMP.name());
            // A missing timestamp throws here while unboxing. The catch below then returns NORMAL,
            // and so does any other failure in this block.
            Long histDateIntv = pDateDelta - oDateDelta;
            Long currDateIntv = cDateDelta - pDateDelta;
            if (logger.isLoggable (Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                            "REPLICATION - REVISIONS: \t " + replicaKey + 
                            "\n\t\t\t\t oldest:    " + oRevisions + "\n\t\t\t\t previous:  " + pRevisions + 
                            "\n\t\t\t\t current:   " + cRevisions + "\n\t TimeLapse: "  + histDateIntv + 
                            "\t hDelta:    " + hRevisionsDelta + "\n\t TimeLapse: " + currDateIntv + "\t cDelta:    " + cRevisionsDelta);
            // Evaluate update rate average between last 2 interval sections.
            Long hdateAverage = assessMaxUpdateRate (hRevisionsDelta, histDateIntv);
            Long cdateAverage = assessMaxUpdateRate (cRevisionsDelta, currDateIntv);
            // Put the average between the 2 interval sections, in order to make the evaluation non-volatile.
            Long dateAverage = (hdateAverage + cdateAverage)/2;
            //
            Long outboundQueue = (Long)current.get (REPLICATION.OUTBOUND_QUEUE.name());
            // Rate needed to clear the outbound queue within 22 seconds.
            Long clearingRate = ((outboundQueue * 1000) / 22000L);
            // ABNORMAL needs outstanding outbound updates with an average rate of exactly zero.
            // Otherwise an average above the clearing rate gives WARNING. With the 440 queue
            // above, an average of 21 warns and an average of 20 stays NORMAL.
            replicaStatus = (outboundQueue != 0 && dateAverage == 0) ? STATE_VALUE.ABNORMAL :
                (dateAverage > clearingRate) ? STATE_VALUE.WARNING : STATE_VALUE.NORMAL;
            if (logger.isLoggable(Level.FINER)) LogHelper.log (logger, Level.FINER, CLASS_NAME, methodName, 
                            "REPLICATION:  outQueue [average | clearing] rate:  " + 
                            replicaKey + ":  " + outboundQueue + " [" + 
                            dateAverage + " | " + clearingRate + "] W/sec  >>  STATUS: " + replicaStatus);
        } 
        catch (Exception ex) {
            // The message is written at WARNING level but only when FINE is enabled. The stack
            // trace is printed in every case.
            if (logger.isLoggable(Level.FINE)) LogHelper.log (logger, Level.WARNING, CLASS_NAME, methodName, 
                            "Failed to evaluate replicas update rate for: " + replicaKey + " due to " + ex);
            ex.printStackTrace();
        }
        //
        return replicaStatus;
    }

    /**
     * Evaluates and finds out the max update rate of all shards. 
     * 
     * @param entities
     * @param timeLapse
     * @return the highest update rate per second
     */
    private Long assessMaxUpdateRate (Map<String, Long> entities, Long timeLapse)
    {
        String methodName = "assessMaxUpdateRate";
        // intitialize the result.
        Long updaterate = new Long (0);
        // Remaining unaccounted, not yet processed revisions
        for (Map.Entry<String, Long> entity : entities.entrySet())
        {
            String key        = entity.getKey();
            Long   revisions  = entity.getValue();
            // 1. timeLapse is in MS, so I multiply by 1000 for 1 sec minimum.
            // 2. we expect an entity only when there was replication activity.
            // 3. this value should always be positive, if it shows negative,
            //    this means the servers latest update has not been captured by
            //    the time it was recorded for the shard update, though we overcome 
            //    a negative phenomena by the timeLapse preceding the retrospective
            //    assessment.
            Long rate = timeLapse > 0? ((revisions * 1000) / timeLapse) : null;
            // The result starts at 0, so negative rates never win. An empty map, or one where
            // every rate is skipped, returns 0.
            updaterate = (null != rate && rate > updaterate) ? rate : updaterate;
            if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                            "REPLICATION - update rates: \t " + key + ": " + revisions + "/" + (timeLapse/1000) + " = " + rate + " updates/sec");
        }
        //
        return updaterate;
    }
    
    /**
     * Retrieves from the latest (adding) active revision for all active shards.
     * 
     * @param replicaKey
     * @param replicaState
     * @param type -- only shards of a specific type are returned.
     * @return the active revision by partition number
     */
    private Map<Integer, Long> getShardRevisions (String replicaKey, 
            Map<String, Object> replicaState, REPLICA_TYPE type)
    {
        String methodName = "getShardRevisions";
        // Define collector list and active revisions.
        Map<Integer, Long> revisions = new HashMap<Integer, Long>();
        //
        try {
            // These represent partitions related to active or replicated records. 
            for (Map<String, Object> shard : (List<Map<String, Object>>)replicaState.get (REPLICATION.SHARDS.name()))
            {
                String shardType = (String)shard.get (SHARD.SHARD_TYPE.name());
                Integer partitionNumber = (Integer)shard.get (SHARD.PARTITION_NUMBER.name());
                // Skip shards of other types.
                if (!type.name().equalsIgnoreCase (shardType)) {
                    if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                                    "REPLICATION - REVISIONS: \t " + replicaKey + "#" + partitionNumber + ": shard type: " + shardType);
                    continue; 
                }
                if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                                        "REPLICATION - REVISIONS: \t shard: " + shard);
                //
                Long activeRevision = getActiveRevision (replicaKey, 
                                               partitionNumber, (List<Map>)shard.get (SHARD.LIFETIMES.name()));
                if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                                        "REPLICATION - REVISIONS: \t " + replicaKey + "#" + partitionNumber + ": active revision: " + activeRevision);
                //
                revisions.put (partitionNumber, activeRevision);
            }
            if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                                    "REPLICATION - REVISIONS: \t shard revisions: " + revisions);
        }
        catch (Exception ex) {
            if (logger.isLoggable(Level.FINE)) LogHelper.log (logger, Level.WARNING, CLASS_NAME, methodName, 
                            "Failed to assess asynch shards revision for: " + replicaKey + " due to " + ex);
        }
        //
        return revisions;
    }

    /**
     * Retrieves from the latest (adding) active revision for the specific requested shard.
     * 
     * @param replicaKey
     * @param partitionNumber
     * @param lifetimes -- all lifetimes records of a shard.
     * @return the revision of the lifetime with the highest id
     */
    private Long getActiveRevision (String replicaKey, Integer partitionNumber, List<Map> lifetimes)
    {
        String methodName = "getActiveRevision";
        // Stays null when lifetimes is empty or null, and that null is stored as the shard's
        // revision. The subtraction in assessPrimaryUpdateRate then fails on it.
        Long activeRevision = null;
        try 
        {
            Long latestId = null;
            // Not returning the first one on the list, for fail-safe!
            for (Map lifetime : lifetimes)
            {
                Long referralId = (Long)lifetime.get (LIFETIME.ID.name());
                // The revision comes from the lifetime with the highest ID, not from list
                // position. On equal IDs the first one seen is kept. A null ID after the first
                // entry throws, and the revision found so far is returned.
                if (null == latestId || referralId > latestId) {
                    activeRevision = (Long)lifetime.get (LIFETIME.REVISION_NUMBER.name());
                    latestId = referralId;
                }
            }
            if (logger.isLoggable(Level.FINEST)) LogHelper.log (logger, Level.FINEST, CLASS_NAME, methodName, 
                            "REPLICATION - REVISIONS: \t " + replicaKey + "#" + partitionNumber + ": " + 
                                     new SimpleDateFormat("HH:mm:ss.SSS").format (new Date (latestId)) + ": revision: " + activeRevision);
        }
        catch (Exception ex) {
            if (logger.isLoggable(Level.FINE)) LogHelper.log (logger, Level.WARNING, CLASS_NAME, methodName, 
                            "Failed to retrieve latest/active revision for: " + 
                                replicaKey + "#" + partitionNumber + " due to " + ex);
        }
        //
        return activeRevision;
    }

    // FOR DEBUGGING SPECIFIC UNUSUAL SITUATIONS ONLY. DO NOT DELETE!
    private int    fileCount = 0;
    private String path      = "/tmp/";

    private void serialize (Map<String, Object> states, String container)
    {
        // Nothing is written unless FINE logging is enabled.
        if (logger.isLoggable(Level.FINE)) try
        {
            // The counter is shared by all containers and wraps after 9. File names therefore
            // cycle from container-0.ser to container-9.ser under the path, and older files are
            // overwritten.
            fileCount = fileCount > 9 ? 0 : fileCount; 
            StringBuffer location = new StringBuffer (path).append(container).append("-").append(fileCount).append(".ser");
            ObjectOutputStream oos = new ObjectOutputStream (new FileOutputStream (location.toString()));
            oos.writeObject (states);
            oos.close();
            fileCount++;
        }
        catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) LogHelper.log (logger, Level.WARNING, CLASS_NAME, "serialize", 
                            "Failed to serialize: " + states + " into " + path);
        }
    }
}
