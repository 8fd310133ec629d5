/*
 * Runs a health round every interval on one daemon thread. Each round publishes the hardware
 * status, then adds the grid health and local addresses and publishes the summary. The grids
 * summary is published only when the round yields one. poll runs under the class lock, so
 * scheduled and direct rounds never overlap.
 */
package com.ibm.ws.xsa.common.start.health;

import com.ibm.ws.xsa.common.health.GridHealthPoller;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.wxs.og.WXSConfig;

/**
 * Polls the appliance hardware and the grids at a fixed interval, assesses each snapshot with
 * HealthStatusMonitor and publishes the results where HealthStatusHandler reads them: the raw
 * status and the summary under /appliance/appliances/&lt;ip&gt;, and the grids summary under
 * /appliance/health/grids-summary. Started at daemon start.
 */
public class HealthStatusPoller implements Runnable {
    private static final String CLASS_NAME = HealthStatusPoller.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(StatusIndicatorsConstants.HEALTH_LOGGER);

    /**
     * Set once by onStartDaemon; non-null means polling already runs.
     */
    private static ScheduledExecutorService scheduler;

    private final HardwareHealthPoller hardwarePoller = new HardwareHealthPoller();
    private final GridHealthPoller gridPoller = new GridHealthPoller();
    private final HealthStatusMonitor monitor = new HealthStatusMonitor();

    /**
     * Starts polling every /config/health/pollInterval seconds (60 when not set), the first time
     * one interval after the start, when the other start handlers are done.
     */
    public static synchronized void onStartDaemon() {
        // Repeated daemon starts keep one scheduler instead of adding pollers.
        if (scheduler == null) {
            // Read as a Number, so an int or a long config value works; the delay is in seconds.
            int interval = ((Number) GlobalContext.zget("/config/health/pollInterval", 60)).intValue();
            // A daemon thread, so the poller never keeps the JVM alive at exit.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, CLASS_NAME);
                t.setDaemon(true);
                return t;
            });
            // With fixed delay, each round starts one interval after the previous one ends: with
            // 60, the first round runs at 60 s and a 5 s round makes the next start at 125 s.
            scheduler.scheduleWithFixedDelay(new HealthStatusPoller(), interval, interval, TimeUnit.SECONDS);
        }
    }

    @Override
    public void run() {
        try {
            poll();
        } catch (Throwable t) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "run", "Health status poll failed", t);
        }
    }

    /**
     * One round: snapshot, assessment and publication. Rounds do not overlap, since the
     * pollers share the grid connections.
     *
     * @return the appliance summary published
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> poll() {
        // Locks the class object, the same lock as the static synchronized onStartDaemon, so a
        // direct call also waits for any scheduled round in progress.
        synchronized (HealthStatusPoller.class) {
            return pollOnce();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pollOnce() {
        // This appliance is the member of /appliance/appliances with a local address; without
        // one, its first local address, as HostUtils.getHostIP names it.
        List<String> localIPs = WXSConfig.getLocalIPs();
        // The fallback when no listed appliance is local; the list must have at least one entry.
        String ip = localIPs.get(0);
        List<String> appliances = (List<String>) GlobalContext.zget("/appliance/appliances");
        if (appliances != null) {
            for (String member : appliances) {
                if (localIPs.contains(member)) {
                    ip = member;
                    break;
                }
            }
        }
        String appliance = "/appliance/appliances/" + ip;

        // Copied so later puts never change the map the hardware poller returned.
        Map<String, Object> status = new HashMap<String, Object>(hardwarePoller.getHardwareHealth());
        // Publishes a separate copy before the grids and addresses are added, so this path keeps
        // only the hardware status.
        GlobalContext.zput(appliance + "/" + StatusIndicatorsConstants.APPLIANCE_STATUS_RPATH, new HashMap<String, Object>(status));

        // The map from the grid poller is copied as well, keeping its own map apart from the
        // status the monitor reads.
        status.put(STATUS.GRIDS.name(), new HashMap<String, Object>(gridPoller.getGridHealth(true)));
        status.put(REPLICATION.APPLIANCE_ADDRESSES.name(), localIPs);
        Map<String, Object> summary = monitor.getHealthSummary(status);
        GlobalContext.zput(appliance + "/" + StatusIndicatorsConstants.APPLIANCE_SUMMARY_RPATH, summary);
        // Without a grids summary in this round, the previous one stays published.
        if (summary.get(STATUS.GRIDS_SUMMARY.name()) != null) {
            GlobalContext.zput(StatusIndicatorsConstants.GRIDS_SUMMARY_PATH, summary.get(STATUS.GRIDS_SUMMARY.name()));
        }
        return summary;
    }
}
