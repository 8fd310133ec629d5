package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

import java.util.Map;
import java.util.Vector;

/**
 * <p>This class offers utilities to query for health information on the
 * appliance.
 */
public class HardwareStatusUtils extends BedrockCore {
	/**
	 * Every member is static; instances carry no state.
	 */
	public HardwareStatusUtils() {}
	
	/**
	 * Get Total Memory @note This returned value is in MB order <br>
	 */
	public static int getTotalMemory(/*in MB*/) throws BedrockException {
		return _getTotalMemory();
	}
	/**
	 * Get Free Memory @note IMPORTANT: This returned value is in MB order <br>
	 */ 
	public static int getFreeMemory(/*in MB*/) throws BedrockException {
		return _getFreeMemory();
	}
    /**
     * Get the current CPU usage information (percentages)<br> 
     * @return A map with any number of entries, one per CPU. if 0 entries then no CPU usage information is available.
     */
    public static Map<Integer, Integer> getCPUUsage() throws BedrockException {
        // An empty map means no CPU usage information is available.
        return _getCPUUsage();
    }
    /**
     * Get the detailed CPU usage information (percentages)
     * @return the time spent percentages
     * @throws BedrockException
     */
    public static Map<Integer,Integer> getCPUDetailedUsage() throws BedrockException{
        return _getCPUDetailedUsage();
    }
    /**
     * Get the current RAID volumes and status info. <br>
     */
    public static RaidVolume[] getRaidVolumes() throws BedrockException {
    	return _getRaidVolumes();
    }

    /**
     * Get the current RAID Physical disks RAW status info.<br>
     * @return the <code>DiskSnapShot[] </code> with one entry per physical disk
     */
    public static DiskSnapShot[] getRaidPhysicalDiskStatus() throws BedrockException {
    	return _getRaidPhysicalDiskStatus();
    }
    
    /**
     * Get the battery backup status for MEGA Raid  adapter. <br>
     * @return the <code>Battery StatuS[] </code> 
     */
    public static MegaRaidBBUStatus[] getMegaRaidBBUStatus() throws BedrockException {
    	return _getMegaRaidBBUStatus();
    }
    /**
     * Get the  battery installation time <br>
     * @return the <code>long</code> 
     */
    public static long getBatteryInstallationTime() throws BedrockException {
    	return _getBatteryInstallationTime();
    }
    /**
     * Get the  battery expiration time <br>
     * @return the <code>long</code> 
     */
    public static long getBatteryExpirationTime() throws BedrockException {
    	return _getBatteryExpirationTime();
    }
    
    /**
     * batteryReplaced<br>
     * @return the <code>boolean</code> returns true if the battery has been replaced
     */
    public static boolean batteryReplaced() throws BedrockException {
    	return _batteryReplaced();
    }
  
    /**
     * Present status of the intrusion latch on the appliance.
     */
    public enum IntrusionStatus {
        /**
         * value mirrors the native code, but getIntrusionStatus maps by literal case, so changing
         * a value here does not change that mapping.
         */
        CannotDetermineIntrusion(-1),
        HasNotBeenIntruded(0),
        HasBeenIntruded(1);
        public final int value;

        private IntrusionStatus(int value) {
            this.value = value;
        }
    }
    /**
     * 0 maps to not intruded and 1 to intruded. Every other code, -1 included, becomes
     * CannotDetermineIntrusion, so an unknown native result never throws here.
     */
    public static IntrusionStatus getIntrusionStatus() throws BedrockException {
    	switch (_getIntrusionStatus()) {
    		case 0:
    			return IntrusionStatus.HasNotBeenIntruded;
    		case 1:
    			return IntrusionStatus.HasBeenIntruded;
    		default:
    			return IntrusionStatus.CannotDetermineIntrusion;
    	}
    }
    
    /**
     * Re-arms the intrusion detection latch on the appliance.
     *
     * @return A status indicator
     */
    public static int rearmIntrusionSensor(  ) throws BedrockException {
    	return _rearmIntrusionSensor();
    }
    
    /**
     * Turns the intrusion sensor on or off.
     * @param enable if true, allows the intrusion sensor
     * @return A status indicator.
     */
    public static int setIntrusionDetection(boolean enable) throws BedrockException {
    	return _setIntrusionDetection(enable);	
    }
    
    public static int clearIntrusionStatus() throws BedrockException {
    	// Same as re-arming the sensor; the native status is returned unchanged.
    	return rearmIntrusionSensor();
    }

    /**
     * Detect if the appliance is supposed to setup itself for the intrusion.
     * detection. 
     *
     * @return true if the capability is enabled.
     */
    public static boolean isIntrusionAllowed() throws BedrockException {
    	return _isIntrusionAllowed();
    }

    /**
     * @return the fan sensors.
     */
    public static Sensor[] getFanStatus() throws BedrockException {
    	return _getFanStatus();
    }
    
    /**
     * @return the temperature sensors.
     */
    public static Sensor[] getTemperatureStatus() throws BedrockException {
    	return _getTemperatureStatus();
    }
    /**
     * @return the power sensors.
     */
    public static Sensor[] getPowerStatus() throws BedrockException {
    	return _getPowerStatus();
    }
    /**
     * @return the voltage sensors.
     */
    public static Sensor[] getVoltageStatus() throws BedrockException {
    	return _getVoltageStatus();
    }

    public static boolean isServiceReady(ServiceStatusType service) throws BedrockException {
        // Sends the enum's value field, not its ordinal, so reordering constants is harmless but
        // changing a value changes what native code receives. A null service throws
        // NullPointerException.
        return _isServiceReady(service.value);
    }

    public static boolean isNetServiceReady(ServiceStatusType service) throws BedrockException {
        return _isNetServiceReady(service.value);
    }
    
    public static void setLocateLED(boolean on) throws BedrockException {
    	_setLocateLED(on);
    }
    
    /**
    *Return the uptime of the appliance in seconds.
    */
    public static long getUptime() throws BedrockException {
    	// -1 is the failure marker. It becomes an exception, so callers never see -1 as an uptime.
    	long returnValue = _getUptime();  
    	if(returnValue == -1)
    	throw new BedrockException("underlaying system call failed.");  
    	return returnValue; 
    }
        
    /**
    *Return flash volumne size and free space.
    */
    public static FlashVolume getFlashStatus() throws BedrockException {
    	FlashVolume flashVol = _getFlashStatus();
    	// A null result means failure, so this method never returns null.
    	if (flashVol == null) throw new BedrockException("underlaying system call failed");
    	return flashVol;
    }
    
    public static boolean nvCheck(Vector<String> parms) throws BedrockException {
    	return _nvCheck(parms);
    }
    
    static private native int  _getTotalMemory(/*in mB*/) throws BedrockException;
    static private native int _getFreeMemory(/*in mB*/) throws BedrockException;
    static private native long _getBatteryInstallationTime() throws BedrockException;
    static private native long _getBatteryExpirationTime() throws BedrockException;
    static private native boolean _batteryReplaced() throws BedrockException;
    static private native Map<Integer, Integer> _getCPUUsage() throws BedrockException;
    static private native Map<Integer, Integer> _getCPUDetailedUsage() throws BedrockException;
    static private native RaidVolume[] _getRaidVolumes() throws BedrockException;
    static private native DiskSnapShot[] _getRaidPhysicalDiskStatus() throws BedrockException;
    static private native MegaRaidBBUStatus[] _getMegaRaidBBUStatus() throws BedrockException;
    static private native Sensor[] _getFanStatus() throws BedrockException;
    static private native Sensor[] _getTemperatureStatus() throws BedrockException;
    static private native Sensor[] _getPowerStatus() throws BedrockException;
    static private native Sensor[] _getVoltageStatus() throws BedrockException;
    static private native int _getIntrusionStatus() throws BedrockException;
    static private native int _rearmIntrusionSensor() throws BedrockException;
    static private native int _setIntrusionDetection(boolean enable) throws BedrockException;
    static private native boolean _isIntrusionAllowed() throws BedrockException;
    static private native void _setLocateLED(boolean on) throws BedrockException;
    /**
    * 
    * @param type  value of a ServiceStatusType <br>
    * @return true when the service is ready <br>
    * false otherwise <br>
    *
    * @throws BedrockException
    */
    static private native boolean _isServiceReady(int type) throws BedrockException;
    static private native boolean _isNetServiceReady(int type) throws BedrockException;
    static private native long _getUptime() throws BedrockException;
    /**
     * Declares no checked exception; failure shows only as a null return.
     */
    static private native FlashVolume _getFlashStatus();
    static private native boolean _nvCheck(Vector<String> parms) throws BedrockException;
    
    public enum ServiceStatusType {
        /**
         * These values are passed to native code. RAID stays at 2 while deprecated so the
         * numbering of the others holds.
         */
        NET(1), @Deprecated RAID(2), MISC(3),DISK(4);
        public final int value;

        private ServiceStatusType(int value) {
            this.value = value;
        }
    }
   
}
