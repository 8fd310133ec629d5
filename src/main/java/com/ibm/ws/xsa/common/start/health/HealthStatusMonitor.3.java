package com.ibm.ws.xsa.common.start.health;
import com.ibm.ws.xsa.config.notification.Listener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * Turns system values into summary maps with NAME, STATE (a state ordinal as a string) and, where
 * set, MESSAGE_ID and PARAMETERS. statusChanges carries each indicator's last non-normal state
 * between assessments, so that a message can be flagged as a state change.
 */
public class HealthStatusMonitor implements Listener {

    private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

    /**
     * Must be set before any method runs, since every method calls it.
     */
    private Logger logger;

    /**
     * Only its emptiness is read here: an empty map means there is no previous health summary, so
     * every indicator counts as changed. It must be non-null before any assessment.
     */
    private Map<String, Object> lastHealthSummary;

    // Last recorded state name of each indicator, keyed by indicator name
    private Map<String, Object> statusChanges;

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

}
