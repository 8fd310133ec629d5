package com.ibm.ws.xsa.common.start.health;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DESIGN;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FWSTATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.GRIDS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT_STATE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARDS_STATS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD_NUMBERS;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * Listener that turns placement and RAID battery indicator maps into summary maps keyed by SUMMARY
 * names. Each summary state is stored as the String form of a STATE_VALUE ordinal.
 */
public class HealthStatusMonitor implements Listener {

    private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();

    private Logger logger;

    /**
     * Keyed by status name: an FWSTATUS name, PLACEMENT, or PLACEMENT[gridName] for each grid.
     */
    private Map<String, Object> statusChanges;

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
        int numberAppliances = 0;
        for (Entry<String, Object> placmentEntry : placementInfo.entrySet()) {

            Object value = placmentEntry.getValue();
            // Enum.valueOf throws IllegalArgumentException for a key that is not a PLACEMENT
            // constant. The default branch therefore only sees constants that have no case here,
            // and the same holds for every switch in this class.
            PLACEMENT key = Enum.valueOf(PLACEMENT.class, placmentEntry.getKey());
            switch (key) {
            // numberAppliances is read when the GRIDS entry is handled. It takes effect only if
            // APPLIANCES_NUMBER came earlier in the map's iteration order; otherwise the grids are
            // assessed with 0 appliances.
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
            placmentSummary.put(SUMMARY.MESSAGE_ID.name(), getUserMessage("PLACEMENT_SUMMARY.WARNING.DETAILS", params));
            placmentSummary.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        } else if (stateCounter[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            // report the number of abnormal grids
            String[] params = new String[] { String.valueOf(stateCounter[2]) };
            placmentSummary.put(SUMMARY.MESSAGE_ID.name(), getUserMessage("PLACEMENT_SUMMARY.ABNORMAL.DETAILS", params));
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
    private int assessShardsPlacement(int numberAppliances, Integer outstandingWorkItems, boolean developmentMode,Map<String, Object> placementInfo) {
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

}
