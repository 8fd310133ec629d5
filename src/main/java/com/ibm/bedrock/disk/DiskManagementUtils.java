package com.ibm.bedrock.disk;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

/**
 * Native disk and RAID management operations.
 */
public class DiskManagementUtils extends BedrockCore {	

	/**
	 * Shut down the disk management service.
	 * @return true if service was shutdown
	 */
	public static boolean shutdownService() throws BedrockException {
		return _shutdownService();
	}
	private static native boolean _shutdownService() throws BedrockException;

	/**
	 * Set write caching policy for the given controller to enabled or disabled.
	 * @param controllerID slot ID of the controller (could be 0, 1, 2, 3, etc.)
	 * @param enabled true or false toggle of raid write caching policy on the underlying controller
	 * @return true or throws exception
	 */
	public static boolean setRAIDWriteCaching(short controllerID, boolean enabled) throws BedrockException {
		return _setRAIDWriteCaching(controllerID, enabled);
	}
	private static native boolean _setRAIDWriteCaching(short controllerID, boolean enabled) throws BedrockException;
	
	/**
	 * Prepares the given backplane slot for a RAID hot swap.
	 *  @param backPlaneSlotID slot ID uniquely identifying hot spare slot
	 *  @return true or false toggle of hot spare effect on target 
	 */
	public static boolean prepareRAIDHotSwap(short backPlaneSlotID) throws BedrockException {
		return _prepareRAIDHotSwap(backPlaneSlotID);
	}
	private static native boolean _prepareRAIDHotSwap(short backPlaneSlotID) throws BedrockException;

	/**
	 * Attempts to recover previous RAID volume if it was imported
	 * @return true if recovered
	 */
	public static boolean recoverRAIDVolume() throws BedrockException {
		return _recoverRAIDVolume();
	}
	private static native boolean _recoverRAIDVolume() throws BedrockException;
	
	/**
	 * Attempts to deleted existing RAID volume on underlying hardware
	 * @return true if deleted
	 */
	public static boolean deleteRAIDVolume() throws BedrockException {
		return _deleteRAIDVolume();
	}
	private static native boolean _deleteRAIDVolume() throws BedrockException;

	/**
	 * Set volume repair enable/disable.
	 * @param enabled if true repair will be applied to all disks
	 * @return true if disks were successfully tagged for repair
	 */
	public static boolean setVolumeRepairEnabled(boolean enabled) throws BedrockException {
		return _setVolumeRepairEnabled(enabled);
	}
	private static native boolean _setVolumeRepairEnabled(boolean enabled) throws BedrockException;
	
	
	/**
	 * Return the status of the volume repair indicator tagged to 
	 * all disks
	 * @return boolean - true if repair is enable for all disks
	 */
	public static boolean isVolumeRepairEnabled() throws BedrockException {
		return _isVolumeRepairEnabled();
	}
	private static native boolean _isVolumeRepairEnabled() throws BedrockException;
	
	/**
	 * Set AutoImport of Foreign Configuration  Enable.
	 * @param enabled if true Auto Import Foreign Configurato is enabled and RAID volume will be imported.
	 * @return true if Set/Unset AutoImport Foreign Configuration Operation succeeds.
	 */
	public static boolean setRaidImportForeignEnabled(boolean enabled) throws BedrockException {
		return _setRaidImportForeignEnabled(enabled);
	}
	private static native boolean _setRaidImportForeignEnabled(boolean enabled) throws BedrockException;
		
	
	 /**
	  *  This method returns true if AutoImport is  enabled and false otherwise.
	  * @return boolean - true if Auto import foreign configuration is enabled on RAID controller.
	  */
	public static boolean isRaidImportForeignEnabled() throws BedrockException {
		return _isRaidImportForeignEnabled();
	}
	private static native boolean _isRaidImportForeignEnabled() throws BedrockException;
	/**
	 * Make raid battery sleep
	 */
	public static boolean makeRaidBatterySleep() throws BedrockException {
		return _makeRaidBatterySleep();
	}
	private static native boolean _makeRaidBatterySleep() throws BedrockException;
	
	
}
