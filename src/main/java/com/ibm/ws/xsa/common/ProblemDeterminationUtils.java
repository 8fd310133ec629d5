/*
 * Collects JVM diagnostics from the appliance's processes and removes them afterwards. heapDump
 * asks each container whose name matches a regex to dump its heap by POSTing to
 * /resources/heapDump on its localhost HTTP port; xsa.admin and cs use fixed ports, and xsa.app is
 * dumped in-process. Container names and ports come from the GlobalContext entry keyed by
 * getLocalApplianceIP. sendSIGQUITsignal runs kill -3 against the JVM pids found for each matching
 * entry under the binaries root, for one or more rounds. deleteDumps removes heapdump, javacore,
 * core and Snap files from the dump directories.
 */
package com.ibm.ws.xsa.common;

import com.ibm.jvm.Dump;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;

public class ProblemDeterminationUtils {

	private static final String CLASS_NAME = ProblemDeterminationUtils.class
			.getName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Bound passed to waitForTermination for each kill process; a process still running after it
	 * is stopped.
	 */
	private final static int TIMEOUT = 300000;

	/**
	 * Matched against the whole file name, so javacore.1234.0001.txt qualifies but my.javacore.txt
	 * does not.
	 */
	private final static String DUMP_FILE_NAMES = "(heapdump|javacore|core|Snap)\\..*";

	@SuppressWarnings("unchecked")
	public static void heapDump(String procName) {
		final String methodName = "heapDump";
		List<String> servers = new ArrayList<String>();
		String applianceIP = getLocalApplianceIP();
		// Without a server list for this appliance, the list stays empty and only the fixed
		// targets xsa.admin, cs and xsa.app can match.
		if (GlobalContext.zcontains("/appliance/appliances/" + applianceIP + "/servers")) {
			servers = (List<String>) GlobalContext.zget("/appliance/appliances/" + applianceIP + "/servers");
		} 
		else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Global context does not contain: /appliance/appliances/" + applianceIP + "/servers");
			}
		}
				
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("applianceIP: " + applianceIP + ", Container Server List: " + servers);
		}
		
		// populate map of servers that match procName filter
		Map<String,Integer> serverList = new HashMap<String,Integer>(servers.size());
		
		for (int i = 0; i < servers.size(); i++) {
			String serverName = servers.get(i);
			// procName is a regular expression that must match the whole name: name_.* selects
			// name_01, but name_ alone does not. A server whose context lookup or cast throws is
			// skipped silently.
			if (Pattern.matches(procName, serverName)) {
				try {
					Integer port = (Integer) ((Map<String, Object>) GlobalContext.zget("/appliance/appliances/" + applianceIP + "/servers/" + serverName)).get("httpPort");
					serverList.put(serverName,port);
				}
				catch (Exception ex) {
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Heap dump containers matching procName filter: " + serverList);
		}
		
		// The regex is tested against the fixed names, so .* targets every listed container, plus
		// xsa.admin on 9080, cs on 7000 and this JVM. These puts come after the loop, so their
		// ports replace any container entry with the same name.
		if (Pattern.matches(procName, "xsa.admin")) {
			serverList.put("xsa.admin",9080);
		}
		
		if (Pattern.matches(procName, "cs")) {
			serverList.put("cs",7000);
		}
		

		for (Map.Entry<String, Integer> entry : serverList.entrySet()) {
			try {
				URL url = new URL("http", "localhost", entry.getValue().intValue(), "/resources/heapDump");
				Map<String,Object> resp = HTTPUtils.postRequest(url.toExternalForm(), null, null);
				
				Integer httpCode = (Integer)resp.get("code");
				
				// Codes of 300 and above count as failure: 404 is logged as severe, while 200 is
				// logged only at FINER. Either way the loop moves on to the next server.
				if (httpCode >= 300 ) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("Heap dump request to " + entry.getKey() + ":" + entry.getValue() + " failed with status code: " + httpCode);
					}
				}
				else {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Heap dump executed on " + entry.getKey()); 
					}
				}
				
			}
			catch (MalformedURLException me) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @102", me);
			}
			
			
		}
		
		// xsa.app is the current JVM and is dumped directly. The logged directory is null when
		// IBM_HEAPDUMPDIR is unset.
		if (Pattern.matches(procName, "xsa.app")) {
			Dump.HeapDump();
			String dir = (String) System.getenv("IBM_HEAPDUMPDIR");
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Heap dump created in " + dir);
			}
		}

	}

	// send a sigquit to matching pid
	public static void sendSIGQUITsignal(String procName, String signalCount, String waitInterval) {

		final String methodName = "sendSIGQUITsignal";
		
		if (procName == null) {
			LogHelper
					.log(logger,
							Level.WARNING,
							CLASS_NAME,
							methodName,
							"Must specify some process name pattern to send QUIT signal to.  Will not sent the QUIT signal to any process.");
			return;
		} else {
			// check that there is at least one process PID for processes with a
			// name consistent with procName
			// example processName: cs, xsa.app, name_01 or any chosen container
			// name

			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {

					// Whole-name regex match on the entries of the binaries root, which may be
					// files or directories.
					return Pattern.matches(procName, name);

				}
			};

			// The root defaults to /opt/ibm/xsa/ when /config/rainmaker/binaries/root is not set.
			File f = new File(
					(String) GlobalContext.zget(
							"/config/rainmaker/binaries/root",
							"/opt/ibm/xsa/"));
			File[] procPatternDirs = f.listFiles(filter);

			if (procPatternDirs != null && procPatternDirs.length != 0) {

				
				int intervalsCount = 1;
				long waitIntervalDuration = 60000L; // wait one minute by default before sending signal again
				
				// A signalCount that fails to parse leaves one round, and zero or a negative count
				// runs no rounds. waitInterval is read only when more than one round is requested,
				// so 3 and 30000 give three rounds, each followed by a 30-second sleep, since
				// Thread.sleep takes milliseconds.
				if (signalCount != null) {
					try {
						intervalsCount = Integer.valueOf(signalCount);						
					}
					catch (Exception ex) {
						LogHelper
						.log(logger,
								Level.WARNING,
								CLASS_NAME,
								methodName,
								"Could not interrept the number of signals parameter, {0}.  Will default to sending 1 signal.", new Object[]{signalCount});
					}
					
					if (intervalsCount > 1 && waitInterval != null) {
						try {
							waitIntervalDuration = Long.valueOf(waitInterval);						
						}
						catch (Exception ex) {
							LogHelper
							.log(logger,
									Level.WARNING,
									CLASS_NAME,
									methodName,
									"Could not interrept the wait interval parameter, {0}.  Will default to waiting 1 minute.", new Object[]{waitInterval});
						}
					}
					
				}
				
				String executable = "kill";
				// One argument array serves every kill; slot 1 is overwritten with each pid before
				// that pid's process is created.
				String[] commandLineArgs = new String[2];
				commandLineArgs[0] = "-3"; // kill -3 sends SIGQUIT to the JVM

				for (int i=0; i < intervalsCount; i++) {
					for (File pidFile : procPatternDirs) {
						
						// Pids are looked up again in every round, so a JVM restarted between
						// rounds still receives the later signals.
						List<String> pids = AppUtils.getJVMPIDs(pidFile);
						if (pids != null && pids.size() > 0) {
							if (logger.isLoggable(Level.FINE)) {
								 LogHelper
									.log(logger,
											Level.FINE,
											CLASS_NAME,
											methodName,
											"Found the following pids to send QUIT signal to {0} for process name {1}",
											new Object[]{pids.toString(), pidFile.getName()});
							}						
							for (String pid : pids) {
								zero.management.nativ.process.Process p1 = null;
	
								commandLineArgs[1] = pid;
	
								CreationParams creationWrapper = new CreationParams();
								creationWrapper.setExecutable(executable);
								creationWrapper.setCommandLineArgs(commandLineArgs);
								creationWrapper.setDetachProcess(false);
								// kill writes its output to this process's own streams.
								creationWrapper.setInheritParentStreams(true);
	
								try {
									 LogHelper
										.log(logger,
												Level.INFO,
												CLASS_NAME,
												methodName,
												"Sending QUIT signal to pid {0} for process {2}: {1}",
												new Object[]{pid, creationWrapper, pidFile.getName()});
	
									p1 = ProcessFactory.create(creationWrapper);
								} catch (ProcessOpException e) {
									LogHelper
											.log(logger,
													Level.WARNING,
													CLASS_NAME,
													methodName,
													"ProcessException trying to send QUIT signal to process "
															+ pid, e);
								}
								
								if (p1 != null) {
									try {
										p1.waitForTermination(TIMEOUT);
									} catch (ProcessOpException e) {
										LogHelper.log(logger, Level.SEVERE,
												CLASS_NAME, "execTask",
												"ProcessException waiting for termination", e);
									}
									try {
										
										// A kill still running after the wait is stopped. A
										// finished kill with a non-zero exit code, as for a pid
										// that no longer exists, is logged. release runs whenever
										// a process was created.
										if (!p1.isAlive()) {
											int exitCode = p1.getExitCode();
											if (exitCode != 0) {
												LogHelper.log(logger, Level.SEVERE,
														CLASS_NAME, methodName,
														"{0} command for {1} exited with a non 0 status. exitCode: {2} "
														, new Object[]{executable, pid, Integer.valueOf(exitCode)});
											}
										} 
										else {
											p1.stop();
											LogHelper.log(logger, Level.SEVERE,
													CLASS_NAME, methodName,
													"kill command failed to complete in the alloted time for pid "
															+ pid);
										}
									} catch (ProcessOpException e) {
										logger.log(Level.SEVERE,
												"Error execuing task", e);
									}
									
									try {
										p1.release();
									}
									catch (ProcessOpException e) {
										LogHelper
										.log(logger,
												Level.WARNING,
												CLASS_NAME,
												methodName,
												"ProcessException releasing kill process", e);
									}

								}

							}
						}
					}
					
					// Sleeps only for multi-round requests, after each round.
					if (intervalsCount > 1) {
						try {
							Thread.sleep(waitIntervalDuration);
						}
						catch (Exception ex) {
							LogHelper
							.log(logger,
									Level.WARNING,
									CLASS_NAME,
									methodName,
									"Caught excpetion waiting to send on a new QUIT signal, {0}.", new Object[]{ex});
						}
						
					}
					
				}			
				
			} else {
				LogHelper
				.log(logger,
						Level.WARNING,
						CLASS_NAME,
						methodName,
						"Could not find any matching process root directory for locating process PIDs.  Will not sent the QUIT signal to any process. Attempted to match process names to {0}." , new Object[]{procName});				
			}

		}

	}

	/**
	 * Removes the dump files (heapdump.*, javacore.*, core.*, Snap.*) whose names match pattern from
	 * the directories the dumps are written to: IBM_HEAPDUMPDIR, IBM_JAVACOREDIR and IBM_COREDIR,
	 * each the working directory when unset.
	 */
	public static void deleteDumps(String pattern) {
		final String methodName = "deleteDumps";
		// A set, so that variables naming the same directory are scanned once; this includes the
		// case where all are unset and fall back to the working directory.
		Set<File> dumpDirs = new HashSet<File>();
		for (String dirVariable : new String[] { "IBM_HEAPDUMPDIR", "IBM_JAVACOREDIR", "IBM_COREDIR" }) {
			String dir = System.getenv(dirVariable);
			dumpDirs.add(new File(dir == null ? System.getProperty("user.dir") : dir));
		}
		for (File dumpDir : dumpDirs) {
			File[] dumps = dumpDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Both the fixed dump-name pattern and the caller's pattern must match the
					// full name; a pattern of heapdump\..* deletes only heap dumps.
					return Pattern.matches(DUMP_FILE_NAMES, name) && Pattern.matches(pattern, name);
				}
			});
			// listFiles gives null when the path is not a directory or cannot be listed, and that
			// directory is skipped. A failed delete is only logged.
			if (dumps != null) {
				for (File dump : dumps) {
					boolean deleted = dump.delete();
					LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Deleting dump {0} returned {1}",
							new Object[] { dump.getAbsolutePath(), deleted });
				}
			}
		}
	}

	/**
	 * Returns the /proc hostname, bracketed when it contains a colon, as the key of this
	 * appliance's GlobalContext entry; the fallback is the loopback address.
	 */
	private static String getLocalApplianceIP() {
		String applianceIP = HostUtils.getPrettyHostNameFromProc();

		if (applianceIP == null) {
			applianceIP = "127.0.0.1"; // fall back to the loopback address
		}
		return applianceIP;
	}
	

}
