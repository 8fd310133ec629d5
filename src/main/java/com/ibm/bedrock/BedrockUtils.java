/*
 * Wraps the appliance queries in yes-or-no checks that do not throw. Each check catches Throwable,
 * so errors such as a failed native library load become false, not just exceptions. Only
 * getSystemMemory lets its exception reach the caller.
 */
package com.ibm.bedrock;

import com.ibm.bedrock.appliance.ApplianceUtils;
import com.ibm.bedrock.appliance.HardwareStatusUtils;

/**
 * Static helpers over the appliance classes for callers that only need a yes or no. Off the
 * appliance the native library cannot be loaded; the checks below then answer false.
 */
public class BedrockUtils {

	private BedrockUtils() {
	}

	/**
	 * @return true when the native library loads and reports an appliance
	 */
	public static boolean isBedrock() {
		try {
			return ApplianceUtils.isAppliance();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @return true when the appliance runs as a virtual machine; false on hardware or off the
	 *         appliance
	 */
	public static boolean isApplianceVirtual() {
		try {
			return ApplianceUtils.getHardwareInfo().getIsVirt();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @param host address or host name
	 * @return true when the host answers a ping
	 */
	public static boolean ping(String host) {
		try {
			// The result of pingHost is not used; only whether it throws decides the answer.
			ApplianceUtils.pingHost(host);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * @return the free memory at index 0 and the total memory at index 1, in MB
	 */
	public static int[] getSystemMemory() throws BedrockException {
		// Free and total memory come from two separate calls, so they are read at slightly
		// different moments.
		return new int[] { HardwareStatusUtils.getFreeMemory(), HardwareStatusUtils.getTotalMemory() };
	}
}
