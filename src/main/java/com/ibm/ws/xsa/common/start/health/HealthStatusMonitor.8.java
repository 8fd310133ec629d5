package com.ibm.ws.xsa.common.start.health;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.LIFETIME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICA_TYPE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Listener;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

public class HealthStatusMonitor implements Listener {
    private final String CLASS_NAME = HealthStatusMonitor.class.getSimpleName();
    private Logger logger;
    private Map<String, Object> statusChanges;
    // Replication history container
    private Queue<Map> replicationHistory;
    private List<String> applianceIPs             = null;    
    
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
            // Only the queue's size is changed here. Entries are removed from the head, which
            // holds the oldest snapshots.
            if (replicationHistory.size() > 3) {
                while (replicationHistory.size() > 3) {
                    replicationHistory.remove();
                }
            } else {
                // An empty history is filled with four references to the same replicaState, so the
                // three-entry reads in assessReplicationTrends have data from the very first
                // collective pass. On that pass all entries are one map, so every queue delta,
                // revision delta and time interval comes out zero.
                do {
                    replicationHistory.offer (replicaState);
                }
                while (replicationHistory.size() <= 3);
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
        // replica missing from any snapshot makes the put below throw, and nothing in this method
        // catches it.
        Map<String, Object> oldest = (Map<String, Object>)((Map<String, Object>)replicationTrends [0]).get (replicaKey);
        Map<String, Object> previous = (Map<String, Object>)((Map<String, Object>)replicationTrends [1]).get (replicaKey);
        Map<String, Object> current = (Map<String, Object>)((Map<String, Object>)replicationTrends [2]).get (replicaKey);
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
