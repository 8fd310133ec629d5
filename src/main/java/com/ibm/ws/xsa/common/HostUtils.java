/*
 * Resolves and formats this host's network identity: the first local IP reported by WXSConfig,
 * cached in hostIP; the kernel hostname read from /proc; and the address of an appliance ethernet
 * interface. Helpers bracket or percent-encode IPv6 forms for URIs and turn addresses into strings
 * safe for file names. getHostIPForURI and getSanitizedHostIP both go through the cached
 * getHostIP, and getPrettyHostNameFromProc wraps getHostNameFromProc. The class also checks
 * whether a file is readable and whether every appliance listed in GlobalContext has a
 * firmwareVersion.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.appliance.EthernetInterfaces;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.wxs.og.WXSConfig;

public class HostUtils {
    private static final String CLASS_NAME = HostUtils.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Cache filled by getHostIP. It stays null when no local IP was found, so the lookup is
     * repeated on the next call.
     */
    protected static String hostIP = null;
    
    /**
     * Write half of a new ReentrantReadWriteLock. The read half is not kept, so this acts as one
     * process-wide exclusive lock.
     */
    public static ReentrantReadWriteLock.WriteLock servers = new ReentrantReadWriteLock().writeLock();

    /**
     * Returns the first local IP address reported by WXSConfig. The value is cached after the first lookup.
     */
    public static String getHostIP() {
        String methodName = "getHostIP";
        
        // Only the first successful lookup is kept; once hostIP is set, later WXSConfig changes
        // are not seen.
        if (null == hostIP) {
            String ip = null;
            
            if (ip == null) {
                List<String> localIPs = WXSConfig.getLocalIPs();
                if (localIPs != null && localIPs.size() > 0) {
                    ip = (String) localIPs.get(0);
                } 
                else {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "No hostIP found!");
                }
            } 

            hostIP = ip;
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "hostIP={0}", new Object[]{hostIP});
            }
        } 

        return hostIP;
    }

    /**
     * If the hostIP is IPv6, needs to enclosed by square brackets, and characters of the brackets need to be encoded in
     * URI.
     */
    public static String getHostIPForURI() {
        String ipURI_value = HostUtils.getHostIP();

        return encodeURIHost(ipURI_value);
    }

    public static String encodeURIHost(String host) {
        if (null == host) {
            return null;
        }

        // host must be non-empty because its first character is read. A bracketed form loses its
        // first and last characters, so [fe80::1] becomes %5Bfe80::1%5D. The colons inside are
        // left as they are, and unbracketed input is returned unchanged.
        if (host.charAt(0) == '[') {
            String ipv6 = host.substring(1, host.length() - 1);// strip the enclosing brackets

            return "%5B" + ipv6 + "%5D";
        } 

        return host;
    }

    /**
     * If ip is IP6, return [hostname], else return hostname
     */
    public static String getPrettyHostNameFromProc() {
        String hostname = getHostNameFromProc();
        // Any colon marks an IPv6 literal, so fe80::1 becomes [fe80::1]. A plain hostname or null
        // passes through unchanged.
        if (hostname != null && hostname.contains(":")) {
            // ipv6 format
            return "[" + hostname + "]";
        }

        return hostname;
    }

    /**
     * Returns the first line of /proc/sys/kernel/hostname, or null when the file is absent, empty
     * or unreadable. Read errors are logged rather than thrown, and the reader is closed in
     * finally either way.
     */
    public static String getHostNameFromProc() {
        final String methodName = "getHostNameFromProc";
        String hostname = null;
        File hostnameFile = new File("/proc/sys/kernel/hostname");
        if (hostnameFile.exists()) {
            BufferedReader readFile = null;
            try {
                readFile = new BufferedReader(new FileReader(hostnameFile));
                hostname = readFile.readLine();
            } catch (FileNotFoundException fnf) {
            	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, fnf.getMessage(), fnf);
            } catch (IOException ioe) {
            	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, ioe.getMessage(), ioe);
            } finally {
                if (readFile != null) {
                    try {
                        readFile.close();
                    } catch (IOException e) {
                    	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, e.getMessage(), e);
                    }
                }
            }
        }
        return hostname;
    }

    /**
     * Reads the IP address of the given appliance ethernet interface, without its prefix length.
     */
    protected static String getApplianceInterfaceIP(String key) {
        final String methodName = "getApplianceInterfaceIP";

        Map<String, Object> map;

        String ip = null;
        try {
			map = EthernetInterfaces.getEthernetInterface(key);
			if (map.containsKey("ipaddress")) {
			    String ipPrefix = (String) map.get("ipaddress");
			    ip = ipPrefix.substring(0,ipPrefix.indexOf('/'));
			    LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The ip address returned from SOMA is {0}", new Object[]{ip});
			}
        }catch (Exception e) {
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "Received exception while trying to get IP information from Appliance: {0}", new Object[]{e}, e);
        }
        return ip;
    }

    /**
     * True only for a non-null path that exists and can be read; a readable directory also passes.
     */
    public static boolean isPathReadableFile(String path) {
        boolean ifEixst = false;
        if (path != null) {
            File f = new File(path);
            if (f.exists() && f.canRead()) {
                ifEixst = true;
            }
        }
        return ifEixst;
    }

    public static String getSanitizedHostIP() {
        String hostIP = getHostIP();
        return sanitizeIP(hostIP);
    }

    /**
     * hostIP must be non-null. Each colon and percent sign becomes an underscore, so fe80::1%eth0
     * gives fe80__1_eth0.
     */
    public static String sanitizeIP(String hostIP) {
        // replace ":" and "%" with "_"
        return hostIP.replaceAll("[:%]", "_");
    }
    
    public static boolean areAllXC10sAtNewContainersLevel() {
    	// Returns true only if every known appliance reports a firmware version
        boolean areAllXC10sAtNewContainersLevel = true;
        List<String> appliances = (List<String>) GlobalContext.zlist("/appliance/appliances", false);
        // Empty entries are skipped, and entries with no context map count as passing, so an empty
        // list yields true. The loop stops at the first appliance that lacks firmwareVersion.
        for (String applianceIP : appliances) {
			if (applianceIP.equals("")) {
				continue;
			}
			Map<String, Object> applianceContext = (Map<String, Object>) GlobalContext.zget("/appliance/appliances/" + applianceIP);
			if (applianceContext != null) {
				if (applianceContext.get("firmwareVersion") == null) {
					areAllXC10sAtNewContainersLevel = false;
					break;
				}
			}
        }
        
        return areAllXC10sAtNewContainersLevel;  
    }
}
