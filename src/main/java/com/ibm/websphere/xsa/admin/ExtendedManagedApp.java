package com.ibm.websphere.xsa.admin;

import com.ibm.ws.xsa.common.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.ManagedApplication;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;

public class ExtendedManagedApp extends ManagedApplication {
    private static final String CLASS_NAME = ExtendedManagedApp.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public ExtendedManagedApp(File zeroHome) {
        super(zeroHome);
    }

    /**
     * This spawns a new java process for the given task.
     * 
     * @param taskName
     *            - name of task to be run on new process
     * @param traceLog
     *            - directory under which the trace log logs/trace/trace.log of the task is written
     * @param inheritStreams
     *            - set to true if you want the new task to run in the foreground and display all of its output on the terminal.
     * @param taskArgs
     *            - array of Strings representing the arguments to the task, these will get added the end of the new process startup
     *            command
     * @return the spawned process, or null if it could not be started
     */
    public zero.management.nativ.process.Process spawnTask(String taskName, String traceLog, boolean inheritStreams, String[] taskArgs) {
        // Passes null for the working directory and for the JVM arguments.
        return spawnTask(taskName, traceLog, inheritStreams, taskArgs, null, null);
    }

    /**
     * This spawns a new java process for the given task.
     * 
     * @param taskName
     *            - name of task to be run on new process
     * @param traceLog
     *            - directory under which the trace log logs/trace/trace.log of the task is written
     * @param inheritStreams
     *            - set to true if you want the new task to run in the foreground and display all of its output on the terminal.
     * @param taskArgs
     *            - array of Strings representing the arguments to the task, these will get added the end of the new process startup
     *            command
     * @param taskZeroHome
     *            - working directory of the new process, it can be null.
     * @param jvmArgs
     *            - JVM args that user might want to pass.
     * @return the spawned process, or null if it could not be started
     */
    public zero.management.nativ.process.Process spawnTask(String taskName, String traceLog, boolean inheritStreams, String[] taskArgs, String taskZeroHome, String[] jvmArgs) {
        String methodName = "spawnTask";

        zero.management.nativ.process.Process retProcess = null;
        File propsFile = new File(appHome, ".zero/private/resolved.properties");
        // Null is returned when resolved.properties is missing, cannot be read, or lacks
        // classpath.cli.bootstrap.
        if (propsFile.exists()) {
            String jvmCLs = null;
            String natives = null;

            Properties resProps;
            try {
                resProps = new Properties();
                resProps.load(new FileInputStream(propsFile));

                // Both values are passed through getFormatedProperty, which returns null for a
                // missing key.
                jvmCLs = getFormatedProperty(resProps.getProperty("classpath.cli.bootstrap"));
                natives = getFormatedProperty(resProps.getProperty("natives"));
            } catch (FileNotFoundException e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "FileNotFound reading resolved properties file", e);
            } catch (IOException e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "IOException reading resolved properties file", e);
            }

            if (jvmCLs != null) {
                // The child runs on the same Java installation as the current JVM.
                String javaCMD = System.getProperty("java.home") + "/bin/java";
                int index = 0;
                String traceLogFormattedForZero = null;

                int numArgs = 9;
                if (traceLog != null) {
                    numArgs++;

                    // The trace log always goes to logs/trace/trace.log under traceLog. The
                    // directories are created if missing, and the result of mkdirs is not checked.
                    File traceFile = new File(traceLog, "logs/trace");

                    if (!traceFile.exists()) {
                        traceFile.mkdirs();
                    }
                    traceLogFormattedForZero = traceFile.getAbsolutePath() + "/trace.log";
                }

                if (taskArgs != null) {
                    /* this count is the number of args to the task */
                    numArgs += taskArgs.length;
                }

                if (jvmArgs != null) {
                    numArgs = numArgs + jvmArgs.length;
                }

                // numArgs has to be at least the number of entries written below, or the writes
                // throw ArrayIndexOutOfBoundsException.
                String[] cmdlineArgs = new String[numArgs];

                cmdlineArgs[index++] = "-classpath";
                cmdlineArgs[index++] = jvmCLs;
                cmdlineArgs[index++] = "-Djava.library.path=" + natives;

                // JVM options must come before the main class name; anything after zero.core.Main
                // is handed to that class as a program argument instead of to the JVM.
                if (jvmArgs != null && jvmArgs.length > 0) {
                    for (String jvmArg : jvmArgs) {
                        cmdlineArgs[index++] = jvmArg;
                    }
                }

                cmdlineArgs[index++] = "zero.core.Main";
                cmdlineArgs[index++] = "-apphome=" + appHome.getAbsolutePath();
                cmdlineArgs[index++] = "-clitaskshome=" + appHome.getAbsolutePath();

                if (traceLogFormattedForZero != null) {
                    cmdlineArgs[index++] = "-l=" + traceLogFormattedForZero;
                }

                // The task name goes in the slot at index without advancing it; the loop below
                // pre-increments, so each task argument lands directly after the task name.
                cmdlineArgs[index] = taskName;

                if (taskArgs != null) {
                    for (String arg : taskArgs) {
                        cmdlineArgs[++index] = arg;
                    }
                }

                CreationParams cp = new CreationParams();
                cp.setExecutable(javaCMD);
                cp.setCommandLineArgs(cmdlineArgs);

                /* setup the core file */
                String coreDir = traceLog;
                /* 
                 * Strip off the part after the last "-" and put heapdumps and cores in the "logs" subdir
                 */
                int endIndex = coreDir == null ? -1 : coreDir.lastIndexOf("-");
                if (endIndex > -1) {
                    coreDir = coreDir.substring(0, endIndex);
                    coreDir += "/logs";
                }
                // These variables send heap dumps, javacores and core files to coreDir and ask for
                // a heap dump on out-of-memory. APP_HOME passes the same absolute app home that is
                // given as -apphome.
                String[] envData = { "IBM_HEAPDUMPDIR=" + coreDir, "IBM_JAVACOREDIR=" + coreDir, "IBM_COREDIR=" + coreDir,
                        "IBM_HEAPDUMP_OUTOFMEMORY=TRUE", "APP_HOME=" + appHome.getAbsolutePath() };
                cp.setEnvironment(envData);

                // When taskZeroHome is null, no working directory is set on the creation
                // parameters.
                if (taskZeroHome != null) {
                    cp.setWorkingDirectory(taskZeroHome);
                }

                // Foreground mode keeps the child attached and shares this process's streams.
                // Otherwise the CreationParams defaults apply.
                if (inheritStreams) {
                    cp.setDetachProcess(false);
                    cp.setInheritParentStreams(true);
                }

                try {
                    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
                            "Launching process with following parameters: {0}", new Object[] { cp.toString() });
                    // A ProcessOpException is logged and null is returned.
                    retProcess = ProcessFactory.create(cp);
                } catch (ProcessOpException e) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "ProcessException trying to start process", e);
                }
            }
        }
        return retProcess;
    }

    /**
     * Rebuilds the property value, walking it one backslash and its following character at a time.
     * 
     * @param property
     * @return the rebuilt value, or null if the property is null
     */
    protected String getFormatedProperty(String property) {
        if (property == null) {
            return null;
        }

        String string = null;
        StringBuilder sb = new StringBuilder();
        String origProp = property;
        int currentIndex = property.indexOf("\\");

        // Each pass copies everything up to and including the character after a backslash. A
        // doubled backslash is therefore taken as one pair and not searched again. Example:
        // "a\\b\c" yields "a\\b\c": the pairs "\\" and "\c" are each copied whole.
        while (currentIndex != -1) {
            String substring = origProp.substring(0, currentIndex + 2);
            sb.append(substring);
            origProp = origProp.substring(currentIndex + 2);
            currentIndex = origProp.indexOf("\\");
        }
        sb.append(origProp);
        string = sb.toString();
        return string;
    }

    /**
     * Returns true if any pid written to the zero pid files belongs to a started process
     * 
     * @return
     */
    public boolean isJVMRunning() {
        boolean retVal = false;

        List<File> pidFileList = getZeroPIDFiles();
        // All pid files are checked without stopping early. An empty list gives false.
        for (File f : pidFileList) {
            String pid = AppUtils.getPidFromFile(f.toString());
            if (pid != null && AppUtils.isProcessStarted(pid)) {
                retVal = true;
            }
        }

        return retVal;
    }

    public zero.management.nativ.process.Process getJavaProcess() {
        String methodName = "getJavaProcess";

        zero.management.nativ.process.Process p = null;

        List<String> processPIDs = AppUtils.getJVMPIDs(getAppHome());
        if (processPIDs != null) {
            /*
             * Pass back the first process in the list that is still alive
             */
            for (String pid : processPIDs) {
                zero.management.nativ.process.Process proc = null;

                try {
                    // A pid that cannot be bound is logged and skipped. The loop goes on to the
                    // next pid.
                    proc = ProcessFactory.bindTo(pid);
                } catch (ProcessOpException poe) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Error {0} binding to process {1} is alive",
                            new Object[] { poe, pid }, poe);
                    proc = null;
                }

                try {
                    // The first live process ends the search. Null comes back when the pid list is
                    // null, empty, or has no live process.
                    if (proc != null && proc.isAlive()) {
                        p = proc;
                        if (logger.isLoggable(Level.FINE)) {
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Acquired java process {0} for {1}",
                                    new Object[] { p, pid });
                        }
                        break;
                    }
                } catch (ProcessOpException poe) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Error {0} checking if process {1} is alive",
                            new Object[] { poe, pid }, poe);
                }
            }
        }

        return p;
    }

    public zero.management.nativ.process.Process getZSOProcess() {
        String methodName = "getZSOProcess";

        String zsoPID = AppUtils.getPidFromFile(getZSOPIDFile());
        zero.management.nativ.process.Process p = null;

        // The pid is bound only if it passes isPIDZSO. A missing pid, a failed check or a bind
        // error leaves the result null.
        if (zsoPID != null && AppUtils.isPIDZSO(zsoPID)) {
            try {
                p = ProcessFactory.bindTo(zsoPID);
            } catch (ProcessOpException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Error binding to zso process with pid {0}",
                        new Object[] { zsoPID }, e);
            }
        }

        return p;
    }

    /**
     * Kills the ZSO and java processes of this app and deletes their pid files, in two passes.
     * 
     * @return always true
     */
    public boolean killApp() {
        String methodName = "killApp";
        int retCode = 0;
        retCode = -1;

        // The second pass reads the pid files again. Any pid file written during the first pass or
        // the one-second pause is killed and deleted too.
        for (int loop = 0; loop < 2; loop++) {
            // The ZSO process is killed and its pid file deleted before the java processes of the
            // app are handled in the same pass.
            File zsoPID = getZSOPIDFile();
            if (zsoPID != null && zsoPID.exists()) {
                String pid = AppUtils.getPidFromFile(zsoPID);
                if (pid != null) {
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                                "Found PID for ZSO: {0}. Proceeding to kill it. Loop # {1}", new Object[] { pid, loop });
                    }
                    // retCode is only logged. The method returns true whatever the kill commands
                    // returned.
                    retCode = killProc(pid);
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                                "Kill of zso pid, {0}, returned: {1}. Loop # {2}", new Object[] { pid, retCode, loop });
                    }
                } else if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "No PID found for ZSO. Loop # {1}",
                            new Object[] { loop });
                }
                boolean suc = zsoPID.delete();
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "Found zso file path {0}. Delete returned {1}. Loop # {2}",
                            new Object[] { zsoPID.getAbsolutePath(), suc, loop });
                }
            }

            //kill all the JVMs for this app
            List<String> jvmPids = AppUtils.getJVMPIDs(getAppHome());

            if (jvmPids != null) {
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                            "Found PIDs for java: {0}. Proceeding to kill them. Loop # {1}", new Object[] { jvmPids, loop });
                }
                for (String pidString : jvmPids) {
                    retCode = killProc(pidString);
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                                "Kill of java pid, {0}, returned: {1}. Loop # {2}", new Object[] { pidString, retCode, loop });
                    }
                }
            } else if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "No PIDs for java found. Loop # {1}",
                        new Object[] { jvmPids, loop });
            }

            List<String> filelist = AppUtils.getZeroPIDFilePaths(appHome);
            if (filelist != null) {
                //delete the java pid files
                for (String filepath : filelist) {
                    File jvmPID = new File(filepath);
                    if (jvmPID != null && jvmPID.exists()) {
                        boolean suc = jvmPID.delete();
                        if (logger.isLoggable(Level.FINER)) {
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
                                    "Found java file path {0}. Delete returned {1}", new Object[] { jvmPID.getAbsolutePath(), suc });
                        }
                    }
                }
            }

            // The pause happens only between the passes. An interrupt is logged and the second
            // pass starts at once.
            if (loop == 0) {
                try {
                    //sleep for a second between iterations
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @325", e);
                }
            }
        }

        //if we get here, we should be dead
        return true;
    }

    /**
     * Kills the given process
     * 
     * @param pidString
     * @return the exit code of the kill command, or -1 if it failed
     */
    public int killProc(String pidString) {
        String methodName = "killProc";
        int retCode = -1;

        try {
            // Runtime.exec splits this string on whitespace and runs kill without a shell, so it
            // needs a kill executable on the PATH. Signal 9 cannot be caught or ignored by the
            // target.
            String execString = new String("kill -9 " + pidString);
            if (logger.isLoggable(Level.FINER)) {
                LogHelper
                        .log(logger, Level.FINER, CLASS_NAME, methodName, "About to kill process {0}", new Object[] { pidString });
            }
            Process proc = Runtime.getRuntime().exec(execString);
            // waitFor blocks until the kill command exits. Its exit status, not the state of the
            // target, is what gets returned.
            retCode = proc.waitFor();
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "killed {0}.  Returned {1}", new Object[] { pidString,
                        retCode });
            }
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @354", e);
        }

        return retCode;
    }

    public boolean didStopCleanly() {
        boolean cleanExit = false;
        File logsDir = new File(appHome, "logs");
        File zsoExitFile = new File(logsDir, "zsoExit.log");
        // Without zsoExit.log the stop counts as not clean.
        if (zsoExitFile.exists()) {
            //check the conents of that file
            cleanExit = jvmExitedCleanly(zsoExitFile);
        }
        return cleanExit;
    }

    /**
     * Check the zsoExit.log to see if the process exited cleanly
     * 
     * @param zsoExit
     *            - the file that contains the return code of the JVM
     * @return false if the recorded return code is 14, true otherwise
     */
    protected boolean jvmExitedCleanly(File zsoExit) {
        boolean cleanlyExited = true;

        if (zsoExit.exists()) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(zsoExit));
                // Only the first line of the file is read. Its last space-separated word is taken
                // as the exit code. Example: "exit code 14" gives 14, which counts as unclean.
                String exitTxt = reader.readLine();

                //the last word should be the return code
                int retWordIndex = exitTxt == null ? -1 : exitTxt.lastIndexOf(" ");
                // A first line with no space is not parsed, and the result stays true.
                if (retWordIndex != -1 && retWordIndex < exitTxt.length()) {
                    //parse the int code
                    Integer exitCode = Integer.valueOf(Integer.parseInt(exitTxt.substring(retWordIndex).trim()));
                    if (exitCode.intValue() == 14) {
                        cleanlyExited = false;
                    }
                }
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {

                }
            }

        }

        return cleanlyExited;
    }

    /**
     * Waits for the ZSO process and then the java process of this app to come up.
     * 
     * @param timeout
     *            - in ms, 0 or less waits without limit
     * @return 0 on success, 1 if no ZSO process came up, 2 if the ZSO process died, 3 if no java process came up in time
     */
    public int didLaunch(long timeout) {
        String methodName = "didLaunch";

        // One start time covers both waits. The java-process wait only gets whatever part of the
        // timeout the ZSO wait left over.
        long start = System.currentTimeMillis();
        zero.management.nativ.process.Process jvmProc = null;
        zero.management.nativ.process.Process zsoProc = null;
        int retVal = 1;

        while ((zsoProc = getZSOProcess()) == null) {
            long elapse = System.currentTimeMillis() - start;
            if (timeout > 0 && elapse >= timeout) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Timed out waiting for zso process to exist for {0}",
                        new Object[] { this.getName() });
                break;
            } else {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ie) {
                }
                continue;
            }
        }

        if (zsoProc != null) {
            /*
             * Now that ZSO daemon is up, wait for the JVM. Give up when the timeout
             * is exceeded or the ZSO process died.
             */
            while ((jvmProc = getJavaProcess()) == null) {
                long elapse = System.currentTimeMillis() - start;
                if (timeout > 0 && elapse >= timeout) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            "Timed out waiting for java process to exist for {0}", new Object[] { getName() });
                    retVal = 3;
                    break;
                }

                try {
                    Thread.sleep(500L); /* Before next poll. */
                } catch (InterruptedException ie) {
                }

                try {
                    // This is checked after the sleep, so a ZSO process that died during the poll
                    // interval stops the wait with code 2 instead of code 3.
                    if (!zsoProc.isAlive()) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                                "ZSO process died while waiting for Java process to start for {0}", new Object[] { getName() });
                        retVal = 2;
                        break;
                    }
                } catch (ProcessOpException poe) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
                            "Error {0} checking if zsoProcess is still alive", new Object[] { poe }, poe);
                }
            }
        }

        // Success depends only on finding a java process. If the ZSO wait timed out, retVal stays
        // 1.
        if (jvmProc != null) {
            retVal = 0;
        }

        // release processes now
        try {
            if (jvmProc != null) {
                jvmProc.release();
            }
        } catch (ProcessOpException poe) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "ProcessException {0} releasing Java process",
                    new Object[] { poe }, poe);
        }

        try {
            if (zsoProc != null) {
                zsoProc.release();
            }
        } catch (ProcessOpException poe) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "ProcessException {0} releasing zso process",
                    new Object[] { poe }, poe);
        }
        return retVal;
    }

    /**
     * Check to see if the service started
     * 
     * @param secondsToWait
     *            - compared against the elapsed time in ms, below 1 waits without limit
     * @return 0 on success, 4 if the java process died, 5 if the stop marker was found, otherwise the failure code of
     *         didLaunch or 6
     */
    public int didServiceStart(int secondsToWait) {
        String methodName = "didServiceStart";
        int returnVal = 6;
        long start = System.currentTimeMillis();
        long elapse = 0;
        int exitCode = 0;
        long sleepTime = 500L;

        // Every outer pass first requires didLaunch to return 0, with its own 40 second limit. Its
        // non-zero code stops the loop and replaces returnVal further down.
        while (returnVal != 0 && returnVal != 5 && (exitCode = didLaunch(40000L)) == 0
                && (secondsToWait < 1 || elapse < secondsToWait)) {

            zero.management.nativ.process.Process jvmProc = getJavaProcess();
            if (jvmProc != null) {
                /* Obtain this info only if jvmProc is not null. */
                String root = (String) GlobalContext.zget("/config/rainmaker/disk/root");
                if (root == null) {
                    root = (String) GlobalContext.zget("/config/root");
                }
                File appDir = new File(root, "../" + getName());
                File ottoLogDir = new File(appDir, "logs");
                File startLog = new File(ottoLogDir, "started");
                File stopLog = new File(ottoLogDir, "stopped");

                do {
                    // The start marker is checked before the stop marker, so if both exist the
                    // service counts as started.
                    if (startLog.exists()) {
                        if (logger.isLoggable(Level.FINE)) {
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                                    "Detected the existance of start marker file {0}",
                                    new Object[] { startLog.getAbsolutePath() });
                        }
                        returnVal = 0;
                        break;
                    }

                    if (stopLog.exists()) {
                        if (logger.isLoggable(Level.WARNING)) {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                                    "Detected the existance of stop marker file {0}",
                                    new Object[] { stopLog.getAbsolutePath() });
                        }
                        returnVal = 5;
                        break;
                    }

                    try {
                        // The liveness check runs before the sleep, so a dead java process is
                        // reported without another 500 ms wait.
                        if (!jvmProc.isAlive()) {
                            returnVal = 4;
                            break; /* Java process died. Do this before any sleep. */
                        }
                    } catch (ProcessOpException e) {
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
                                "ERROR: while checking if java process is still alive", e);
                    }

                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ie) {
                    }

                    long elapse2 = System.currentTimeMillis() - start;
                    // The inner wait ends when the limit is reached. A limit below 1 keeps polling
                    // until a marker appears or the process dies.
                    if (secondsToWait < 1 || elapse2 < secondsToWait) {
                        continue;
                    } else {
                        break;
                    }
                } while (true);

                elapse = System.currentTimeMillis() - start;

                try {
                    // The handle is released after every outer pass, and getJavaProcess binds a
                    // new one on the next pass.
                    jvmProc.release();
                } catch (ProcessOpException poe) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "ProcessException releasing Java process", poe);
                }
            } else {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "Timed out trying to get Java Process for {0}",
                        new Object[] { getName() });
            }
        }

        // A failed didLaunch code overrides whatever the marker checks set.
        if (exitCode != 0)
            returnVal = exitCode;

        if (returnVal != 0) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                    "FAILURE service {0} did not start. Failed with exit code {1}", new Object[] { getName(), returnVal });
        }

        return returnVal;
    }

    /**
     * Returns an estimate of the startup sleep time in ms
     * 
     * @param firstTime
     * @return
     */
    protected long adjustedStartSleepTime(boolean firstTime) {
        String methodName = "adjustedStartSleepTime";
        long newSleepTime = 500L;

        if (firstTime) {
            // The configured value must be stored as a Long, or the cast throws
            // ClassCastException. With the default, the first sleep is 500 + 22001 = 22501 ms.
            long restartWaitTime = (Long) GlobalContext.zget("/config/wxs/container/restartWaitTime", 22001L);

            /* add the configured restart wait time to the default sleep */
            newSleepTime += restartWaitTime;

            // This changes only the local parameter, so the caller must pass false itself on later
            // calls.
            firstTime = false;
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "first time through loop, sleeping {0} ms",
                        new Object[] { newSleepTime });
            }
        } else {
            newSleepTime = 500L; /* default sleep */
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "NOT first time through loop, sleeping {0} ms",
                        new Object[] { newSleepTime });
            }
        }

        return newSleepTime;
    }
}
