/*
 * Base for collective tasks that wait for the xsa.admin process to restart and for the admin
 * appliance list to change. onCreateTask takes the host address, resource map and full parameter
 * map from the event context, registers the task with TaskManager, and writes a created flag and
 * the task id back to the event. waitForRestart first detects a new or changed xsa.admin JVM pid.
 * monitorUntilRunning then requires the state file to report STARTED and afterwards the started
 * flag file to exist. Every poll loop sleeps five seconds per round, with a round count derived
 * from the cluster timeout setting.
 */
package com.ibm.ws.xsa.tasks.collective;

import com.ibm.ws.xsa.app.ApplianceUtils;
import com.ibm.ws.xsa.common.AppUtils;
import com.ibm.ws.xsa.common.HTTPUtils;
import com.ibm.ws.xsa.common.HostUtils;
import com.ibm.ws.xsa.common.Message;
import com.ibm.ws.xsa.common.tasks.TaskInfo;
import com.ibm.ws.xsa.common.tasks.TasksUtils;
import com.ibm.ws.xsa.tasks.Task;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class BaseCollectiveTask extends Task {

    private static final String CLASS_NAME = BaseCollectiveTask.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * The resource map taken from the event parameters.
     */
    protected Map<String, Object> resource = null;

    protected Map<String, Object> parameters = null;

    /**
     * Address of the appliance this task acts on; checkForNewAppliances searches the collective's
     * appliance list for this exact string.
     */
    protected String hostAddress = null;

    protected boolean force = false;

    public BaseCollectiveTask() {
        super();
        setZone(Zone.storage);
    }

    @Override
    public void onCreateTask() {
        // hostAddress and resource are single entries of the event parameters, while parameters
        // keeps the whole map.
        hostAddress = (String) GlobalContext.zget("/event/parms#hostAddress");
        resource = (Map<String, Object>) GlobalContext.zget("/event/parms#resource");
        parameters = (Map<String, Object>) GlobalContext.zget("/event/parms");

        TaskManager.registerTask(this);

        // Written after registerTask, so the id published as the event location belongs to a task
        // that is already registered.
        GlobalContext.zput("/event/isCreated", true);
        GlobalContext.zput("/event/location", getId());
    }

    /**
     * Utility method to get the list of PIDs for the server.
     * 
     * @return the JVM pids of the xsa.admin process
     */
    protected static List<String> getXsaAdminPids() {
        // Built by string concatenation, so a configured root must end with a separator; with the
        // default the path is /opt/ibm/xsa/xsa.admin.
        File proc = new File((String) GlobalContext.zget("/config/rainmaker/binaries/root", "/opt/ibm/xsa/") + "xsa.admin");
        List<String> pids = AppUtils.getJVMPIDs(proc);
        return pids;
    }

    /**
     * @param info task info to add messages to during restart of xsa.admin
     */
    public static boolean waitForRestart(TaskInfo info) {
        String methodName = "waitForRestart";
        String pid = null;
        boolean waitForSuccess = false;

        // a way to let us know whether or not the restart happened
        List<String> adminPids = getXsaAdminPids();
        // Only the first pid is used; a null or empty list means no xsa.admin JVM was found.
        if (adminPids != null && adminPids.size() > 0) {
            pid = adminPids.get(0);
        }

        // With no pid to compare against, the method polls for one to appear for 30 seconds in
        // 5-second steps. If none appears, it returns false without adding a message to info.
        if (pid == null) {
            long _wait = 5000;
            long time = 30000;
            final long start = System.currentTimeMillis();
            final long finishBy = start + time;
            // The body sleeps before each check, so the first new pid lookup happens about 5
            // seconds after start, giving roughly six lookups in total.
            for (long now = start; now < finishBy; now = System.currentTimeMillis()) {
                if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Could not determine the pid. Sleeping {0}ms then checking again. Timing out at {1}", new Object[] { Long.valueOf(_wait), Long.valueOf(finishBy) });
                try {
                    Thread.sleep(_wait);
                } catch (InterruptedException e) {
                    // noop
                }
                adminPids = getXsaAdminPids();
                if (adminPids != null && adminPids.size() > 0) {
                    pid = adminPids.get(0);
                }
                if (pid != null) {
                    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Found pid {0}. waiting until running", new Object[] { pid });
                    // A pid that appears where none existed counts as the restart, so no
                    // comparison with an earlier pid is made.
                    waitForSuccess = monitorUntilRunning(info);
                    break;
                }
            }
        } else {
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Continuing the appliances create, xsa.admin process id is {0}", new Object[] { pid });
            // wait for the pid to change if there is one
            boolean result = waitForPidToChange(pid);
            if (!result) {
                Message msg = new Message(Message.Type.error, "tasks.assimilation.error.didNotRestart", Arrays.asList(HostUtils.getHostNameFromProc()));
                TasksUtils.addMessage(info, msg);
            } else {
                waitForSuccess = monitorUntilRunning(info);
            }
        }
        if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "waitForRestart returning", new Object[] { pid });
        return waitForSuccess;
    }

    protected static boolean monitorUntilRunning(TaskInfo info) {
        boolean waitForSuccess = false;
        String methodName = "monitorUntilRunning";
        try {
            // The flag-file wait runs only after the state file reports STARTED. Only a state
            // failure adds an error message; a flag-file timeout just returns false.
            boolean result = waitForStartedState();
            if (result) {
                result = waitForSuccessfulStart();
                if (result) {
                    if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The start handler completed successfully");
                    waitForSuccess = true;
                }
            } else {
                Message msg = new Message(Message.Type.error, "tasks.assimilation.error.didNotRestart", Arrays.asList(HostUtils.getHostNameFromProc()));
                TasksUtils.addMessage(info, msg);
            }
        } catch (InterruptedException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
        }
        if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "monitor result {0}", new Object[] { Boolean.valueOf(waitForSuccess) });
        return waitForSuccess;
    }

    protected static boolean waitForSuccessfulStart() {
        boolean result = false;
        String methodName = "waitForSuccessfulStart";
        if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Check the started flag for xsa.admin");
        // Flag file path is root + xsa.admin/.zero/private/started/xsa.admin; its existence is the
        // only signal checked.
        File startedDir = new File((String) GlobalContext.zget("/config/rainmaker/binaries/root", "/opt/ibm/xsa/") + "xsa.admin/.zero/private/started");
        File file = new File(startedDir, "xsa.admin");

        int _wait = 5000; // interval to wait between checking for timeout
        // The default of 601 seconds gives 601000 / 5000 = 120 rounds by integer division, the
        // same as the 600 default used elsewhere.
        Long timeout = (Long) GlobalContext.zget("/config/xs/cluster/timeout", 601L);
        if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The max count for the time out is {0}", new Object[] { timeout });
        Long maxCount = (timeout * 1000) / _wait + 0L;
        // If the flag already exists, the loop never sleeps and maxCount stays positive, so the
        // result is true immediately.
        while (maxCount > 0 && !file.exists()) {
            try {
                Thread.sleep(_wait);
            } catch (InterruptedException e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            }
            maxCount--;
        }
        // The outcome depends only on the counter, so a flag that appears during the final sleep
        // is still reported as a timeout.
        if (maxCount == 0) { // we timed out
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "timed out waiting for started");
        } else {
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "xsa.admin completed the start handler");
            result = true;
        }
        return result;
    }

    protected static boolean waitForStartedState() throws InterruptedException {
        String methodName = "waitForStartedState";
        boolean result = false;
        // wait for xsa.admin to start up.
        File f = new File("../xsa.admin/.zero/private/state").getAbsoluteFile();
        // A missing state file returns false at once, without waiting for it to be created.
        if (f.exists()) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(f, "r");
                int _wait = 5000; // interval to wait between checking for timeout
                Long timeout = (Long) GlobalContext.zget("/config/xs/cluster/timeout", 600L);
                Long maxCount = (timeout * 1000) / _wait + 0L;
                while (maxCount > 0) {
                    try {
                        // Rewinds before each poll so the first byte is re-read from the same open
                        // file on every round.
                        file.seek(0);
                        // The first byte is compared with the STARTED ordinal times ten. A match
                        // breaks out before the decrement, which leaves maxCount at 1 or more and
                        // yields true.
                        if (file.readByte() == DaemonManager.State.STARTED.ordinal() * 10) {
                            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "xsa.admin is started");
                            break;
                        }
                    } catch (IOException e1) {
                        // An empty file makes readByte throw EOFException, an IOException; this is
                        // treated like "not started yet" and the round still counts.
                        if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "could not read state file, try again in 5 seconds", e1);
                    }

                    try {
                        // An interrupt only ends this sleep early; polling continues and the round
                        // is still counted.
                        Thread.sleep(_wait);
                    } catch (InterruptedException e) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
                    }

                    maxCount--;
                }

                if (maxCount == 0) { // we timed out
                    if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "timed out waiting for started state");
                } else {
                    if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "xsa.admin has started successfully");
                    result = true;
                }

            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "unable to read state", e);
            } finally {
                // Closed in finally so the handle is released on success, timeout or read error
                // alike.
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException ignore) {}
                }
            }
        } else {
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "state file {0} does not exist", new Object[] { f.getAbsolutePath() });
        }
        return result;
    }

    protected static boolean waitForPidToChange(String originalPid) {
        String methodName = "waitForPidToChange";
        boolean result = false;
        int _wait = 5000; // interval to wait between checking for timeout
        Long time = (Long) GlobalContext.zget("/config/xs/cluster/timeout", 600L);
        // With the default of 600 seconds: 600000 / 5000 = 120 rounds, about ten minutes of
        // polling.
        Long maxCount = (time * 1000) / _wait + 0L;
        if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "time is {0}, maxCount is {1}, _wait is {2}", new Object[] { time, maxCount, Integer.valueOf(_wait) });

        while (maxCount > 0) {
            List<String> adminPids = getXsaAdminPids();
            // No JVM found (for example while xsa.admin is down mid-restart) is not treated as a
            // change; polling continues until a pid appears that differs.
            if (adminPids != null && adminPids.size() > 0) {
                String currentPid = adminPids.get(0);
                if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The current pid is {0}, original pid is {1}", new Object[] { currentPid, originalPid });
                // originalPid is non-null here because waitForRestart calls this method only after
                // finding a pid.
                if (!originalPid.equals(currentPid)) {
                    if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Detected that pid has changed");
                    result = true;
                    break;
                }
            }

            try {
                Thread.sleep(_wait);
            } catch (InterruptedException e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            }

            maxCount--;
        }

        // result is already false on timeout; this branch only logs. The caller reports the error.
        if (maxCount == 0) { // we timed out
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "xsa.admin never restarted, report the error");
        }
        return result;
    }

    protected boolean checkForNewAppliances() {
        String methodName = "checkForNewAppliances";
        // poll the appliances resource until it lists this host address or the timeout is reached
        boolean foundAppliance = false;
        int _wait = 5000; // interval to wait between checking for timeout
        Long timeout = (Long) GlobalContext.zget("/config/xs/cluster/timeout", 601L);
        // Unlike the other loops there is no + 0L, but the count is the same: the 601 default
        // gives 120 rounds.
        Long maxCount = (timeout * 1000) / _wait;
        if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Check for new appliance {0}", new Object[] { getHostAddress() });
        List<String> appliances = null;
        while (maxCount > 0) {
            try {
                // A failed fetch leaves appliances holding the previous round's list, or null on
                // the first round, so that stale list is searched again.
                appliances = getAppliances();
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            }
            if (appliances != null) {
                if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Looking for {0}.  The appliances in collective are {1}", new Object[] { hostAddress, appliances });
                // Exact string match against hostAddress; a null hostAddress is searched as null.
                if (appliances.contains(hostAddress)) {
                    if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "we have more appliances, add was successful");
                    foundAppliance = true;
                    break;
                }
            }
            // wait 5 seconds and look again
            try {
                if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Wait for 5 seconds, then look for the new appliance again");
                Thread.sleep(_wait);
            } catch (InterruptedException e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            }
            maxCount--;
        }

        if (maxCount == 0) { // we timed out
            if (logger.isLoggable(Level.INFO)) LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "timed out looking for the new appliance to show up");
        }
        return foundAppliance;
    }

    /**
     * @return the resource
     */
    public Map<String, Object> getResource() {
        return resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setResource(Map<String, Object> resource) {
        this.resource = resource;
    }

    /**
     * @return the hostAddress
     */
    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * @param hostAddress the hostAddress to set
     */
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * @return the appliances currently in the collective
     */
    protected List<String> getAppliances() {
        List<String> appliances = new ArrayList<String>();
        String url = ApplianceUtils.adminResource("/resources/appliance");
        Map<String, Object> map = HTTPUtils.getResource(url, null, null);
        // Any code below 300 counts as success. Otherwise an empty list is returned, so
        // checkForNewAppliances keeps polling instead of failing.
        if (((Integer) map.get("code")).intValue() < 300) {
            // The body is cast unchecked; its elements are not verified to be strings here.
            appliances = (List<String>) map.get("body");
        }
        return appliances;
    }
}
