/*
 * Static helpers for a server module's host: they size the memory to hold back from the KB total
 * in /proc/meminfo, find and read pid files under a module's .zero/private tree, test whether
 * those pids are live, delete directory trees, and probe fixed file paths to tell how the product
 * is installed. Liveness checks run from getJVMPIDs to getZeroPIDFilePaths, then getPidFromFile
 * for each file, then isProcessStarted, which falls back to pidInProc's /proc lookup. isZSORunning
 * pairs the zso.pid inside a module with the same file seen through /proc/<pid>/cwd, and
 * resetModule deletes that directory. No mutable state is kept and every method is static.
 */
package com.ibm.ws.xsa.common;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.appliance.ApplianceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.util.UTF8FileReader;

public class AppUtils {

	private final static String CLASS_NAME = AppUtils.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Relative path, starting with a separator, that getJVMPIDFilesDirectory resolves under a
	 * module directory; it holds zero.pid files either directly or inside per-instance
	 * subdirectories.
	 */
	protected final static String JVM_PID_FILE_LOCATION_PATH = File.separator + ".zero"
	        + File.separator + "private" + File.separator + "instance";

	/**
	 * Relative path that getZSOPIDFilesDirectory resolves under a module directory; zso.pid lives
	 * here, and resetModule deletes this same directory.
	 */
	protected final static String ZSO_PID_FILE_LOCATION_PATH = File.separator + ".zero"
	        + File.separator + "private" + File.separator + "zso";

	protected final static String ZERO_PID_FILE = "zero.pid";

	protected final static String ZSO_PID_FILE = "zso.pid";

	public final static int BYTES_PER_KB = 1024;
	public final static int KB_PER_MB = 1024;
	public final static int MB_PER_GB = 1024;

	public final static int BYTES_PER_MB = BYTES_PER_KB * KB_PER_MB;
	public final static int BYTES_PER_GB = BYTES_PER_MB * MB_PER_GB;

	/**
	 * 8.5 times the 1048576 KB in a GB gives 8912896 KB.
	 */
	private final static int APPLIANCE_RESERVED_MEMORY_KBYTES = 8912896;  // 8.5GB

	/**
	 * Used instead of the value above when the appliance machine type starts with "9"; 6291456 KB
	 * is 6 times 1048576.
	 */
	private final static int APPLIANCE_RESERVED_MEMORY_KBYTES_9004 = 6291456;

	public final static int XM_CONTAINER_SIZE_KBYTES = 1048576;  // 1GB
	public final static double JVM_PROCESS_OVERHEAD = 1.15;
	public final static double XM_FRAGMENTATION_OVERHEAD = 1.0;  // No fragmentation

	// Returns the amount of memory (in KB) to reserve for the given total memory (in KB).
	// Hosts with less than 16GB reserve half of their memory, appliances of a "9" machine
	// type reserve 6GB, all others reserve 8.5GB.
	public static long getApplianceReservedMemory(long TotalKB) {
		// 16 * 1024 * 1024 = 16777216 KB, i.e. 16GB; below that the result is half the input, so
		// 8388608 KB (8GB) yields 4194304.
		if (TotalKB < 16 * 1024 * 1024) {
			//For the testing systems, which with less then 16G memory.
			return TotalKB/2;
		}

		try {
			// Off a bedrock host, or on a host that is not an appliance, the 8.5GB figure applies
			// without looking at the machine type.
			if (!AppUtils.isBedrock() || !ApplianceUtils.isAppliance()) {
				return APPLIANCE_RESERVED_MEMORY_KBYTES;
			}

			if (ApplianceUtils.getMachineType().startsWith("9")) {
				return APPLIANCE_RESERVED_MEMORY_KBYTES_9004;
			}
		} catch (BedrockException e) {
			// A BedrockException from either appliance query is logged here and falls through to
			// the 8.5GB default below.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getApplianceReservedMemory",
			        "ERROR: caught exception checking appliance type: {0}", new Object[] { e }, e);
		}

		return APPLIANCE_RESERVED_MEMORY_KBYTES;
	}

	/**
	 * Only the zso subdirectory is removed; with it gone, the zso.pid that isZSORunning reads is
	 * absent, so that check returns false for this module.
	 */
	public static void resetModule(File modulePath) {
		File zsoDir = new File(modulePath, ".zero/private/zso");
		if (zsoDir.exists()){
			LogHelper.log(
			        logger,
			        Level.INFO,
			        CLASS_NAME,
			        "resetModule",
			        "The zso directory {0} exists, delete the directory so the module can start", new Object[] { zsoDir.getAbsolutePath() });
			deleteDir(zsoDir);
		}

	}

	/**
	 * Deletes children before their directory, depth first, because File.delete cannot remove a
	 * non-empty directory; a null argument and a missing path both count as success.
	 */
	public static boolean deleteDir(File dir) {
		boolean success = true;

		if (dir == null) { return true; }

		if (dir.exists() == false) {
			success = true;
		} else if (dir.isDirectory() == false) {
			success = dir.delete();
		} else {
			File[] fileList = dir.listFiles();

			// listFiles returns null when the directory cannot be listed, and then neither the
			// children nor the directory itself are touched.
			if (fileList != null) {
				for (File file : fileList) {
					success = deleteDir(file);
				}
				success = success & dir.delete();
			}
		}

		return success;
	}

	/**
	 * Joins the configured working directory (a fixed default when the config key is unset) with
	 * the instance name; for instance "a" and the default this yields
	 * "/drouter/ramdisk2/mnt/raid-volume/raid0/a".
	 */
	public static String getServerPath(String instance) {
		String path = (String)GlobalContext.zget("/config/xsa/workingDirectory", "/drouter/ramdisk2/mnt/raid-volume/raid0");
		path += "/" + instance;
		return path;
	}

	protected static File getJVMPIDFilesDirectory(File modulePath) {
		return new File(modulePath, JVM_PID_FILE_LOCATION_PATH);
	}

	/**
	 * Keeps only the pids whose processes are still live; files without a pid and pids of exited
	 * processes are dropped, so an empty list means no running instance was found.
	 */
	public static List<String> getJVMPIDs(File modulePath) {
		final String methodName = "getJVMPIDs";

		List<String> zeroPIDFiles = getZeroPIDFilePaths(modulePath);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "List of zero PID files is: {0}", new Object[] { zeroPIDFiles });
		}

		List<String> jvmPIDs = new ArrayList<String>();

		for (String zeroPIDFile : zeroPIDFiles) {
			String PID = getPidFromFile(zeroPIDFile);
			if (PID == null) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "No PID found in {0}", new Object[] { zeroPIDFile });
				}
			} else if (isProcessStarted(PID)) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Added {0} to list of running JVMs from file {1}", new Object[] { PID, zeroPIDFile });
				}
				jvmPIDs.add(PID);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Determined {0} not started in file {1}", new Object[] { PID, zeroPIDFile });
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "List of valid zero pids {0}", new Object[] { jvmPIDs });
		}
		return jvmPIDs;
	}

	/**
	 * Reads only the first line and trims it, so "1234\n" gives "1234"; the result is null when
	 * the path is not a regular file, the file is empty or reading fails, and a blank first line
	 * gives an empty string.
	 */
	public static String getPidFromFile(File filpidPath) {
		// open file and read contents of it
		String pid = null;
		if(filpidPath.isFile()){
			BufferedReader reader=null;
			try {
				reader=new BufferedReader(new UTF8FileReader(filpidPath));
				String line = reader.readLine();
				reader.close();
				if(null != line){
					pid = line.trim();
				}
			} catch (Exception e) {
				// On failure the reader may still be open, so it is closed here; a close error is
				// ignored so that the original exception is the one logged.
				if(null != reader){
					try {
						reader.close();
					} catch (IOException ioe) {}
				}
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getPidFromFile",
						"IO_ERROR_CHECKING_FOR_PROCESS", new Object[] { filpidPath, e }, e );
			}
		}
		return pid;
	}

	public static String getPidFromFile(String pidPath) {
		return getPidFromFile(new File(pidPath));
	}

	/**
	 * Collects absolute paths from two layouts under the instance directory: a zero.pid inside
	 * each immediate subdirectory, and files directly in it whose path ends with zero.pid. Deeper
	 * levels are not searched, and a missing directory gives an empty list.
	 */
	public static List<String> getZeroPIDFilePaths(File modulePath){
		List<String> zeroPIDFiles = new ArrayList<String>();
		File instanceDir = getJVMPIDFilesDirectory(modulePath);
		if (instanceDir.exists()) {
			for(File file:instanceDir.listFiles()){
				if (file.isDirectory()) { // instance folder containing a zero.pid
					File zeroPid = new File(file,ZERO_PID_FILE);
					if (zeroPid.exists()) {
						zeroPIDFiles.add(zeroPid.getAbsolutePath());
					}
				} else { //zero.pid
					if ( file.getAbsolutePath().endsWith(ZERO_PID_FILE)) {
						zeroPIDFiles.add(file.getAbsolutePath());
					}
				}
			}
		}
		return zeroPIDFiles;
	}

	protected static File getZSOPIDFilesDirectory(String modulePath) {
		return new File(modulePath, ZSO_PID_FILE_LOCATION_PATH);
	}

	/**
	 * Counts the pid as live when /proc/<pid> exists, which needs a Linux-style /proc; a pid
	 * string that is not a number just names a missing entry and gives false.
	 */
	protected static boolean pidInProc(String PID) {
		boolean running = false;
		final String methodName = "pidInProc";

		// see if the pid exists as an entry in /proc
		String procAbsolutePath = "/proc/" + PID;
		File procFile = new File(procAbsolutePath);
		if (procFile.exists()) {
			running = true;
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "{0} does exist in proc. setting running to {1}: ", new Object[] { PID, Boolean.valueOf(running) });
			}
		} else {
			// assume process does not exist
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "{0} does not exist in proc. setting running to {1}: ", new Object[] { PID, Boolean.valueOf(running) });
		}

		return running;
	}

	/**
	 * Prefers the native process library: a bound process reports isAlive, an exited one counts as
	 * not running, and a failed bind falls back to /proc, as does a missing library. Any other
	 * exception is logged and leaves the result false.
	 */
	public static boolean isProcessStarted(String PID) {
		boolean running = false;
		zero.management.nativ.process.Process pid = null;
		final String methodName = "isProcessStarted";
		try {
			if (ProcessFactory.isLibraryAvailable()) {
				try {

					//	check to see if we can "bind to PID"
					pid = ProcessFactory.bindTo(PID);
					running = pid.isAlive();

				} catch (ProcessHasExitedException e) {
					// assume process does not exist
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "ProcessHasExitedException {0} occurred -- while trying to bind and check if {1} exits. assume process does not exist: ", new Object[] { PID, e }, e);
					}
					running = false;
				} catch (ProcessOpException e) {
					// use proc to check if process exits.
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "ProcessOpException {0} occurred -- while trying to bind and check if {1} exits. Checking proc to ensure process does not exist: ", new Object[] { PID, e }, e);
					}
					running = pidInProc(PID);
				}
			} else {
				if (logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Native library is not available, alternative method will be used");
				}
				running = pidInProc(PID);
			}
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isProcessStarted",
			        "IO_ERROR_CHECKING_FOR_PROCESS", new Object[] { PID, e }, e );
		}
		finally {
			// The bound handle is released whether or not the check succeeded; a failure to
			// release is only logged and does not change the result.
			if (pid != null) {
				try {
					pid.release();
				} catch (ProcessOpException e1) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "ProcessException releasing  process", e1);
				}
			}

		}

		return running;
	}

	/**
	 * Reads zso.pid through the process's /proc cwd link, so this is true when the process with
	 * this pid has a working directory holding .zero/private/zso/zso.pid; the file's contents are
	 * not compared.
	 */
	public static boolean isPIDZSO(String PID) {
		boolean running = false;

		// check for existence of zso in /proc/<PID>/cwd/.zero/private/zso
		String procAbsolutePath = "/proc/" + PID;
		String pidFilePath = procAbsolutePath + "/cwd/.zero/private/zso/"
		        + ZSO_PID_FILE;
		File pidFile = new File(pidFilePath);
		if (pidFile.exists()) {
			running = true;
		}
		return running;
	}

	/**
	 * Like the one-argument form, but the first line of that zso.pid must also equal the pid; the
	 * dir argument only appears in the log message.
	 */
	protected static boolean isPIDZSO(String PID, String dir) {
		boolean running = false;

		// check for existence of zso in /proc/<PID>/cwd/.zero/private/zso
		String procAbsolutePath = "/proc/" + PID;
		String pidFileAbsolutePath = procAbsolutePath + "/cwd/.zero/private/zso/" + ZSO_PID_FILE;

		File pidFile = new File(pidFileAbsolutePath);
		if (pidFile.exists()) {
			String pzsoPid = getPidFromFile(pidFileAbsolutePath);
			if (PID.equals(pzsoPid)) {
				running = true;
				if (logger.isLoggable(Level.INFO)) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, "isPIDZSO", "{0} found in {1} which is equal to what was found in {2}", new Object[] { PID, dir, pidFileAbsolutePath });
				}
			}
		}
		return running;
	}

	/**
	 * Reads the pid from the module's own zso.pid, then checks that this process's working
	 * directory also holds a zso.pid; a missing or empty file gives false without consulting
	 * /proc.
	 */
	public static boolean isZSORunning(String modPath) {
		boolean running = false;
		String zsoPIDFilePath = getZSOPIDFilesDirectory(modPath).toString()+ File.separator + ZSO_PID_FILE;

		String pid = getPidFromFile(zsoPIDFilePath);
		if (pid != null) {
			running = isPIDZSO(pid);
		}

		return running;
	}

	// use when caller does not have a skip set
	public static boolean recursiveDelete(File dir) {
		return recursiveDelete(dir, null);
	}

	// use when caller does have a set of names to skip
	public static boolean recursiveDelete(File dir, Set<String> skipSet) {
		final String methodName = "recursiveDelete";
		if (dir == null) {
			return true;
		}
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Attempting to delete {0}", new Object[] { dir.getAbsolutePath() });
		}
		boolean success = true;

		// Skipping matches the bare name at any depth, so a set holding "logs" spares every entry
		// named logs; a directory that keeps a skipped entry stays non-empty, so its own delete
		// fails and false is returned.
		if (dir.exists() == false) {
			success = true;
		} else if (skipSet != null && skipSet.contains(dir.getName())) {
			//skip this one
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "skipping {0} because skip list contains the name. skip set {1}", new Object[] { dir.getAbsolutePath(), skipSet });
			}
		}
		else if (dir.isDirectory() == false) {
			success = dir.delete();
		}
		else {
			File[] fileList = dir.listFiles();

			if (fileList != null) {
				for (File file : fileList) {
					success = recursiveDelete(file, skipSet);
				}
				success = success & dir.delete();
			}
		}

		return success;
	}

	/**
	 * Decides by whether wsogclient.jar exists in a lib directory three levels above the
	 * configured ibm:xs.app dependency path.
	 */
	public static boolean isEmbeddedInWAS() {
		// Detect XS is running on top of WAS or not by looking for wsogclient.jar
		Object componentsPath = GlobalContext.zget("/config/dependencies/ibm:xs.app");
		String embeddedPath = componentsPath + "/../../../lib/wsogclient.jar";
		if(new File(embeddedPath).exists()){
			return true;
		}
		return false;
	}

	/**
	 * True only when the embedding check fails and no ogclient.jar sits in the lib directory one
	 * level above the same dependency path.
	 */
	public static boolean isXC10() {
		// XC10 is neither embedded in WAS nor has ogclient.jar in its lib directory
		if(!AppUtils.isEmbeddedInWAS()){
			Object componentsPath = GlobalContext.zget("/config/dependencies/ibm:xs.app");
			String xc10OGClientPath = componentsPath + "/../lib/ogclient.jar";
			if(!new File(xc10OGClientPath).exists()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Decided by the presence of the native library file alone; nothing is loaded.
	 */
	public static boolean isBedrock() {
		return new File("/lib/libbedrockjni.so").exists();
	}

    /**
     * Returns total memory in KB, the unit getApplianceReservedMemory takes, or 0 when
     * /proc/meminfo is missing or unreadable, or when its first line has fewer than two tokens.
     */
    public static long getTotalMemory() {
		final String methodName = "getTotalMemory";
		long totalKB = 0;
		String path = "/proc/meminfo";
		File file = new File(path);
		if (file.exists() && file.canRead()) {
			BufferedReader br = null;
			String line = null;
			try {
				br = new BufferedReader(new FileReader(file));
				line = br.readLine();
			} catch (FileNotFoundException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "{0} not found", new Object[] { file.getAbsolutePath() });
			} catch (IOException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "{0} occured while reading {1} ", new Object[] { e, file.getAbsolutePath() }, e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// nothing
					}
				}
			}
			// Only the first line is read, in the form "MemTotal: 16384000 kB"; the second
			// whitespace-separated token is the value, so that line gives 16384000.
			if (line != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() > 1) {
					st.nextToken(); // skip MemTotal:
					totalKB = Long.valueOf(st.nextToken().trim());
					if (logger.isLoggable(Level.INFO)) {
						LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Host has {0} KB of memory installed", new Object[] { Long.valueOf(totalKB) });
					}
				} else {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "line from {0} did not fit the expected pattern. line {1}", new Object[] { path, line });
				}
			} else {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "line not found in {0}", new Object[] { file.getAbsolutePath() });
			}
		}
		if (logger.isLoggable(Level.INFO)) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "total memory is: {0}", new Object[] { Long.valueOf(totalKB) });
		}
		return totalKB;
	}

}
