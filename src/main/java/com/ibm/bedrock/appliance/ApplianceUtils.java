package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.zip.DataFormatException;

/**
 * Provides access to network testing functionality
 */
public class ApplianceUtils extends BedrockCore {

	/**
	 * Result codes from _networkReady; any other value makes networkReady throw
	 * DataFormatException.
	 */
	private static final int NRyes = 1;
	private static final int NRno  = 2;
	private static final int NRtimeout = 3;
	
	/**
	 * Return codes of collectPD, which passes the native result through unchanged.
	 */
	public static final int COLLECT_PD_RC_OK 							     = 0;
	public static final int COLLECT_PD_RC_ILLEGAL_FILENAME 					 = 1;
	public static final int COLLECT_PD_RC_GET_CMDSFILE_ERROR 				 = 2;
	public static final int COLLECT_PD_RC_SCRIPT_CREATE_ERROR 				 = 3;
	public static final int COLLECT_PD_RC_SCRIPT_STREAM_CREATE_ERROR 		 = 4;
	public static final int COLLECT_PD_RC_DATA_COLLECTION_ERROR 			 = 5;
	public static final int COLLECT_PD_RC_OUTPUT_FILE_ERROR 				 = 6;
	public static final int COLLECT_PD_RC_INTERNAL_ERROR 					 = 7;

	/**
	 * Codes for a must-gather run; mustGather itself returns a MustGatherReturn object rather than
	 * one of these ints.
	 */
	public static final int MUST_GATHER_RC_OK 							     = 0;
	public static final int MUST_GATHER_RC_ILLEGAL_FILENAME 			     = 1;
	public static final int MUST_GATHER_RC_NO_PD_DATA 						 = 2;
	public static final int MUST_GATHER_RC_GET_LOGSFILE_ERROR 				 = 3;
	public static final int MUST_GATHER_RC_MANIFEST_CREATE_ERROR 			 = 4;
	public static final int MUST_GATHER_RC_MANIFEST_STREAM_CREATE_ERROR 	 = 5;
	public static final int MUST_GATHER_RC_LOG_TRUNCATION 					 = 6;
	public static final int MUST_GATHER_RC_INTERNAL_ERROR 					 = 7;
	
	/**
	 * Return codes of deviceRESET.
	 */
	public static final int RESET_SUCCESS    = 0;
	public static final int RESET_LICENSE_ERR  = 1;
	public static final int RESET_USER_ERR     = 2;
	public static final int RESET_INTERNAL_ERR = 3;
	
	/**
	 * Return codes of resetHostSSHKeys.
	 */
	public static final int SSHKEY_RESET_RC_STRONG    		= 0;
	public static final int SSHKEY_RESET_RC_WEAK            = 1;
	public static final int SSHKEY_RESET_RC_FAILURE			= 2;
	/**
	 * DNS resolve type
	 */
	enum DNSResolveResultType {
		/**
		 * Codes are given explicitly so getValue matches the ints that DNSResolveResult maps from.
		 */
		kwIPv4(0),
		kwIPv6(1),
		kwFQDN(2);
		
		private int mValue; 
		
		DNSResolveResultType(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
	}

	/**
	 * DNS resolve result item
	 *
	 */
	public class DNSResolveResult {
		DNSResolveResultType mType;
		String mValue;
		
		/**
		 * Maps the numeric type code to the enum. Any code outside 0-2 falls back to kwIPv4
		 * instead of failing. Being an inner class, each instance needs an enclosing
		 * ApplianceUtils.
		 */
		private DNSResolveResult(int dnsResultType, String dnsValue) {
			switch(dnsResultType) {
				case 0:
					mType = DNSResolveResultType.kwIPv4;
					break;
					
				case 1:
					mType = DNSResolveResultType.kwIPv6;
					break;
				
				case 2:
					mType = DNSResolveResultType.kwFQDN;
					break;
					
				default:
					mType = DNSResolveResultType.kwIPv4;
			}
			mValue = dnsValue;
		}
		
		public DNSResolveResultType getType() {
			return mType;
		}
		
		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Determine if underlying platform is a Bedrock appliance
	 * @return boolean - true if appliance
	 * @throws BedrockException 
	 */
	public static boolean isAppliance() 
	throws BedrockException {
		return _isAppliance();
	}

	private static native boolean _isAppliance() throws BedrockException;
	
	/**
	 * Attempt to ping an IPv4/v6 address or hostname
	 * @param host - IPv4/v6 address or fully qualified domain name of host to ping
	 * @param source - IPv4 address of source to use for the ping
	 * @throws IllegalArgumentException 
	 * @throws BedrockException 
	 */
	public static void pingHost(String host, String source) 
	throws BedrockException, IllegalArgumentException {
		// A null or empty host is rejected before the native call. The exception message is the
		// host itself, so in the null case it is null.
		if (host == null || host.equals("")) {
			throw new IllegalArgumentException(host);
		} else {
			// An unreachable host is reported the same way as a bad argument:
			// IllegalArgumentException carrying the host.
			if (!ApplianceUtils._pingHost(host, source)) {
				throw new IllegalArgumentException(host);			
			}
		}
	}

	private static native boolean _pingHost(String host, String source) throws BedrockException;

	/**
	 * Attempt to ping an IPv4 address or hostname
	 * @param host - IPv4 address or fully qualified domain name of host to ping
	 * @throws IllegalArgumentException 
	 * @throws BedrockException 
	 */
	public static void pingHost(String host) 
	throws BedrockException, IllegalArgumentException {
		if (host == null || host.equals("")) {
			throw new IllegalArgumentException(host);
		} else {
			// An empty source is passed down in place of an explicit source address.
			if (!ApplianceUtils._pingHost(host, "")) {
				throw new IllegalArgumentException(host);			
			}
		}
	}
	
	/**
	 * Attempt a TCP connection to an IPv4 address or hostname
	 * @param host - IPv4 address or fully qualified domain name of host to connect to
	 * @param port - any TCP port
	 * @throws BedrockException 
	 */
	public static void tcpConnect(String host, int port)
	throws BedrockException, IllegalArgumentException {
		// The native call returns error text. An empty string means the connection succeeded;
		// anything else becomes the exception message.
		String errMsg = ApplianceUtils._tcpConnect(host, port);
		if (errMsg.length() > 0) {
			throw new IllegalArgumentException(errMsg);
		}
	}
	
	private static native String _tcpConnect(String host, int port) throws BedrockException;
	
	/**
	 * Attempt to resolve DNS of single entry host (IPv4 or IPv6)
	 * @param hostname - IPv4 or IPv6 address
	 * @return FQDN of host
	 * @throws BedrockException 
	 * @throws IllegalArgumentException 
	 */
	public static String dnsResolve(String hostname) 
	throws BedrockException, IllegalArgumentException {
		String ret = ApplianceUtils._dnsResolve(hostname);
		// An empty result means nothing was resolved and becomes IllegalArgumentException carrying
		// the input.
		if (ret.length() == 0) {
			throw new IllegalArgumentException(hostname);
		}
		return ret;
	}
	
	private static native String _dnsResolve(String hostname) throws BedrockException;
	
	/**
	 * Resolve DNS hostname (IPv4/v6 or FQDN) into list of dns lookup results
	 * @param hostname - IPv4/v6 address or FQDN
	 * @return list of resolved values
	 * @throws BedrockException 
	 * @throws IllegalArgumentException if nothing was resolved
	 */
	public static Vector<DNSResolveResult> dnsLookup(String hostname)
	throws BedrockException, IllegalArgumentException {
		Vector<DNSResolveResult> ret = ApplianceUtils._dnsLookup(hostname);
		// An empty vector is treated as a failed lookup, so callers always get at least one entry.
		if (ret.size() == 0) {
			throw new IllegalArgumentException(hostname);
		}
		return ret;
	}
	
	private static native Vector<DNSResolveResult> _dnsLookup(String hostname) throws BedrockException;
	
	
	/**
	 * Check if appliance networking connection is ready
	 * @param host - IPv4/v6 address or qualified hostname of host to ping
	 * @return true if ready
	 * @throws TimeoutException
	 * @throws DataFormatException 
	 * @throws BedrockException 
	 */
	public static boolean networkReady(String host) 
	throws TimeoutException, DataFormatException, BedrockException {
		
		// Only the three NR codes are accepted. Any other value from native code becomes
		// DataFormatException.
		int nrCode = ApplianceUtils._networkReady(host);
		
		switch (nrCode) {
		case NRyes:
			return true;
		case NRno:
			return false;
		case NRtimeout:
			throw new TimeoutException();
		default:
			throw new DataFormatException("Unknown return value from JNI");
		}
	}
	
	private static native int _networkReady(String host) throws BedrockException;

	/**
	 * Check if appliance networking connection is ready
	 * @return true if ready
	 * @throws TimeoutException
	 * @throws DataFormatException 
	 * @throws BedrockException 
	 */
	public static boolean networkReady() 
	throws TimeoutException, DataFormatException, BedrockException {
		
		// Same mapping as networkReady(String), with an empty host passed down.
		int nrCode = ApplianceUtils._networkReady("");
		
		switch (nrCode) {
		case NRyes:
			return true;
		case NRno:
			return false;
		case NRtimeout:
			throw new TimeoutException();
		default:
			throw new DataFormatException("Unknown return value from JNI");
		}
	}

    /**
     * Attempt traceroute to an IPv4/v6 address or hostname
     * @param host - IPv4/v6 address or fully qualified domain name of host to ping
     * @param source - IPv4/v6 address of source to use (empty string to use default)
     * @throws IllegalArgumentException 
     * @throws BedrockException 
     */
	public static Vector<String> traceRoute(String host, String source) 
	throws BedrockException, IllegalArgumentException {
		// Null or empty host is rejected before the native call.
		if (host == null || host.equals("")) {
			throw new IllegalArgumentException(host);
		}
		
		Vector<String> retval = ApplianceUtils._traceRoute(host, source);
		// An empty hop list also throws, so a returned vector is never empty.
		if (retval.size() == 0) {
			throw new IllegalArgumentException(host);
		}
		return retval;
	}

	private static native Vector<String> _traceRoute(String host, String source) throws BedrockException;

    /**
     * Attempt traceroute to an IPv4/v6 address or hostname
     * @param host - IPv4/v6 address or fully qualified domain name of host to ping
     * @throws IllegalArgumentException 
     * @throws BedrockException 
     */
	public static Vector<String> traceRoute(String host) 
	throws BedrockException, IllegalArgumentException {
		if (host == null || host.equals("")) {
			throw new IllegalArgumentException(host);
		}
		
		// An empty source selects the default source, as for the two-argument overload.
		Vector<String> retval = ApplianceUtils._traceRoute(host, "");
		if (retval.size() == 0) {
			throw new IllegalArgumentException(host);
		}
		return retval;
	}

    /**
     * Attempt to synchronize system time with the specified ntp server
     * @param server - Name or IPv4 address of NTP server
     * @return boolean indicator of success or failure
     * @throws BedrockException 
     */
	public static boolean syncNTPServer(String server) 
	throws BedrockException {
		return ApplianceUtils._syncNTPServer(server);
	}

	private static native boolean _syncNTPServer(String server) throws BedrockException;

	public static void triggerException(String key) 
	throws BedrockException {
		ApplianceUtils._triggerException(key);
	}

	private static native void _triggerException(String key) throws BedrockException;

	/**
	 * Retrieve hardware information like serial number and system type  
	 * @return HWInfo - hardware information
	 * @throws BedrockException 
	 */
	public static HWInfo getHardwareInfo() 
	throws BedrockException {
		HWInfo hwInfo = ApplianceUtils._getHardwareInfo();
		// A null from native code is turned into a BedrockException, so callers never receive
		// null.
		if (hwInfo == null)
			throw new BedrockException("underlaying system call failed");
		
		return hwInfo;
	}

	private static native HWInfo _getHardwareInfo() throws BedrockException;

	/**
	 * Get machine type and model from common BIOS
	 * @return machine type and model in the form XXXX-YYY
	 * @throws BedrockException upon failure
	 */
	public static String getMTM() 
	throws BedrockException {
		return ApplianceUtils._getMTM();
	}

	private static native String _getMTM() throws BedrockException;

	/**
	 * Get machine type from common BIOS
	 * @return machine type in the form XXXX
	 * @throws BedrockException upon failure
	 */
	public static String getMachineType() 
	throws BedrockException {
		return ApplianceUtils._getMachineType();
	}

	private static native String _getMachineType() throws BedrockException;
	
	/**
	 * Get serial number of machine from common BIOS
	 * @return serial number which may be empty, e.g., if value has never been set
	 * @throws BedrockException upon failure
	 */
	public static String getSerialNumber() 
	throws BedrockException {
		return ApplianceUtils._getSerialNumber();
	}

	private static native String _getSerialNumber() throws BedrockException;
	
	/**
	 * Get Entitlement string
	 * @return entitlement in the form LicensePack; LicenseType; USID; 
	 * LicenseStatus; DaysLeft; ExpirationTime
	 * @throws BedrockException upon failure
	 */
	public static String getEntitlement() 
	throws BedrockException {
		return ApplianceUtils._getEntitlement();
	}

	private static native String _getEntitlement() throws BedrockException;

	/**
	 * Set Entitlement string
	 * @param entitlementStr with the LicenseType and the LicensePack 
	 * attributes prior to activation of the entitlement
	 * @return boolean indicator of success or failure
	 * @throws BedrockException 
	 */
	public static boolean setEntitlement(String entitlementStr) 
	throws BedrockException {
		return ApplianceUtils._setEntitlement(entitlementStr);
	}
	
	private static native boolean _setEntitlement(String entitlementStr) 
	throws BedrockException;

    /**
	 * get firmware information like current version of each component and new
	 * version from update-manifest
     * @return firmware information of the components
     * @throws BedrockException upon failure
     */
	public static ComponentFirmware[] getComponentInfo()
	throws BedrockException {
		return ApplianceUtils._getComponentInfo();
	}

	private static native ComponentFirmware[] _getComponentInfo() throws BedrockException;
	
	public enum ComponentUpdateResult{
        kwSucceeded(0), kwSucceededAndNeedsReboot(1), kwFailed(2), kwFailedAndNeedsReboot(3), kwNotAttempted(4);

		private int value;
	    /**
	     * Lookup from native result code to constant, filled once in the static block below.
	     */
	    private static Map<Integer, ComponentUpdateResult> ALLENUM = new HashMap<Integer, ComponentUpdateResult>();
	    
		static {
			
		    // Each constant is registered by its code. A constant added to the enum but not listed
		    // here will look up as null.
		    ALLENUM.put(new Integer(kwSucceeded.getValue()), kwSucceeded);
		    ALLENUM.put(new Integer(kwSucceededAndNeedsReboot.getValue()), kwSucceededAndNeedsReboot);
		    ALLENUM.put(new Integer(kwFailed.getValue()), kwFailed);
		    ALLENUM.put(new Integer(kwFailedAndNeedsReboot.getValue()), kwFailedAndNeedsReboot);
		    ALLENUM.put(new Integer(kwNotAttempted.getValue()), kwNotAttempted);
		    
		}  

		ComponentUpdateResult(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Returns null for any code not registered above.
	     */
	    static ComponentUpdateResult getComponentUpdateResult(int value) {
	        return ALLENUM.get(new Integer(value));
	    }
	}
	
	/**
     * update firmware for a specified component. 
     * 
     * @param type the type of the component
     * @return the result of the update, or null if the result code is unknown
     * @throws BedrockException 
     */
	public static ComponentUpdateResult updateComponentFirmware(ComponentFirmware.ComponentType type)
	throws BedrockException {
		// type must not be null. The native code is mapped back to the enum, and an unknown code
		// yields null rather than an exception.
		return ComponentUpdateResult.getComponentUpdateResult(ApplianceUtils._updateComponentFirmware(type.getValue()));
	}

	private static native int _updateComponentFirmware(int componentType) 
	throws BedrockException;
	 
	/**
	 * Check if a component has been updated but needs a reboot to become active.
	 * 
	 * @param type 
	 *           the type of the component
	 * @return true if a reboot is required. Otherwise, false.
	 * @throws BedrockException 
	 */
	public static boolean checkComponentUpdateForReboot(ComponentFirmware.ComponentType type) 
	throws BedrockException {
		// type must not be null; only its numeric value reaches native code.
		return ApplianceUtils._checkComponentUpdateForReboot(type.getValue());
	}

	private static native boolean _checkComponentUpdateForReboot (int componentType)
	throws BedrockException;

    /**
     * Retrieve the number of CPUs in the machine 
     * @return Number of CPUs 
     * @throws BedrockException upon failure
     */
	public static int getCPUCount() 
	throws BedrockException {
		return ApplianceUtils._getCPUCount();
	}

	private static native int _getCPUCount() throws BedrockException;

    /**
     * Query device's current locale
     * @return locale of the appliance
     * @throws BedrockException upon failure
     */
	public static String getLocale() 
	throws BedrockException {
		return ApplianceUtils._getLocale();
	}

	private static native String _getLocale() throws BedrockException;

    /**
     * Query device's current locale and character set
     * @return locale and charset of the appliance
     * @throws BedrockException upon failure
     */
	public static String getLocaleWithCharset() 
	throws BedrockException {
		return ApplianceUtils._getLocaleWithCharset();
	}

	private static native String _getLocaleWithCharset() throws BedrockException;

    /**
     * Attempt to configure the device with the locale. The character set
     * will be changed based on the following rules: (1) If charset has been
     * supplied it will be used. (2) If charset is not supplied, the charset
     * will be intuited from the locale. (3) If charset is not supplied, and intuition
     * derives multiple charsets the most recently used charset will be used if that is possible,
     * and if not, the first available intuited charset will be used.
     * @param locale the locale to set on the system
     * @return T/F success/failure
     * @throws BedrockException upon failure
     */
	public static boolean setLocale(String locale) 
	throws BedrockException {
		// Passing null for charset and keymap selects the charset rules described above.
		return ApplianceUtils._setLocale(locale, null, null);
	}
	
    /**
     * Attempt to configure the device with the locale and character set provided. 
     * @param locale the locale to set on the system
     * @param charset the charset to set on the system. If the empty string activate default charset based on locale.
     * @return T/F success/failure
     * @throws BedrockException upon failure
     */
	public static boolean setLocale(String locale, String charset) 
	throws BedrockException {
		// A null keymap is passed, so no keymap is supplied.
		return ApplianceUtils._setLocale(locale, charset, null);
	}

    /**
     * Attempt to configure the device with the locale and character set provided. 
     * @param locale the locale to set on the system
     * @param charset the charset to set on the system. If the empty string activate default charset based on locale.
     * @param keymap the keymap to use when switching locales. Only applied to linux.
     * @return T/F success/failure
     * @throws BedrockException upon failure
     */
	public static boolean setLocale(String locale, String charset, String keymap) 
	throws BedrockException {
		return ApplianceUtils._setLocale(locale, charset, keymap);
	}

	private static native boolean _setLocale(String locale, String charset, String keymap) 
	throws BedrockException;

    /**
     * Attempt to configure the default device locale. The character set
     * will be changed based on the following rules: (1) If charset has been
     * supplied it will be used. (2) If charset is not supplied, the charset
     * will be intuited from the locale. (3) If charset is not supplied, and intuition
     * derives multiple charsets the most recently used charset will be used if that is possible,
     * and if not, the first available intuited charset will be used.
     * @param locale the locale to set on the system
     * @return T/F success/failure
     * @throws BedrockException upon failure
     */
	public static boolean setDefaultLocale(String locale) 
	throws BedrockException {
		// A null charset selects the charset rules described above.
		return ApplianceUtils._setDefaultLocaleAndCharset(locale, null);
	}

    /**
     * Attempt to configure the default device locale and character set provided. 
     * @param locale the locale to set on the system
     * @param charset the charset to set on the system. If the empty string activate default charset based on locale.
     * @return T/F success/failure
     * @throws BedrockException upon failure
     */
	public static boolean setDefaultLocaleAndCharset(String locale, String charset) 
	throws BedrockException {
		return ApplianceUtils._setDefaultLocaleAndCharset(locale, charset);
	}

	private static native boolean _setDefaultLocaleAndCharset(String locale, String charset) 
	throws BedrockException;

    /**
     * Query device's current date time
     * @return string containing ISO 8601 datetime; e.g. { "2012-01-23T16:18:06+0000", "UTC" }
     * @throws BedrockException upon failure
     */
	public static String[] getDateTime() 
	throws BedrockException {
		return ApplianceUtils._getDateTime();
	}

	private static native String[] _getDateTime() throws BedrockException;

    /**
     * Attempt to configure the device with the date and time provided
     * @param date the date and time to set
     * @return true if success
     * @throws BedrockException upon failure
     */
	public static boolean setDateTime(Date date) 
	throws BedrockException {
		// The native call takes whole seconds since the epoch, so milliseconds are dropped. For
		// example, 1327335486789 ms becomes 1327335486. date must not be null.
		return ApplianceUtils._setDateTime(date.getTime()/1000);
	}

	private static native boolean _setDateTime(long unixEpochTime) 
	throws BedrockException;

	public static int collectPD(String zipFileName, String commandsFileName)
	throws BedrockException {
		// Returns one of the COLLECT_PD_RC_* codes as produced by native code.
		return ApplianceUtils._collectPD(zipFileName, commandsFileName);
	}

	private static native int _collectPD(String zipFileName, String commandsFileName)
	throws BedrockException;
	
	public static MustGatherReturn mustGather(String logsFileName, String manifestFileName, String outputFileName) 
	throws BedrockException {
		return ApplianceUtils._mustGather(logsFileName, manifestFileName, outputFileName);
	}

	private static native MustGatherReturn _mustGather(String logsFileName, String manifestFileName, String outputFileName) 
	throws BedrockException;

	/**
	 * RESET ALL APPLIANCE SYSTEM SETTINGS TO DEFAULTS
	 * @param exceptionList any exceptions
	 * @return RESET rc
	 * @throws BedrockException
	 */
	public static int deviceRESET(FileError[] exceptionList)
	throws BedrockException {
		// Returns one of the RESET_* codes.
		return ApplianceUtils._deviceRESET(exceptionList);
	}

	private static native int _deviceRESET(FileError[] exceptionList) 
	throws BedrockException;
	
	/**
	 * reset SSH hostkeys
	 * @return sshkey reset rc
	 * @throws BedrockException
	 */
	public static int resetHostSSHKeys() 
	throws BedrockException {
		// Returns one of the SSHKEY_RESET_RC_* codes.
		return ApplianceUtils._resetHostSSHKeys();
	}

	private static native int _resetHostSSHKeys() 
	throws BedrockException;

	/**
	 * check strength of SSH hostkeys
	 * @return true if strong
	 * @throws BedrockException
	 */
	public static boolean areHostSSHKeysStrong() 
	throws BedrockException {
		return ApplianceUtils._areHostSSHKeysStrong();
	}

	private static native boolean _areHostSSHKeysStrong()
	throws BedrockException;

	/**
	 * reset list of non-volatile variables
	 * @param nvNames - names of non-volatile variables to clear
	 * @return if all specified nv variables were cleared
	 * @throws BedrockException
	 */
	public static boolean nvClear(Vector<String> nvNames)
	throws BedrockException {
		return ApplianceUtils._nvClear(nvNames);
	}

	private static native boolean _nvClear(Vector<String> nvNames)
	throws BedrockException;
	
	/**
	 * read list of non-volatile variables
	 * @param nvNames - names of non-volatile variables to capture
	 * @param nvValues - values of non-volatile variables captured
	 * @return if all specified nv variables were captured
	 * @throws BedrockException
	 */
	public static boolean nvCap(Vector<String> nvNames, Vector<String> nvValues)
	throws BedrockException {
		// nvValues is an output argument filled by the native call.
		return ApplianceUtils._nvCap(nvNames, nvValues);
	}

	private static native boolean _nvCap(Vector<String> nvNames, Vector<String> nvValues)
	throws BedrockException;
}
