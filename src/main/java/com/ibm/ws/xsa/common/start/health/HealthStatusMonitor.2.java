package com.ibm.ws.xsa.common.start.health;

import com.ibm.ws.xsa.config.notification.Listener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * Monitors the health of the appliance. The hardware and grid specific
 * indicators of the components of the appliance are assessed and rolled up
 * into hardware, grid and appliance level summaries. A state is one of
 * 0 (normal), 1 (warning) and 2 (abnormal), each level signifying an
 * escalating severity.
 */
public class HealthStatusMonitor implements Listener
{
    private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

    private Logger logger;

    /**
     * This Map provides the stateful summary of the latest health status
     */
    private Map<String, Object> healthSummary;

    /**
     * Keeps track of the latest snapshot of health status
     */
    private Map<String, Object> lastHealthSummary;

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
                else if (lastHealthSummary
                        .get(StatusIndicatorsConstants.STATUS.REPLICATION.name()) != null)
                {
                    // fall back to the last known replication state
                    healthSummary
                            .put(StatusIndicatorsConstants.STATUS.REPLICATION
                                    .name(), lastHealthSummary
                                    .get(StatusIndicatorsConstants.STATUS.REPLICATION.name()));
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

        // Runs after the hardware and grid summaries are built. It needs both HARDWARE_SUMMARY and
        // LOCAL_REPLICATION in healthSummary, and a missing one ends in a NullPointerException.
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

        stateValue =
                Integer.valueOf((String)(
                        (Map<String,
                                Object>) healthSummary.get(StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION.name()))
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
}
