package com.ibm.ws.xsa.common.start.health;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.websphere.rainmaker.logging.syslog.SyslogHandler;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Factory;
import com.ibm.ws.xsa.config.notification.Listener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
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

	private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

	private static final String TIMESTAMP_PATTERN = "EEE, MMM dd, yyyy - HH:mm:ss.SSS z";

	private Logger logger;

	private static final String SYSLOG_CONFIGURATION_KEY = "/config/logging/remote/syslog";
	private static final String SYSLOG_APPLIANCE_KEY = "/appliance/logging/remote/syslog";

	private static final String HEALTH_LOGGER = "HEALTH_STATUS";

	private static String lang;

	private Level syslogThreshold;

	private Map<String, String> syslogSettings;

	private Map<String, Object> healthSummary;

	private Map<String, Object> lastHealthSummary;

	private Map<String, Object> statusChanges;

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

    	// Only levels strictly below the threshold are forwarded. With the default WARNING (900),
    	// an INFO (800) message passes and a WARNING message does not.
    	if(level.intValue() < syslogThreshold.intValue()) {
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

				// The record is published at the threshold level, not at the message's own level.
				// Any failure here, including finding no matching handler, is caught and logged as
				// a warning.
				syslogHandler.publish(new LogRecord(syslogThreshold, message));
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

		// The grids header is written when either placement or replication is present.
		if(healthSummary.get(STATUS.PLACEMENT.name()) != null || healthSummary.get(STATUS.REPLICATION.name()) != null) {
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
    	if(lastHealthSummary.isEmpty() && healthSummary.get(indicator.name()) != null) {
    		sb.append("\n\t");
    		sb.append(getIndicatorState((Map<String, Object>)healthSummary.get(indicator.name())));
    	}
    	else if(lastHealthSummary.keySet().size() > 0
    			&& lastHealthSummary.get(indicator.name()) != null && healthSummary.get(indicator.name()) != null) {
    		if(!getIndicatorState((Map<String, Object>)lastHealthSummary.get(indicator.name())).equalsIgnoreCase(getIndicatorState((Map<String, Object>)healthSummary.get(indicator.name())))) {
    			sb.append("\n\t");
    			sb.append(getIndicatorState((Map<String, Object>)healthSummary.get(indicator.name())));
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

}
