/*
 * Replays Java-serialized health status maps recorded under /tmp through HealthStatusMonitor or
 * CollectiveHealthEvaluator and prints the resulting summaries. Optionally it first mutates the
 * raw data to simulate faults of a chosen indicator and severity. The simulated scenario keeps a
 * working copy in a file: each cycle reads it, summarizes it, rewrites it, mutates it through
 * modStatus and its per-indicator helpers, and writes it back with a later timestamp, so changes
 * accumulate across cycles. The bias field carries a per-cycle increment into modReplication, and
 * memberIPs shapes the line breaks of debugDisplayDataMaps.
 */
package com.ibm.ws.xsa.common.start.test;

import com.ibm.ws.xsa.common.start.health.CollectiveHealthEvaluator;
import com.ibm.ws.xsa.common.start.health.HealthStatusMonitor;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.CAPACITY;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.COLLECTIVE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DNS_SERVERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET_INTERFACE_STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FLASH;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FWSTATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.GRIDS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK_INTERFACE_PARAMS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PARTITIONS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT_STATE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_BBU;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_DISK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_VOLUME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS_PARAMETERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARDS_STATS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD_NUMBERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SYSTEM;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides simple stand-alone test scenarios for exercising the components of 
 * the HealthStatusMonitor service provided to monitor WebSphere eXtreme Scale
 * grids appliances hardware and software health.
 */
public class StatusMonitorTest {
	
	/**
	 * Base path of the recorded raw status: the recorded-changes scenario reads this base with the
	 * suffixes "-0" through "-9", and the simulated scenario reads it with ".ser" appended.
	 */
	private String healthStatusFile = "/tmp/health-status";
	/**
	 * Working copy that the simulated scenario overwrites and rereads in every cycle; it holds the
	 * accumulated mutations together with the advanced timestamp.
	 */
	private String modStatusFile = "/tmp/health-status-mod.ser";
	/**
	 * Serialized map of collective members, passed to the evaluator as the poller status; its keys
	 * also become memberIPs.
	 */
	private String membersFile = "/tmp/collective-members.ser";
	/**
	 * Serialized grids summary map, passed to the collective evaluator as its second argument.
	 */
	private String gridsSummaryFile = "/tmp/grids-summary.ser";
	/**
	 * Extra amount added to a replication queue length under ABNORMAL; the simulated scenario sets
	 * it to the cycle number for cycles 1 and 2 and to 0 afterwards.
	 */
	private int bias = 0;
	/**
	 * Keys of the members map; null until testCollectiveHealthEvaluator has run, and while it is
	 * null the display helper adds no per-member line breaks.
	 */
	private Set<String> memberIPs = null;
	
	public static void main(String[] args) {
		StatusMonitorTest hsMonitorTest = new StatusMonitorTest();
		
		// Only the collective scenario runs, and it reads neither the indicator, the severity nor
		// the two flags passed here, so these arguments do not affect the output.
		hsMonitorTest.testCollectiveHealthEvaluator(STATUS.REPLICATION, STATE_VALUE.ABNORMAL, true, false);
		
	}

	/**
	 * 
	 * Exercises the collective health evaluator service on recorded grids
	 * summary and collective members data and outputs the grids, members,
	 * collective and per member summaries.
	 * 
	 * @param statusIndicator - not used.
	 * @param value - not used.
	 * @param showSummary - not used.
	 * @param showRawData - not used.
	 */
	public void testCollectiveHealthEvaluator(STATUS statusIndicator, STATE_VALUE value, boolean showSummary, boolean showRawData) {
		
		// The file contents are cast to a map; if reading failed, deserializeHealthStatus returns
		// a plain Object and this cast throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Object> gridsStatus = (Map<String, Object>)deserializeHealthStatus(gridsSummaryFile);
		System.out.println("=============================================================================================================");		
		System.out.println("GRIDS_SUMMARY: " + debugDisplayDataMaps(gridsStatus));
		@SuppressWarnings("unchecked")
		Map<String, Object> pollerStatus = (Map<String, Object>)deserializeHealthStatus(membersFile);
		// save memberIPs for later use in debugDisplay
		memberIPs = pollerStatus.keySet();
		System.out.println("=============================================================================================================");
		System.out.println("MEMBERS_SUMMARY: "+ debugDisplayDataMaps(pollerStatus));
		
		// The evaluator receives the member status first and the grids status second, the reverse
		// of the order in which they were printed.
		CollectiveHealthEvaluator che = new CollectiveHealthEvaluator();
		Map<String, Object> collectiveHealthSummary = che.getCollectiveSummary(pollerStatus, gridsStatus);
		// Removing the MEMBERS entry takes the per-member detail out of the returned summary, so
		// the collective-level print shows only aggregate entries and the members are printed
		// separately.
		@SuppressWarnings("unchecked")
		Map<String, Object> members = (Map<String, Object>) collectiveHealthSummary.remove(COLLECTIVE.MEMBERS.name());
		System.out.println("=============================================================================================================");
		System.out.println("COLLECTIVE_SUMMARY: " + debugDisplayDataMaps(collectiveHealthSummary));
		System.out.println("=============================================================================================================");
		System.out.println("MEMBERS: " + debugDisplayDataMaps(members));
	}

	/**
	 * Executes ten rounds, each reading a recorded health status map
	 * and computing its health summary.
	 *
	 * Can be used to test and exercise the health status monitor hydration features.
	 * 
	 * @param statusIndicator - not used.
	 * @param value - not used.
	 * @param showSummary - controls health summary output
	 * @param showRawData - controls raw data output
	 */
	@SuppressWarnings("unchecked")
	public void testRecordedHealthChanges(STATUS statusIndicator, STATE_VALUE value, boolean showSummary, boolean showRawData) {		
		Map<String, Object> healthSummary = null;
		// A single monitor instance receives all ten cycles in order, as a poller would feed it.
		HealthStatusMonitor hsMonitor = new HealthStatusMonitor();
		
		for (int i=0; i < 10; i++) {
			System.out.println("=============================================================================================================");
			// Each cycle reads its own recorded file, for example /tmp/health-status-3 for cycle
			// 3.
			Map<String, Object> gridsStatus = (Map<String, Object>)deserializeHealthStatus(healthStatusFile + "-" + i);
			// The recorded TIMESTAMP must be present as a Long; if it is missing, the unboxing
			// below throws NullPointerException.
			Long timestamp = (Long)gridsStatus.get(STATUS.TIMESTAMP.name());
			String dateTime = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(timestamp.longValue()));
			System.out.println(dateTime + ": SIMULATED health status polling cycle #"+i);
			healthSummary = hsMonitor.getHealthSummary(gridsStatus);			
			if (gridsStatus != null) {
				if (showSummary) System.out.println("Health Summary: "+"\n\n" + debugDisplayDataMaps(healthSummary));				
				if (showRawData) {
					System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					System.out.println("Health Status (poller retrieved RAW DATA): " + "\n"+ debugDisplayDataMaps(gridsStatus));
				}
			}
		}
	}
	
	/**
	 * Allows you to tests the health status monitor services by 
	 * re-hydrating previously recorded health status data extracted
	 * from actual appliances and infusing them with modifications
	 * tailored to simulate health modifications over time for the
	 * specified status indicator. 
	 * 
	 * @param statusIndicator - non-null health status indicator to be tested.
	 * @param value - non-null value that reflect how severe the health problem is.
	 * @param showSummary - controls health summary output.
	 * @param showRawData - controls raw data output.
	 */
	@SuppressWarnings("unchecked")
	public void testSimulatedHealthChanges(STATUS statusIndicator, STATE_VALUE value, boolean showSummary, boolean showRawData) {		
		Map<String, Object> healthSummary = null;
		try {
			HealthStatusMonitor hsMonitor = new HealthStatusMonitor();

			System.out.println("=============================================================================================================");
			// Cycle 0 starts from the unmodified recording and restamps it with the current
			// wall-clock time, so all simulated timestamps are relative to now.
			Map<String, Object> gridsStatus = (Map<String, Object>)deserializeHealthStatus(healthStatusFile+".ser");
			Long gridsStatusTime = Calendar.getInstance().getTime().getTime();
			String dateTime = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(gridsStatusTime.longValue()));
			System.out.println(dateTime + ": SIMULATED health status polling cycle #0");
			gridsStatus.put(STATUS.TIMESTAMP.name(), gridsStatusTime );
			healthSummary = hsMonitor.getHealthSummary(gridsStatus);
			// Saving the baseline creates the working copy that cycle 1 reads;
			// serializeHealthStatus also puts the timestamp into the map again.
			serializeHealthStatus(gridsStatusTime, gridsStatus, modStatusFile);
			
			Map<String, Object> prevStatus = null;
			// Cycles 1 to 6 each summarize the data the previous cycle saved, then mutate it and
			// save it 30 seconds later, so cycle i sees i-1 rounds of mutations. For a replication
			// ABNORMAL run on a selected container with inbound queue q, the summaries of cycles 1
			// to 6 see q, q+2, q+5, q+6, q+7 and q+8.
			for (int i=1; i < 7; i++) {
				System.out.println("========== +60sec===================================================================================================");
				dateTime = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(gridsStatusTime.longValue()));
				System.out.println(dateTime + ": SIMULATED health status polling cycle #"+i);
				// Reading the file back instead of reusing the map in memory makes each cycle
				// start from what was last persisted.
				prevStatus = (Map<String, Object>)deserializeHealthStatus(modStatusFile);
				healthSummary = hsMonitor.getHealthSummary(prevStatus);
				// The data is written back with the unchanged timestamp before mutation and then
				// reread at once, so the mutations below work on a fresh copy.
				serializeHealthStatus(gridsStatusTime, prevStatus, modStatusFile);
				gridsStatus = (Map<String, Object>) deserializeHealthStatus(modStatusFile);
					
				bias = (i < 3) ? i : 0; // Increase queues by N in each poll cycle
				// Only the branch for statusIndicator applies changes, and the severity decides
				// how far the values move.
				modStatus(gridsStatus, statusIndicator, value);
				// The timestamp moves forward 30 seconds per cycle, so after the loop it is 180
				// seconds past the start.
				gridsStatusTime += 30*1000L;
				serializeHealthStatus(gridsStatusTime, gridsStatus, modStatusFile);
			}
			System.out.println("=============================================================================================================");
			dateTime = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(gridsStatusTime.longValue()));			
			System.out.println(dateTime + ": SIMULATED health status polling cycle #7");
			// Cycle 7 returns to the unmodified recording to simulate recovery, stamped 60 seconds
			// after the last cycle, which is 240 seconds after cycle 0.
			gridsStatus = (Map<String, Object>)deserializeHealthStatus(healthStatusFile+".ser");
			gridsStatusTime = gridsStatusTime + 60*1000L;
			gridsStatus.put(STATUS.TIMESTAMP.name(), gridsStatusTime );
			healthSummary = hsMonitor.getHealthSummary(gridsStatus);
			System.out.println("=============================================================================================================");
			if (gridsStatus != null) {
				if (showSummary) System.out.println("Health Summary: "+"\n\n" + debugDisplayDataMaps(healthSummary));				
				if (showRawData) {
					System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					System.out.println("Health Status (poller retrieved RAW DATA): " + "\n"+ debugDisplayDataMaps(gridsStatus));
				}
			}
					
		} catch (Exception e) {
			// Any exception, including failed casts or unboxing above, ends the scenario with this
			// message and a stack trace.
			System.out.println("Failed to compute health summary map due to: " + e);
			e.printStackTrace();
		}
	}
	
	/*================================================================================================================
	 * Health status raw data modification/infusion methods 
	 *===============================================================================================================*/
	private void modStatus(Map<String, Object> map, STATUS statusIndicator, STATE_VALUE value) {
		// A null map leaves nothing to mutate.
		if (map == null) return;

		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			// Every top-level key must name a STATUS constant, or valueOf throws
			// IllegalArgumentException and the iteration stops.
			STATUS field = STATUS.valueOf(STATUS.class, e.getKey());
			// Only the case matching statusIndicator mutates anything; summary sections and the
			// timestamp are never changed. Placement and replication are also skipped when their
			// map is null or empty, while the other indicators pass their map on as it is.
			switch(field) {
			case PLACEMENT: if (object != null && !((Map<String, Object>)object).keySet().isEmpty() && statusIndicator == STATUS.PLACEMENT) {
				modPlacement((Map<String, Object>)object, value);} break;
			case REPLICATION: if (object != null && !((Map<String, Object>)object).keySet().isEmpty() && statusIndicator == STATUS.REPLICATION) {
				modReplication((Map<String, Object>)object, value);} break;
			case SYSTEM: if (statusIndicator == STATUS.SYSTEM) {
				modSystem((Map<String,Object>)object, value);} break;
			case NETWORK: if (statusIndicator == STATUS.NETWORK) {
				modNetwork((Map<String,Object>)object, value);} break;
			case SENSORS: if (statusIndicator == STATUS.SENSORS) {
				modSensors((Map<String, Object>)object, value);} break;
			case FLASH: if (statusIndicator == STATUS.FLASH) {
				modFlash((Map<String, Object>)object, value);} break;
			case RAID: if (statusIndicator == STATUS.RAID) {
				modRAID((Map<String, Object>)object, value);} break;
			case APPLIANCE_SUMMARY: break;
			case HARDWARE_SUMMARY: break;
			case GRIDS_SUMMARY: break;
			case TIMESTAMP: break;
			default: {break;}
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private void modRAID(Map<String, Object> map, STATE_VALUE value) {
		// Keys must be RAID constant names; RAID_DISK, RAID_VOLUME and RAID_BBU each hold a list
		// of maps, and any other RAID key falls through the switch unchanged.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			RAID field = RAID.valueOf(RAID.class, e.getKey());
			switch(field) {
			case RAID_DISK:
				for (Map<String, Object> disk : (List<Map<String, Object>>)object) {
					String state = (String)disk.get(RAID_DISK.STATE.name());
					// Under ABNORMAL every disk is marked OFFLINE; any other severity puts the
					// existing state back.
					disk.put(RAID_DISK.STATE.name(), (value == STATE_VALUE.ABNORMAL) ? "OFFLINE" : state);
				}
				break;
			case RAID_VOLUME:
				for (Map<String, Object> volume : (List<Map<String, Object>>)object) {
					String name = (String)volume.get(RAID_VOLUME.NAME.name());
					// A volume without a name ends the loop, so the volumes after it in the list
					// are left as they are.
					if (name == null) break;
					Boolean isOnline = (Boolean)volume.get(RAID_VOLUME.IS_ONLINE.name());
					volume.put(RAID_VOLUME.IS_ONLINE.name(), (value == STATE_VALUE.ABNORMAL) ? Boolean.valueOf("false") : isOnline);
					// These unboxings require TOTAL_SIZE and REBUILD_PERCENTAGE as Integer values;
					// a missing one throws NullPointerException.
					int totalSize = (Integer)volume.get(RAID_VOLUME.TOTAL_SIZE.name());
					int rebuildPct = (Integer)volume.get(RAID_VOLUME.REBUILD_PERCENTAGE.name());
					List<Map<String, Object>> partitions = (List<Map<String, Object>>)volume.get(RAID_VOLUME.PARTITIONS.name());
					for (Map<String, Object> partition : partitions) {
						String label = (String)partition.get(PARTITIONS.LABEL.name());
						// Each partition must hold all of these entries with Boolean or Integer
						// values, because unboxing a missing one throws NullPointerException.
						boolean isReadOnly = (Boolean)partition.get(PARTITIONS.IS_READ_ONLY.name());
						boolean isManaged = (Boolean)partition.get(PARTITIONS.IS_MANAGED.name());
						boolean isParttionOnline = (Boolean)partition.get(PARTITIONS.IS_ONLINE.name());
						int ptTotalSize = (Integer)partition.get(PARTITIONS.TOTAL_SIZE.name());
						int ptFreeSize = (Integer)partition.get(PARTITIONS.FREE_SIZE.name());
						partition.put(PARTITIONS.IS_ONLINE.name(), 
								(value == STATE_VALUE.ABNORMAL) ? Boolean.valueOf("false") : isParttionOnline);
						// Free space becomes a share of the partition size, truncated to int. With
						// a total of 1000, ABNORMAL gives 90 and WARNING gives 190; other
						// severities keep the recorded free size.
						partition.put(PARTITIONS.FREE_SIZE.name(), 
								(int) ((value == STATE_VALUE.ABNORMAL) ? ptTotalSize * 0.09 : ((value == STATE_VALUE.WARNING) ? ptTotalSize * 0.19 : ptFreeSize) ));								
					}
				}
				break;
			case RAID_BBU :
				for (Map<String, Object> bbu : (List<Map<String, Object>>)object) {
					// The battery unit map must carry all of these Integer entries plus a FWSTATUS
					// map; a missing value or map throws NullPointerException.
					int controllerID = (Integer)bbu.get(RAID_BBU.CONTROLLER_ID.name());
					int remainingSpace = (Integer)bbu.get(RAID_BBU.REMAINING_RESERVE_SPACE.name());
					int capacitance = (Integer)bbu.get(RAID_BBU.CAPACITANCE.name());
					int temperature = (Integer)bbu.get(RAID_BBU.TEMPERATURE.name());
					int voltage = (Integer)bbu.get(RAID_BBU.VOLTAGE.name());
					int current = (Integer)bbu.get(RAID_BBU.CURRENT.name());
					int packEnergy = (Integer)bbu.get(RAID_BBU.PACK_ENERGY.name());
					String batteryType = (String)bbu.get(RAID_BBU.BATTERY_TYPE.name());
					
					Map<String, Object> design = (Map<String, Object>)bbu.get(RAID_BBU.DESIGN.name());
					Map<String, Object> fwstatus = (Map<String, Object>)bbu.get(RAID_BBU.FWSTATUS.name());
					
					// Each listed firmware flag is forced to true under WARNING; under ABNORMAL or
					// any other severity the flags keep their recorded values.
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_PREMIUM_FEATURE_RQRD, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_MICROCODE_UPDATE_RQRD, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_PACK_MISSING, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_REPLACE_PACK, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_PREDICTIVE_FAILURE, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_I2C_ERROR_DETECTED, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_CHARGE_ACTIVE, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_DISCHARGE_ACTIVE, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_VOLTAGE_LOW, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_TEMPERATURE_HIGH, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_TEMPERATURE_LEARN, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_REMAINING_CAPACITY_LOW, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_NO_SPACE_CACHE_OFFLOAD, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_PERIODIC_LEARN_REQUIRED, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_LEARN_CYCLE_REQUESTED, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_LEARN_CYCLE_ACTIVE, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_LEARN_CYCLE_TIMEOUT, value);
					modRAID_BBU_FWIndicator(fwstatus, FWSTATUS.IS_LEARN_CYCLE_FAILED, value);

					// The CAPACITY map and all of these Integer entries must be present, or the
					// unboxing throws NullPointerException.
					Map<String, Object> capacity = (Map<String, Object>)bbu.get(RAID_BBU.CAPACITY.name());
					int fullChargeCapacity = (Integer)capacity.get(CAPACITY.FULL_CHARGE_CAPACITY.name());
					int remainingCapacity = (Integer)capacity.get(CAPACITY.REMAINING_CAPACITY.name());
					int remainingCapacityAlarm = (Integer)capacity.get(CAPACITY.REMAINING_CAPACITY_ALARM.name());
					int absStateOfCharge = (Integer)capacity.get(CAPACITY.ABSOLUTE_STATE_OF_CHARGE.name());
					int relStateOfCharge = (Integer)capacity.get(CAPACITY.RELATIVE_STATE_OF_CHARGE.name());
					int remainigTimeAlarm = (Integer)capacity.get(CAPACITY.REMAINING_TIME_ALARM.name());
					int runTimeToEmpty = (Integer)capacity.get(CAPACITY.RUN_TIME_TO_EMPTY.name());
					int avgTimeToFull = (Integer)capacity.get(CAPACITY.AVERAGE_TIME_TO_FULL.name());
					int avgTimeToEmpty = (Integer)capacity.get(CAPACITY.AVERAGE_TIME_TO_EMPTY.name());
					int cycleCount = (Integer)capacity.get(CAPACITY.CYCLE_COUNT.name());
					int maxError = (Integer)capacity.get(CAPACITY.MAX_ERROR.name());
				}
				break;
			}
		}				
	}
	
	@SuppressWarnings("unchecked")
	private void modRAID_BBU_FWIndicator(Map<String, Object> fwstatus, FWSTATUS fw, STATE_VALUE value) {
		// Under WARNING the flag is set to true; otherwise its current value is put back, which
		// for an absent flag stores null under its name.
		Boolean isPremiumFeatureReqrd = (Boolean)fwstatus.get(fw.name());
		fwstatus.put(fw.name(), (value == STATE_VALUE.WARNING) ? Boolean.valueOf("true") : isPremiumFeatureReqrd);
	}	
	
	private void modFlash(Map<String, Object> map, STATE_VALUE value) {
		// Zero stands for a size that is absent from the map, and it makes the ABNORMAL and
		// WARNING results zero as well.
		int totalSize = 0;
		int freeSize = 0;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			FLASH field = FLASH.valueOf(FLASH.class, e.getKey());
			switch(field) {
			case TOTAL_SIZE: totalSize = (Integer)object; break;
			case FREE_SIZE: freeSize = (Integer)object; break;
			}
		}
		// Free size is rewritten after the scan. With a total of 2000, ABNORMAL stores 180 and
		// WARNING stores 220, truncated to int; other severities keep the recorded value.
		map.put(FLASH.FREE_SIZE.name(), 
				(int) ((value == STATE_VALUE.ABNORMAL) ? totalSize * 0.09 : ((value == STATE_VALUE.WARNING) ? totalSize * 0.11 : freeSize) ));
	}
	
	
	@SuppressWarnings("unchecked")
	private void modSensors(Map<String, Object> sensorsSummary, STATE_VALUE value) {
		List<Map<String, Object>> sensorsList = null;
		for (Map.Entry<String, Object> e : sensorsSummary.entrySet()) {
			Object object = e.getValue();
			// Each sensors entry, whatever its group key, must be a list of sensor maps; valueOf
			// only checks the key against SENSORS.
			SENSORS field = SENSORS.valueOf(SENSORS.class, e.getKey());
			sensorsList = (List<Map<String, Object>>)object;
			
			Double lowerCritical, lowerNonCritical, lowerNonRecoverable, upperCritical, upperNonCritical, upperNonRecoverable;			
			for (Map<String, Object> sensor : sensorsList) {
				String name = null;
				Double reading = null;
				// The thresholds are reset for each sensor, so a value from the previous sensor
				// never carries over.
				lowerCritical = lowerNonCritical = lowerNonRecoverable = 
						upperCritical = upperNonCritical = upperNonRecoverable = null;;
				for (Map.Entry<String, Object> item : (Set<Map.Entry<String, Object>>)sensor.entrySet()) {
					Object parameter = item.getValue();
					SENSORS_PARAMETERS param = SENSORS_PARAMETERS.valueOf(SENSORS_PARAMETERS.class, item.getKey());
					switch(param) {
					case NAME: name = (String)parameter; break;
					case READING: 
						// Readings of "true" or "false" are not numeric, so they leave reading
						// null and the sensor unchanged; any other non-numeric text throws
						// NumberFormatException.
						if (!"false".equals((String)parameter) && !"true".equals((String)parameter))
							reading = Double.valueOf((String)parameter);
						break;
					case LOWER_NON_RECOVERABLE_THRESHOLD: lowerNonRecoverable = (Double)parameter; break;
					case LOWER_CRITICAL_THRESHOLD: lowerCritical = (Double)parameter; break;
					case LOWER_NON_CRITICAL_THRESHOLD: lowerNonCritical = (Double)parameter; break;
					// Zero upper thresholds are dropped as unset, while zero lower thresholds are
					// used as they are.
					case UPPER_NON_CRITICAL_TRESHOLD: upperNonCritical = validateUpperLimit((Double)parameter); break;
					case UPPER_CRITICAL_TRESHOLD: upperCritical = validateUpperLimit((Double)parameter); break;
					case UPPER_NON_RECOVERABLE_TRESHOLD: upperNonRecoverable = validateUpperLimit((Double)parameter); break;
					default:;
					}
				}
				// Sensors without a numeric reading, or with a reading of zero, are left
				// unchanged.
				if (reading != null && !reading.equals("false") && Double.valueOf(reading) != 0) {
					if (value == STATE_VALUE.ABNORMAL) {
						// Under ABNORMAL the reading is first pushed one below the lower critical
						// (or non-recoverable) threshold. It is then replaced by one above the
						// upper critical (or non-recoverable) threshold when one exists, so the
						// upper side wins. Lower critical 10 with upper critical 90 gives 91.0;
						// lower critical 10 alone gives 9.0.
						reading = (lowerCritical != null) ? lowerCritical - 1 : 
							(lowerNonRecoverable != null) ? lowerNonRecoverable - 1 : reading;
						reading = (upperCritical != null) ? upperCritical + 1 : 
							(upperNonRecoverable != null) ? upperNonRecoverable + 1 : reading;
					}
					else if (value == STATE_VALUE.WARNING) {
						// Under WARNING the lower non-critical threshold is preferred: lower 20
						// with upper 80 gives 19.0, and upper 80 alone gives 81.0. Without either
						// threshold the reading stays.
						reading = (lowerNonCritical != null) ? lowerNonCritical - 1 : 
							(upperNonCritical != null) ? upperNonCritical + 1 : reading;
					}
					// The reading is stored back as text, for example "91.0", matching the string
					// form it was read from.
					sensor.put(SENSORS_PARAMETERS.READING.name(), String.valueOf(reading));		
				}
			}
		}
	}
	// A zero upper threshold is treated as not set
	private Double validateUpperLimit(Double val) {
		return (val != null && val.doubleValue() == 0) ? null : val;
	}
	
	@SuppressWarnings("unchecked")
	private void modNetwork(Map<String, Object> map, STATE_VALUE value) {
		// Keys must be NETWORK constant names; NETWORK constants without a case here are left
		// unchanged.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			NETWORK field = NETWORK.valueOf(NETWORK.class, e.getKey());
			switch(field) {
			// Both ABNORMAL and WARNING mark the network as not ready; any other severity marks it
			// ready.
			case NETWORK_READY: e.setValue(Boolean.valueOf(
					(value == STATE_VALUE.ABNORMAL) ? "false" : 
						(value == STATE_VALUE.WARNING) ? "false" : "true")); break;
			case DNS_SERVERS:
				// These flags record that a PING_OK or RESOLVE_OK key was seen, not its value, and
				// they are never reset between servers.
				boolean pingOk = false; 
				boolean resolveOk = false;
				boolean anyOk = false;
				// Under WARNING, servers fail until one server holding both keys has been
				// processed, and every server after it passes. With three such servers, the first
				// gets false and false and the other two get true and true. ABNORMAL fails all
				// servers, and any other severity passes all of them.
				for (Map<String, Object> item : (List<Map<String, Object>>)object) { 
					for (Map.Entry<String, Object> parameter : (Set<Map.Entry<String, Object>>)item.entrySet()) {
						DNS_SERVERS fld = DNS_SERVERS.valueOf(DNS_SERVERS.class, parameter.getKey());
						switch(fld) {
						case PING_OK: 
							parameter.setValue(Boolean.valueOf(
								(value == STATE_VALUE.ABNORMAL) ? "false" : 
									(value == STATE_VALUE.WARNING && !anyOk) ? "false" : "true")); 
							pingOk = true; 
							break;
						case RESOLVE_OK: 
							parameter.setValue(Boolean.valueOf(
								(value == STATE_VALUE.ABNORMAL) ? "false" : 
									(value == STATE_VALUE.WARNING && !anyOk) ? "false" : "true")); 
							resolveOk = true; 
							break;
						}
					}
					anyOk = (pingOk && resolveOk);
				}
				break;
			// Ethernet and aggregate interface lists go through the same mutation.
			case ETHERNET: modInterfaceParams(false, (List<Map<String, Object>>)object, value); break;
			case AGGREGATE: modInterfaceParams(true, (List<Map<String, Object>>)object, value); break;
			case DNS_DOMAINS: break;
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void modInterfaceParams(boolean isAggregateInterface, List<Map<String, Object>> list, STATE_VALUE value) {
		// Each interface map must use ETHERNET_INTERFACE_STATUS names as keys; only the
		// COMM_STATUS entries, which are lists of parameter maps, are changed.
		for (Map<String, Object> map : list) {
			for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>)map.entrySet()) {
				ETHERNET_INTERFACE_STATUS item = 
						ETHERNET_INTERFACE_STATUS.valueOf(ETHERNET_INTERFACE_STATUS.class, e.getKey());
				switch(item) {
				case COMM_STATUS:
					for (Map<String, Object> commParams : (List<Map<String, Object>>)e.getValue()) {
						// A parameter is only rewritten when its key already exists, so each entry
						// keeps its shape; ABNORMAL and WARNING both report the interface as down.
						if (commParams.containsKey(NETWORK_INTERFACE_PARAMS.OpState.name())) {
							String opState = (value == STATE_VALUE.ABNORMAL) ? "[Down]" : 
									(value == STATE_VALUE.WARNING) ? "[Down]" : "[Up]";
							commParams.put(NETWORK_INTERFACE_PARAMS.OpState.name(), opState);
						}
						// The carrier flag is only rewritten in maps that also carry an index.
						if (commParams.containsKey(NETWORK_INTERFACE_PARAMS.index.name()) && 
								commParams.containsKey(NETWORK_INTERFACE_PARAMS.carrier.name())) {
							String carrier = (value == STATE_VALUE.ABNORMAL) ? "false" : 
								(value == STATE_VALUE.WARNING) ? "false" : "true";
							commParams.put(NETWORK_INTERFACE_PARAMS.carrier.name(), carrier);
						}
						if (commParams.containsKey(NETWORK_INTERFACE_PARAMS.addr.name())) {
							//TODO - mod Ping IP address to simulate its unavailability
						}
						// A map holding a port gets its value under the separate Link key, so Link
						// is added when it is absent.
						if (commParams.containsKey(NETWORK_INTERFACE_PARAMS.port.name())) {
							String link = (value == STATE_VALUE.ABNORMAL) ? "off" : 
								(value == STATE_VALUE.WARNING) ? "off" : "on";
							commParams.put(NETWORK_INTERFACE_PARAMS.Link.name(), link);
						}
					}
					break;
				case NAME: break;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void modSystem(Map<String, Object> map, STATE_VALUE value) {
		// Zero stands for memory sizes that are absent from the map.
		int totalMemory = 0;
		int freeMemory = 0;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			 // Keys must be SYSTEM constant names; UPTIME must be a Long and the memory entries
			 // must be Integers.
			 SYSTEM field = SYSTEM.valueOf(SYSTEM.class, e.getKey());
			switch(field) {
			case UPTIME: long uptime = (Long)object; break;
			case TOTAL_MEMORY: totalMemory = (Integer)object; break;
			case FREE_MEMORY: freeMemory = (Integer)object; break;
			
			// Under every severity, the battery expiration is set to the current epoch time minus
			// 86400 milliseconds, so it lies in the past.
			case BATTERY_EXPIRATION_TIME: e.setValue(Calendar.getInstance().getTimeInMillis() - 86400L); break;
			// ABNORMAL stores null as the intrusion value, WARNING reports an intrusion, and any
			// other severity reports none.
			case INTRUSION: e.setValue((value == STATE_VALUE.ABNORMAL) ? null : (value == STATE_VALUE
					.WARNING) ? Boolean.valueOf("true") : Boolean.valueOf("false")); break;
			case CPU_USAGE:
				// Only the usage for time period 600 is changed: to 91 under ABNORMAL, 81 under
				// WARNING and 1 otherwise. The loop stops once that entry is found.
				for (Map.Entry<Integer, Integer> cpuUsageTrps : 
					 ((Map<Integer, Integer>)object).entrySet()) {
					Integer timePeriod, usage;
					if ((timePeriod=Integer.valueOf(cpuUsageTrps.getKey())) == 600) {
						usage = Integer.valueOf(cpuUsageTrps.getValue()).intValue();
						cpuUsageTrps.setValue((value == STATE_VALUE.ABNORMAL) ? 
								91 : (value == STATE_VALUE.WARNING) ? 81 : 1);
						break;
					}
				} break;
			}
		}
		// Free memory is rewritten after the scan. A total of 16000 gives 1440 under ABNORMAL and
		// 1760 under WARNING; other severities keep the recorded value.
		map.put(SYSTEM.FREE_MEMORY.name(), (int) ((value == STATE_VALUE.ABNORMAL) ? totalMemory * 0.09
				: ((value == STATE_VALUE.WARNING) ? totalMemory * 0.11 : freeMemory) ));
	}
	
	@SuppressWarnings("unchecked")
	private void modPlacement(Map<String, Object> map, STATE_VALUE value) {
		int appliersNum;
		
		// Keys must be PLACEMENT constant names; only the GRIDS list is mutated.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object object = e.getValue();
			PLACEMENT field = PLACEMENT.valueOf(PLACEMENT.class, e.getKey());
			switch(field) {
			case GRIDS: 
				// Each grid's PLACEMENT_STATE map is searched for SHARD_STATS, and each of its
				// four groups of shard counts is shifted by modPlacementValues; other grid fields
				// are left alone.
				for (Map<String, Object> grid : (List<Map<String, Object>>)object) {
					String gridName = null;
					for (Map.Entry<String, Object> grids : (Set<Map.Entry<String, Object>>)grid.entrySet()) {
						Object gridObj = grids.getValue();
						GRIDS gridField = GRIDS.valueOf(GRIDS.class, grids.getKey());
						switch(gridField) {
						case PLACEMENT_STATE:
							int all, nrprimary, naprimary, nrreplicas, naplocals, ittnrprimary, ittnsynchreplica, ittnasynchreplica;
							all = nrprimary = naprimary = nrreplicas = naplocals = ittnrprimary = ittnsynchreplica = ittnasynchreplica = 0;
							for (Map.Entry<String, Object> gridEntity : ((Map<String, Object>)gridObj).entrySet()) {
								Object gridState = gridEntity.getValue();
								PLACEMENT_STATE state = PLACEMENT_STATE.valueOf(PLACEMENT_STATE.class, gridEntity.getKey());
								switch(state) {
								case SHARD_STATS:
									for (Map.Entry<String, Object> shardState : ((Map<String, Object>)gridState).entrySet()) {
										Object shardStateObj = shardState.getValue();
										SHARDS_STATS shardsState = SHARDS_STATS.valueOf(SHARDS_STATS.class, shardState.getKey());
										switch(shardsState) {
										case ALL: modPlacementValues((Map<String, Object>)shardStateObj, value); break;
										case PRIMARY_STATS: modPlacementValues((Map<String, Object>)shardStateObj, value);; break;
										case ASYNCH_REPLICA_STATS: modPlacementValues((Map<String, Object>)shardStateObj, value);; break;
										case SYNCH_REPLICA_STATS: modPlacementValues((Map<String, Object>)shardStateObj, value);; break;
										}
									}
								}
							}
							break;
						}
					}
				}
				break;
			case APPLIANCES_NUMBER: appliersNum = ((Integer)object).intValue(); break;
			};
		}
	}
	// Moves a share of the placed shards to the to-be-placed count, depending on the severity
	private void modPlacementValues(Map<String, Object> gridEntity, STATE_VALUE value) {
		// Both counts must be present as Integers, or the unboxing throws NullPointerException.
		int items = ((Integer)gridEntity.get(SHARD_NUMBERS.TOTAL_NUMBER.name())).intValue();
		int notplaced = ((Integer)gridEntity.get(SHARD_NUMBERS.TO_BE_PLACED.name())).intValue();
		// The shift is truncated to int. With 200 shards and 3 waiting, ABNORMAL moves 22, leaving
		// 178 and 25, and WARNING moves 10, leaving 190 and 13. Below 10 shards ABNORMAL moves
		// none, since 9 times 0.11 truncates to 0.
		int tobeplaced = (int)((value == STATE_VALUE.ABNORMAL) ? (items*0.11) : 
			(value == STATE_VALUE.WARNING) ? (items*0.05) : 0);		
		gridEntity.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), items - tobeplaced);
		gridEntity.put(SHARD_NUMBERS.TO_BE_PLACED.name(), notplaced + tobeplaced);
	}
	
	@SuppressWarnings("unchecked")
	private void modReplication(Map<String, Object> map, STATE_VALUE value) {
		String repContainer;
		long ibound, obound;
		Map<String, Object> replication;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			String key =(String)e.getKey();
			// The TIMESTAMP entry is skipped; every other key names a container, and its value is
			// that container's replication map.
			repContainer = key.equals(STATUS.TIMESTAMP.name()) ? null : key;
			if (repContainer == null) continue;
			replication = (Map<String, Object>)e.getValue();
			
			String containerName = (String)replication.get(REPLICATION.CONTAINER.name());
			// Entries whose CONTAINER value differs from the key are skipped; a missing CONTAINER
			// throws NullPointerException.
			if (!containerName.equals(repContainer)) continue;
			
			// Queue lengths must be stored as Long values.
			ibound = (Long)replication.get(REPLICATION.INBOUND_QUEUE.name());
			// The inbound queue only changes for containers whose name contains "08" after its
			// first character. ABNORMAL adds 1 plus bias, WARNING keeps the value, and any other
			// severity empties the queue. With a queue of 4 and a bias of 2, ABNORMAL gives 7.
			if (repContainer.indexOf("08") > 0) {
				ibound = (value == STATE_VALUE.ABNORMAL) ? ibound + 1l + bias : 
					(value == STATE_VALUE.WARNING) ? ibound : 0;
				replication.put(REPLICATION.INBOUND_QUEUE.name(), ibound);
			}
			obound = (Long)replication.get(REPLICATION.OUTBOUND_QUEUE.name());
			// The outbound queue follows the same rules, for names containing "07" after the first
			// character.
			if (repContainer.indexOf("07") > 0) {
				obound = (value == STATE_VALUE.ABNORMAL) ? obound + 1l + bias : 
					(value == STATE_VALUE.WARNING) ? obound : 0;
				replication.put(REPLICATION.OUTBOUND_QUEUE.name(), obound);
			}
		}
	}
	
	/*================================================================================================================
	 * Utility methods 
	 *===============================================================================================================*/
	private Object deserializeHealthStatus(String fileName) {
		ObjectInputStream oIn;
		// If reading fails, the error is printed and this plain Object, which is not a Map, is
		// returned.
		Object map = new Object();
		try {
			oIn = new ObjectInputStream(new FileInputStream(fileName));
			map = oIn.readObject();
			oIn.close();
		} catch (Exception e) {
			System.out.println("Failed to deserialze health status map due to: " + e);
			e.printStackTrace();
		}
		return map;	
	}
	
	private void serializeHealthStatus(Long timestamp, Map<String, Object> status, String filename) {
		// The timestamp is put into the caller's map before writing, so the map in memory carries
		// it afterwards too.
		status.put(STATUS.TIMESTAMP.name(), timestamp );
		ObjectOutputStream oOut;
		try {
			// The file is created or overwritten, so it only ever holds the latest state.
			oOut = new ObjectOutputStream(new FileOutputStream(filename));
			oOut.writeObject(status);
			oOut.close();
		} catch (Exception e) {
			System.out.println("Failed to serialze health status map due to: " + e);
			e.printStackTrace();
		}
	}
	
	private String debugDisplayDataMaps(Map<String, Object> map) {
		// The layout depends on the toString form of maps, "{KEY=value, ...}", and on the order of
		// the replacements. ", TEMPERATURE=[" is rewritten first, so the later generic ",
		// TEMPERATURE" only breaks the remaining TEMPERATURE keys. A null map throws
		// NullPointerException.
		String str = map.toString()
				.replace(", TIMESTAMP=", ",\n TIMESTAMP=")
				.replace("APPLIANCE_SUMMARY={", "\n APPLIANCE_SUMMARY={")
				.replace("HARDWARE_SUMMARY={", "\n HARDWARE_SUMMARY={")
				.replace(", SYSTEM={", ",\n SYSTEM={")
				.replace(", NETWORK", ",\n NETWORK")
				.replace(", DNS_DOMAINS=[", ",\n\t DNS_DOMAINS=[")
				.replace(", DNS_SERVERS=[", ",\n\t DNS_SERVERS=[")
				.replace(", AGGREGATE=[", ",\n\t AGGREGATE=[")
				.replace(", SENSORS={", ",\n\t SENSORS={")
				.replace("FAN=[", "\n\t FAN=[")
				.replace(", TEMPERATURE=[", ",\n\t TEMPERATURE=[")
				.replace(", POWER", ",\n\t POWER")
				.replace(", VOLTAGE", ",\n\t VOLTAGE")
				.replace(", TEMPERATURE", ",\n\t TEMPERATURE")
				.replace(", CAPACITY={", ",\n\t CAPACITY={")
				.replace(", DESIGN={", ",\n\t DESIGN={")
				.replace(", FLASH={", ",\n FLASH={")
				.replace(", RAID={", ",\n RAID={")
				.replace(", RAID_DISK=[", ",\n\t RAID_DISK=[")
				.replace(", RAID_VOLUME=[", ",\n\t RAID_VOLUME=[")
				.replace("GRIDS_SUMMARY={", "\n GRIDS_SUMMARY={")
				.replace(", PLACEMENT=", ",\n PLACEMENT=")
				.replace(", GRIDS=[", ",\n\t GRIDS=[")
				.replace(", PLACEMENT_STATE=", ",\n\t PLACEMENT_STATE=")
				.replace(", SHARD_STATS=", ",\n\t\t\t SHARD_STATS=")
				.replace(", PRIMARY_STATS=", ",\n\t\t\t PRIMARY_STATS=")
				.replace(", SYNCH_REPLICA_STATS=", ",\n\t\t\t SYNCH_REPLICA_STATS=")
				.replace(", ASYNCH_REPLICA_STATS=", ",\n\t\t\t ASYNCH_REPLICA_STATS=")
				
				.replace(", REPLICATION=", ",\n REPLICATION=")
				.replace(", LOCAL_REPLICATION=", ",\n LOCAL_REPLICATION=")
				.replace(", CONTAINER=[", ",\n\t CONTAINER=[")
				.replace("}, xsServer", "},\n\t xsServer")
				.replace("[{", "[\n\t\t {")
				.replace(", {", ",\n\t\t {")
				;
		// Member keys are only known after testCollectiveHealthEvaluator has set memberIPs; each
		// "ip={" then starts after a blank line.
		if (memberIPs != null)
			for (String ip : memberIPs)
				str = str.replace(ip+"={", "\n\n "+ip+"={");
				
		return str;
	}
}
