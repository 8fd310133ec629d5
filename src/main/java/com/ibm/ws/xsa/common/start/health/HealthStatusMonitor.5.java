package com.ibm.ws.xsa.common.start.health;

import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FLASH;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS_PARAMETERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Listener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * Rates sensor groups and flash usage as NORMAL, WARNING or ABNORMAL and builds summary maps whose
 * STATE is the ordinal as text.
 */
public class HealthStatusMonitor implements Listener {

	/** Class name */
	private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

	private Logger logger;

	/**
	 * Holds the names of sensors (by NAME) and the FLASH key; a key's presence gates the
	 * back-to-normal notice, and the key is removed once the item returns to NORMAL.
	 */
	private Map<String, Object> statusChanges;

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
			logHealthState(Level.SEVERE, sourceName,
					"FLASH_STATE_ASSESSMENT.ABNORMAL", messageArgs,
					isStatusChanged(STATUS.FLASH.name(), STATE_VALUE.ABNORMAL));
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(new String[] { "1" }));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.SEVERE, sourceName,
							"FLASH_SUMMARY.ABNORMAL.DETAILS",
							Arrays.asList(new String[] { "1" }),
							isStatusChanged(STATUS.FLASH.name(),
									STATE_VALUE.ABNORMAL)));
		} else if (freeSize < totalSize * 0.2) { // Less than 20% free
			logHealthState(Level.WARNING, sourceName,
					"FLASH_STATE_ASSESSMENT.WARNING", messageArgs,
					isStatusChanged(STATUS.FLASH.name(), STATE_VALUE.WARNING));
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.WARNING.ordinal()));
			summary.put(SUMMARY.PARAMETERS.name(),
					Arrays.asList(new String[] { "1" }));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.WARNING, sourceName,
							"FLASH_SUMMARY.WARNING.DETAILS",
							Arrays.asList(new String[] { "1" }),
							isStatusChanged(STATUS.FLASH.name(),
									STATE_VALUE.WARNING)));
		} else {
			summary.put(SUMMARY.STATE.name(),
					String.valueOf(STATE_VALUE.NORMAL.ordinal()));
			logHealthState(Level.INFO, sourceName,
					"FLASH_STATE_ASSESSMENT.NORMAL", messageArgs, statusChanges
							.containsKey(STATUS.FLASH.name())
							&& isStatusChanged(STATUS.FLASH.name(),
									STATE_VALUE.NORMAL));
			summary.put(
					SUMMARY.MESSAGE_ID.name(),
					logHealthState(Level.INFO, sourceName,
							"FLASH_SUMMARY.NORMAL",
							statusChanges.containsKey(STATUS.FLASH.name())
									&& isStatusChanged(STATUS.FLASH.name(),
											STATE_VALUE.NORMAL)));
			// As for sensors, the removal must follow the containsKey tests above so the first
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
}
