/*
 * Rolls per-member appliance health and an optional grids summary into one collective health map.
 * getCollectiveSummary is the entry point. Through assessCollectiveMembers and
 * assessMembersStateCounters, each member first gets its local replication state recomputed from
 * its containers, then gets its appliance summary rebuilt from hardware and replication states,
 * and is then counted by state. States are 0 (normal), 1 (warning) and 2 (abnormal), and each
 * level takes the highest state found below it. The input maps are changed in place: the grids
 * timestamp is removed, replication maps gain STATE and possibly MESSAGE_ID and PARAMETERS, and
 * each member's appliance summary is replaced and renamed to its member key.
 */
package com.ibm.ws.xsa.common.start.health;

import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.HEALTH_LOGGER;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION.CONTAINER;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS.HARDWARE_SUMMARY;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS.LOCAL_REPLICATION;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS.TIMESTAMP;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY.MESSAGE_ID;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY.NAME;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY.PARAMETERS;
import static com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY.STATE;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.COLLECTIVE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class CollectiveHealthEvaluator {

    private static final String CLASS_NAME = CollectiveHealthEvaluator.class.getSimpleName();
    private final static Logger logger = Logger.getLogger(HEALTH_LOGGER);
    /**
     * User language for message lookup, read from the global context on first use and then kept
     * for this instance; it stays null and is read again if the lookup fails.
     */
    private String lang;

    /**
     * Preconditions: members is non-null and maps each key to a map with LOCAL_REPLICATION
     * (holding a CONTAINER list), HARDWARE_SUMMARY and APPLIANCE_SUMMARY, whose STATE values are
     * decimal strings; grids may be null, otherwise its STATE must be a decimal string.
     */
    public Map<String, Object> getCollectiveSummary(Map<String, Object> members, 
            Map<String, Object> grids) {
        final String methodName = "getCollectiveSummary";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                    "Entry: \n MEMBERS: {0} \n GRIDS: {1} ", new Object[]{members, grids});
        }
        final Map<String, Object> summary = new HashMap<>();
        // Removes the timestamp from grids, so the GRIDS_SUMMARY stored next no longer carries it;
        // with null grids the timestamp is null.
        summary.put(TIMESTAMP.name(), grids == null ? null : grids.remove(STATUS.TIMESTAMP.name()));
        summary.put(NAME.name(), STATUS.COLLECTIVE_SUMMARY.name());
        summary.put(STATUS.GRIDS_SUMMARY.name(), grids);

        final Map<String, Object> applianceSummary = assessCollectiveMembers(members);
        summary.put(STATUS.APPLIANCE_SUMMARY.name(), applianceSummary);

        final int normalState = STATE_VALUE.NORMAL.ordinal();
        // The appliance state is held as a String and parsed here; a non-numeric value throws
        // NumberFormatException.
        final int applianceState = Integer.valueOf((String) applianceSummary.get(STATE.name()));
        final int maxState = normalState > applianceState ? normalState : applianceState;
        final int gridsState = grids == null ? normalState : Integer.valueOf((String) grids.get(STATE.name()));
        // Overall state is the highest of normal, appliance and grids; e.g. appliance 1 and grids
        // 2 give 2. It is stored as an Integer, unlike the string states in the nested summaries.
        final int overallState = maxState > gridsState ? maxState : gridsState;
        summary.put(STATE.name(), overallState);

        // Only a member-driven problem supplies message details; when only the grids are worse
        // than normal, the collective summary gets a raised state but no MESSAGE_ID.
        if (applianceState > STATE_VALUE.NORMAL.ordinal()) {
            summary.put(MESSAGE_ID.name(), applianceSummary.get(MESSAGE_ID.name()));
            summary.put(PARAMETERS.name(), applianceSummary.get(PARAMETERS.name()));
        }

        summary.put(COLLECTIVE.MEMBERS.name(), members);
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + summary);
        }
        return summary;
    }

    /**
     * Builds the appliance summary for the whole collective: its state is the worst member state,
     * and its message names the members at that state.
     */
    private Map<String, Object> assessCollectiveMembers(Map<String, Object> members) {
        final String methodName = "assessCollectionMembers";
        final Map<String, Object> summary = new HashMap<>();
        summary.put(NAME.name(), STATUS.APPLIANCE_SUMMARY.name());
        // Filled by assessMembersStateCounters with the keys of members that reached warning or
        // abnormal; a state no member reached has no entry.
        final Map<STATE_VALUE, List> stateKeys = new HashMap<>();
        final int[] counts = assessMembersStateCounters(members, stateKeys);

        summary.put(STATE.name(), String.valueOf(counts[0]));

        if (counts[0] == STATE_VALUE.WARNING.ordinal()) {
            // Only the members at the worst state are named, joined into one string; e.g. warning
            // members a and b give parameters ["[a, b]"]. Warning members go unnamed once any
            // member is abnormal.
            final String[] parameters = new String[]{stateKeys.get(STATE_VALUE.WARNING).toString()};
            summary.put(MESSAGE_ID.name(), "COLLECTIVE_SUMMARY.WARNING.DETAILS"); 
            summary.put(PARAMETERS.name(), Arrays.asList(parameters));
        } else if (counts[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            final String[] parameters = new String[]{stateKeys.get(STATE_VALUE.ABNORMAL).toString()};
            summary.put(MESSAGE_ID.name(), "COLLECTIVE_SUMMARY.ABNORMAL.DETAILS"); 
            summary.put(PARAMETERS.name(), Arrays.asList(parameters));
        }
        // Must run after the counters, which replace each member's APPLIANCE_SUMMARY; the synopsis
        // then copies those rebuilt maps.
        includeMembersSynopsis(members, summary);
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, summary.toString());
        }
        return summary;
    }

    /**
     * Adds each member's appliance summary under its member key and sets that map's NAME to the
     * key; the same map object is stored, so the member's own entry is renamed too. A member with
     * no APPLIANCE_SUMMARY map throws NullPointerException.
     */
    private void includeMembersSynopsis(Map<String, Object> members, Map<String, Object> summary) {
        Map<String, Object> applianceSummary;
        for (Map.Entry<String, Object> entry : members.entrySet()) {
            applianceSummary = (Map<String, Object>) ((Map<String, Object>) entry.getValue())
                .get(STATUS.APPLIANCE_SUMMARY.name());
            applianceSummary.put(NAME.name(), entry.getKey());
            summary.put(entry.getKey(), applianceSummary);
        }
    }

    /**
     * Returns {worst state, warning count, abnormal count}; the normal count serves only the
     * consistency check. With no members it returns {0, 0, 0}.
     */
    private int[] assessMembersStateCounters(Map<String, Object> members, 
            Map<STATE_VALUE, List> stateKeys) {
        final String methodName = "assessMembersStateCounters";
        int[] counts = new int[3];
        int normalCount = 0, warningCount = 0, abnormalCount = 0;
        int maxState = STATE_VALUE.NORMAL.ordinal();
        List<String> warningMembers = new ArrayList<>();
        List<String> abnormalMembers = new ArrayList<>();

        for (Map.Entry<String, Object> entry : members.entrySet()) {
            final String key = entry.getKey();
            final Map<String, Object> value = (Map<String, Object>) entry.getValue();

            final Map<String, Object> replication = (Map<String, Object>) value.get(LOCAL_REPLICATION.name());
            // Members without local replication data are skipped: they are neither reassessed nor
            // counted.
            if (replication == null) {
                continue;
            }
            // Order matters: the replication state must be written first, because the appliance
            // reassessment reads it.
            reassessLocalReplication(replication);
            reassessApplianceState(value);

            final Map<String, Object> applianceSummary = 
                    (Map<String, Object>) value.get(STATUS.APPLIANCE_SUMMARY.name());
            final int state = Integer.valueOf((String) applianceSummary.get(STATE.name()));
            maxState = state > maxState ? state : maxState;
            switch (state) {        
                case 0:
                    normalCount++;
                    break;
                case 1: 
                    warningCount++;
                    warningMembers.add(key);
                    // The same list is put again each time, so the map always holds the growing
                    // list.
                    stateKeys.put(STATE_VALUE.WARNING, warningMembers);
                    break;
                case 2:                
                    abnormalCount++;
                    abnormalMembers.add(key);
                    stateKeys.put(STATE_VALUE.ABNORMAL, abnormalMembers);
            }
        }
        // Counts fall short of the member total when members were skipped or a state lies outside
        // 0 to 2; e.g. 3 members, one without replication and two normal, logs N=2, W=0, E=0, T=3.
        if (logger.isLoggable(Level.WARNING) && 
                (normalCount + warningCount + abnormalCount != members.size())) {
            final List<String> details = new ArrayList<>();
            details.add(COLLECTIVE.MEMBERS.name() + ": ");
            details.add("N=" + normalCount);
            details.add("W=" + warningCount);
            details.add("E=" + abnormalCount);
            details.add("T=" + members.size());
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, 
                    getUserMessage("HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT", details)); 
        }
        counts[0] = maxState;
        counts[1] = warningCount;
        counts[2] = abnormalCount;
        return counts;
    }

    /**
     * Sets the replication map's STATE to the highest container state, never below 0. For warning
     * or abnormal it adds a message whose one parameter counts the containers at that state. The
     * CONTAINER list must be present, and each container's STATE must be a decimal string.
     */
    private void reassessLocalReplication(Map<String, Object> replication) {
        final String methodName = "reassessLocalReplication";
        int[] counts = new int[3];

        final List<Map<String, Object>> containers = 
                (List<Map<String, Object>>) replication.get(CONTAINER.name());
        for (Map<String, Object> container : containers) {
            final int state = Integer.valueOf((String) container.get(STATE.name()));
            // E.g. container states 0, 1, 2, 1 give counts {2, 2, 1}: state 2 and
            // REPLICATION_SUMMARY.ABNORMAL with parameter 1; the two warnings are not reported.
            counts[0] = state > counts[0] ? state : counts[0];
            switch (state) {
                case 1:
                    counts[1]++;
                    break;
                case 2:
                    counts[2]++;
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                    "REPLICATION - STATE: [S:" + counts[0] + ", W:" + counts[1] + ", E:" + counts[2] + "]");
        }
        replication.put(STATE.name(), String.valueOf(counts[0]));

        if (counts[0] == STATE_VALUE.WARNING.ordinal()) {
            final String[] parameters = new String[]{String.valueOf(counts[1])};
            replication.put(PARAMETERS.name(), Arrays.asList(parameters));
            replication.put(MESSAGE_ID.name(), "REPLICATION_SUMMARY.WARNING");
        } else if (counts[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            final String[] parameters = new String[]{String.valueOf(counts[2])};
            replication.put(PARAMETERS.name(), Arrays.asList(parameters));
            replication.put(MESSAGE_ID.name(), "REPLICATION_SUMMARY.ABNORMAL");
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "REPLICATION - SUMMARY: " + replication);
        }
    }

    /**
     * Replaces the member's APPLIANCE_SUMMARY with a new map, so fields of the old map are
     * dropped. For warning the parameter is the number of components at warning, for abnormal the
     * number at abnormal, each from 0 to 2.
     */
    private void reassessApplianceState(Map<String, Object> value) {
        final String methodName = "reassessApplianceState";

        final Map<String, Object> summary = new HashMap<>();
        summary.put(NAME.name(), STATUS.APPLIANCE_SUMMARY.name());

        int[] counts = reassessApplianceStateCounters(value);

        summary.put(STATE.name(), String.valueOf(counts[0]));
        if (counts[0] == STATE_VALUE.WARNING.ordinal()) {
            final String[] parameters = new String[]{String.valueOf(counts[1])};
            summary.put(MESSAGE_ID.name(), "APPLIANCE_SUMMARY.WARNING.DETAILS"); 
            summary.put(PARAMETERS.name(), Arrays.asList(parameters));

        } else if (counts[0] == STATE_VALUE.ABNORMAL.ordinal()) {
            final String[] parameters = new String[]{String.valueOf(counts[2])};
            summary.put(MESSAGE_ID.name(), "APPLIANCE_SUMMARY.ABNORMAL.DETAILS"); 
            summary.put(PARAMETERS.name(), Arrays.asList(parameters));
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, summary.toString());
        } 
        value.put(STATUS.APPLIANCE_SUMMARY.name(), summary);
    }

    /**
     * Combines two component states, HARDWARE_SUMMARY and LOCAL_REPLICATION; e.g. hardware 1 and
     * replication 2 give {2, 1, 1}. Both maps and their STATE strings must be present.
     */
    private int[] reassessApplianceStateCounters(Map<String, Object> value) {
        final String methodName = "reassessApplianceStateCounters";
        final int[] counts = new int[3];
        counts[0] = STATE_VALUE.NORMAL.ordinal();
        final int hardwareState = 
                Integer.valueOf((String) ((Map<String, Object>) value.get(HARDWARE_SUMMARY.name())).get(STATE.name()));
        counts[0] = hardwareState > counts[0] ? hardwareState : counts[0];
        switch (hardwareState) {
            case 1:
                counts[1]++;
                break;
            case 2:
                counts[2]++;
        }

        final int localReplicationState = 
                Integer.valueOf((String) ((Map<String, Object>) value.get(LOCAL_REPLICATION.name()))
                .get(STATE.name()));
        counts[0] = localReplicationState > counts[0] ? localReplicationState : counts[0];
        switch (localReplicationState) {
            case 1:
                counts[1]++;
                break;
            case 2:
                counts[2]++;
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, 
                    "APPLIANCE - SUMMARY: [S:" + counts[0] + ", W:" + counts[1] + ", E:" + counts[2] + "]");
        }
        return counts;
    }

    /**
     * Resolves a localized message, with details as its arguments when given. If resolution
     * throws, it returns the key followed by the details, e.g.
     * "HEALTH_SUMMARY_ASSESSMENT.INCONSISTENT: [MEMBERS: , N=2, W=0, E=0, T=3]", and records the
     * exception with FFDC.
     */
    private String getUserMessage(String messageId, List<String> details) {
        final String methodName = "getUserMessage";
        String userMessage = null;
        String messageKey = messageId;
        if (lang == null) {
            try {
                // A failed read leaves lang null, so the lookup below receives a null language and
                // the read is retried on the next call.
                lang = (String) GlobalContext.zget("/user/lang");
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Failed to retrieve user language: " + e);
                }
            }
        }        
        try {
            if (details != null) {
                userMessage = MessageUtils.message(lang, messageKey, details);
            } else {
                userMessage = MessageUtils.message(lang, messageKey);
            }
        } catch (Exception e) {
            userMessage = messageKey + (details != null ? ": " + details.toString() : "" );
            FFDCFilter.processException(e, CLASS_NAME + "." + methodName, "Failed to retrieve " + messageKey);
        }
        return userMessage;
    }
}
