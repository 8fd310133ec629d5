/*
 * Static wrappers over native calls that list the available time zones, read the configured zone
 * and set a new one.
 */
package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class TimeZoneUtils extends BedrockCore {

	public static String[] getTimeZones() throws BedrockException {
		return _getTimeZones();
	}
	
	public static String getTimeZone() throws BedrockException {
		return _getConfiguredTimeZone();
	}
	
	public static boolean setTimeZone(String tz) throws BedrockException {
		// A null or empty name returns false without reaching the native setter. Any other string
		// is passed on unchanged, and the native result or exception reaches the caller.
		if ((tz != null) && (!tz.equals("")))
			return (_setConfiguredTimeZone(tz));
		else
			return false;
	}

	private native static String[] _getTimeZones() throws BedrockException;
	private native static String _getConfiguredTimeZone() throws BedrockException;
	private native static boolean _setConfiguredTimeZone(String tz) throws BedrockException;
}
