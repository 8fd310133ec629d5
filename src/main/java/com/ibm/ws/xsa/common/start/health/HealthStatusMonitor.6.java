package com.ibm.ws.xsa.common.start.health;

import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.CAPACITY;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FWSTATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PARTITIONS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_BBU;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_DISK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_VOLUME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Listener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * Monitors the health of a node based on collected statistics.
 */
public class HealthStatusMonitor implements Listener {
    private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

    private Logger logger;

    /**
     * Keys are disk keys, volume names and "volume.partition" names. A key is removed when its
     * item returns to normal.
     */
    private Map<String, Object> statusChanges;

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
            // This break ends the whole volume loop, so every volume after one without a name is
            // skipped, not only this one.
            if (name == null) {
                break;
            }
            Boolean state = (Boolean) volumeState.get(RAID_VOLUME.IS_ONLINE.name());
            int totalSize = (int) volumeState.get(RAID_VOLUME.TOTAL_SIZE.name());
            int rebuildPercent = (int) volumeState.get(RAID_VOLUME.REBUILD_PERCENTAGE.name());
            List<Map<String, Object>> partitions = (List<Map<String, Object>>) volumeState.get(RAID_VOLUME.PARTITIONS.name());
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "PARTITIONS: " + partitions);
            }
            if (partitions == null) {
                // This also ends the volume loop. Any volumes after one without a partition list
                // are not assessed.
                break;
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

}
