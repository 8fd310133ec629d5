/*
 * Gathers one snapshot of appliance hardware health into a nested map whose keys are the names of
 * the StatusIndicatorsConstants enums, so consumers read plain strings, numbers, booleans, lists
 * and maps instead of library objects. getHardwareHealth clears the single shared result map,
 * stamps it with the time, and returns early if the platform check fails; otherwise it runs the
 * system, sensor, network, RAID and flash collectors in that order. Each collector builds its own
 * sub-map and stores it under its STATUS key only after every read in it succeeded, so a failure
 * leaves that key out while the other sections still appear. The private converters turn a single
 * library object into a flat map and are called only by the collectors. Because every call clears
 * and refills the same map instance, calls must not overlap, and a caller that keeps the returned
 * reference sees it reset on the next cycle.
 */
package com.ibm.ws.xsa.common.start.health;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.BedrockUtils;
import com.ibm.bedrock.appliance.ApplianceUtils;
import com.ibm.bedrock.appliance.DNSUtils;
import com.ibm.bedrock.appliance.DiskSnapShot;
import com.ibm.bedrock.appliance.EthernetInterfaceStatus;
import com.ibm.bedrock.appliance.EthernetInterfaces;
import com.ibm.bedrock.appliance.FlashVolume;
import com.ibm.bedrock.appliance.HardwareStatusUtils;
import com.ibm.bedrock.appliance.HardwareStatusUtils.IntrusionStatus;
import com.ibm.bedrock.appliance.MegaRaidBBUStatus;
import com.ibm.bedrock.appliance.MegaRaidBBUStatus.BBUCapacity;
import com.ibm.bedrock.appliance.MegaRaidBBUStatus.BBUDesign;
import com.ibm.bedrock.appliance.MegaRaidBBUStatus.BBUFwStatus;
import com.ibm.bedrock.appliance.MegaRaidBBUStatus.MegaRaidBBUType;
import com.ibm.bedrock.appliance.RaidPartition;
import com.ibm.bedrock.appliance.RaidVolume;
import com.ibm.bedrock.appliance.Sensor;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.CAPACITY;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DESIGN;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DNS_SERVERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET_INTERFACE_STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FLASH;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.FWSTATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PARTITIONS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_BBU;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_DISK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.RAID_VOLUME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SENSORS_PARAMETERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SYSTEM;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class HardwareHealthPoller {
    /**
     * Used as the source class in every log record and as the prefix of each FFDC source id, so
     * the collectors' records can be traced back here.
     */
    private static final String CLASS_NAME = HardwareHealthPoller.class.getSimpleName();

    /**
     * All log output goes to this named logger rather than one named after the class, so logging
     * settings for "STATUS_POLLER" control what this class writes.
     */
    private final static Logger logger = Logger.getLogger("STATUS_POLLER");

    // hold per cycle read of the bedrock subsystems
    private Map<String, Object> hardwareHealthMap = new HashMap<String, Object>();

    /**
     * Returns the shared map, not a copy. TIMESTAMP is always present; SYSTEM, SENSORS, NETWORK
     * and RAID are present only if their collector caught no exception, and FLASH only if no
     * exception escaped it. A non-zero length of the result beyond the timestamp therefore tells a
     * consumer that the platform check passed.
     */
    public Map<String, Object> getHardwareHealth() {
        // clean data from the previous cycle
        hardwareHealthMap.clear();
        // Read once before the platform check, so the stored TIMESTAMP marks the start of the
        // cycle on both paths and matches the date in the FINE message.
        long timestamp = System.currentTimeMillis();
        // add time stamp to the map 
        hardwareHealthMap.put(STATUS.TIMESTAMP.name(), timestamp);
        // Off the platform none of the hardware calls are attempted; the caller gets a map holding
        // only TIMESTAMP, which is how it can tell that no hardware data was read.
        if (!BedrockUtils.isBedrock()) {
            // The level check skips building the Date and argument array when FINE is off, since
            // this branch runs on every cycle off the platform.
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getHardwareHealth", "Failed to access system's underlying API",
                        new Object[] { new Date(timestamp) });
            }
            return hardwareHealthMap;
        }
        // get system health
        getSystemHealth();
        // get sensors health
        getSensorHealth();
        // get network health
        getNetworkHealth();
        // get RAID subsystem health
        getRAIDHealth();
        // get flash health
        getFlashHealth();

        return hardwareHealthMap;
    }

    /**
     * Stores a map with three lists, RAID_BBU, RAID_DISK and RAID_VOLUME, one converted map per
     * library object. The lists are built into a local map and copied into hardwareHealthMap only
     * at the end, so an exception at any step, including one thrown inside a converter, discards
     * all three lists and leaves the RAID key absent.
     */
    private void getRAIDHealth() {
        try {
            Map<String, Object> raidSubSystemStatus = new HashMap<String, Object>();
            // get RAID_BBU
            MegaRaidBBUStatus[] raidBbuStatus = HardwareStatusUtils.getMegaRaidBBUStatus();
            // A null array becomes an empty list so all three keys are always present whenever
            // RAID is present; consumers can iterate without null checks.
            if (raidBbuStatus != null) {
                ArrayList<Map<String, Object>> raidBbuStatusList = new ArrayList<Map<String, Object>>(raidBbuStatus.length);
                // Elements are passed straight to the converter without a null check, so a null
                // element throws inside the converter and the whole RAID section is dropped.
                for (int i = 0; i < raidBbuStatus.length; i++) {
                    Map<String, Object> map = getMegaRaidBBUStatusParameterMap(raidBbuStatus[i]);
                    raidBbuStatusList.add(map);
                }
                raidSubSystemStatus.put(RAID.RAID_BBU.name(), raidBbuStatusList);
            } else {
                raidSubSystemStatus.put(RAID.RAID_BBU.name(), new ArrayList<Map<String, Object>>());
            }

            // get RAID_DISK
            DiskSnapShot[] raidSnapshot = HardwareStatusUtils.getRaidPhysicalDiskStatus();
            if (raidSnapshot != null) {
                ArrayList<Map<String, Object>> raidDiskList = new ArrayList<Map<String, Object>>(raidSnapshot.length);
                for (int i = 0; i < raidSnapshot.length; i++) {
                    Map<String, Object> map = getDiskStatusParameterMap(raidSnapshot[i]);
                    raidDiskList.add(map);
                }
                raidSubSystemStatus.put(RAID.RAID_DISK.name(), raidDiskList);
            } else {
                raidSubSystemStatus.put(RAID.RAID_DISK.name(), new ArrayList<Map<String, Object>>());
            }

            // get RAID_VOLUME
            RaidVolume[] raidVolume = HardwareStatusUtils.getRaidVolumes();
            if (raidVolume != null) {
                ArrayList<Map<String, Object>> raidVolumeList = new ArrayList<Map<String, Object>>(raidVolume.length);
                for (int i = 0; i < raidVolume.length; i++) {
                    Map<String, Object> map = getVolumeParameterMap(raidVolume[i]);
                    raidVolumeList.add(map);
                }
                raidSubSystemStatus.put(RAID.RAID_VOLUME.name(), raidVolumeList);
            } else {
                raidSubSystemStatus.put(RAID.RAID_VOLUME.name(), new ArrayList<Map<String, Object>>());
            }

            // copy raidSubSystemStatus into hardwareHealthMap
            hardwareHealthMap.put(STATUS.RAID.name(), raidSubSystemStatus);
        } catch (Exception e) {
            // The same method tag and probe id go to both the warning log and FFDC, so the two
            // records of one failure can be matched; the cycle continues with the next collector.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "$HarwdwareHealthPoller.getRAIDHealth", "120", e);
            FFDCFilter.processException(e, CLASS_NAME + "$HarwdwareHealthPoller.getRAIDHealth", "120", this, new Object[0]);
        }
    }

    /**
     * Reads the four sensor groups in turn and stores one list per group under SENSORS. The
     * SENSORS value passed with each array selects which thresholds getSensorParametersMap fills,
     * so it must match the group the array came from. As with RAID, one exception drops all four
     * lists.
     */
    private void getSensorHealth() {
        try {
            Map<String, Object> sensorsHealth = new HashMap<String, Object>();
            // get FAN's health
            Sensor[] fanData = HardwareStatusUtils.getFanStatus();
            if (fanData != null) {
                ArrayList<Map<String, Object>> fanList = new ArrayList<Map<String, Object>>(fanData.length);
                for (int i = 0; i < fanData.length; i++) {
                    // FAN here makes the converter keep only the lower critical threshold of each
                    // fan and store null for the other five.
                    Map<String, Object> map = getSensorParametersMap(fanData[i], SENSORS.FAN);
                    fanList.add(map);
                }
                sensorsHealth.put(SENSORS.FAN.name(), fanList);
            } else {
                sensorsHealth.put(SENSORS.FAN.name(), new ArrayList<Map<String, Object>>());
            }

            // get Power health
            Sensor[] powerData = HardwareStatusUtils.getPowerStatus();
            if (powerData != null) {
                ArrayList<Map<String, Object>> powerList = new ArrayList<Map<String, Object>>(powerData.length);
                for (int i = 0; i < powerData.length; i++) {
                    Map<String, Object> map = getSensorParametersMap(powerData[i], SENSORS.POWER);
                    powerList.add(map);
                }
                sensorsHealth.put(SENSORS.POWER.name(), powerList);
            } else {
                sensorsHealth.put(SENSORS.POWER.name(), new ArrayList<Map<String, Object>>());
            }

            // get Temperature health
            Sensor[] temperatureData = HardwareStatusUtils.getTemperatureStatus();
            if (temperatureData != null) {
                ArrayList<Map<String, Object>> temperatureList = new ArrayList<Map<String, Object>>(temperatureData.length);
                for (int i = 0; i < temperatureData.length; i++) {
                    Map<String, Object> map = getSensorParametersMap(temperatureData[i], SENSORS.TEMPERATURE);
                    temperatureList.add(map);
                }
                sensorsHealth.put(SENSORS.TEMPERATURE.name(), temperatureList);
            } else {
                sensorsHealth.put(SENSORS.TEMPERATURE.name(), new ArrayList<Map<String, Object>>());
            }

            // get Voltage health
            Sensor[] voltageData = HardwareStatusUtils.getVoltageStatus();
            if (voltageData != null) {
                ArrayList<Map<String, Object>> voltageList = new ArrayList<Map<String, Object>>(voltageData.length);
                for (int i = 0; i < voltageData.length; i++) {
                    Map<String, Object> map = getSensorParametersMap(voltageData[i], SENSORS.VOLTAGE);
                    voltageList.add(map);
                }
                sensorsHealth.put(SENSORS.VOLTAGE.name(), voltageList);
            } else {
                sensorsHealth.put(SENSORS.VOLTAGE.name(), new ArrayList<Map<String, Object>>());
            }

            // copy sensorsHealth into hardwareHealthMap
            hardwareHealthMap.put(STATUS.SENSORS.name(), sensorsHealth);
        } catch (Exception e) {
            // Logged and recorded in FFDC with this method's own probe id; the sensors key stays
            // absent for this cycle.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "$HarwdwareHealthPoller.getSensorHealth", "225", e);
            FFDCFilter.processException(e, CLASS_NAME + "$HarwdwareHealthPoller.getSensorHealth", "225", this, new Object[0]);
        }
    }

    /**
     * Stores NETWORK_READY, the ETHERNET and AGGREGATE interface lists, the de-duplicated DNS
     * search domains and one entry per name server. Failures of the per-server ping and resolve
     * checks are caught inside the loop, so only errors from the other reads, or from the
     * interface converter, drop the NETWORK section.
     */
    private void getNetworkHealth() {
        try {
            Map<String, Object> networkHealth = new HashMap<String, Object>();

            // Network Ready
            boolean isNetworkReady = ApplianceUtils.networkReady();
            // Stored first and independent of the interface lists, so a consumer sees readiness
            // even when both lists are empty.
            networkHealth.put(NETWORK.NETWORK_READY.name(), isNetworkReady);

            // get Ethernet health 
            EthernetInterfaceStatus[] ethernetInterfaceStatus = EthernetInterfaces.getEthernetInterfaceStatuses();
            if (ethernetInterfaceStatus != null) {
                ArrayList<Map<String, Object>> ethernetInterfaceStatusList = new ArrayList<Map<String, Object>>(ethernetInterfaceStatus.length);
                for (int i = 0; i < ethernetInterfaceStatus.length; i++) {
                    // Null entries are skipped here, unlike in the RAID and sensor loops, so the
                    // list can be shorter than the array; an array of three with one null yields
                    // two maps.
                    if (ethernetInterfaceStatus[i] != null) {
                        Map<String, Object> map = getEternetStatusParametersMap(ethernetInterfaceStatus[i]);
                        ethernetInterfaceStatusList.add(map);
                    }
                }
                networkHealth.put(NETWORK.ETHERNET.name(), ethernetInterfaceStatusList);
            } else {
                networkHealth.put(NETWORK.ETHERNET.name(), new ArrayList<Map<String, Object>>());
            }

            // get Aggregate health
            EthernetInterfaceStatus[] aggregateInterfaceStatus = EthernetInterfaces.getAggregateInterfaceStatuses();
            // Aggregate interfaces go through the same converter as plain ethernet interfaces, so
            // both lists share one map layout.
            if (aggregateInterfaceStatus != null) {
                ArrayList<Map<String, Object>> aggregateInterfaceStatusList = new ArrayList<Map<String, Object>>(aggregateInterfaceStatus.length);
                for (int i = 0; i < aggregateInterfaceStatus.length; i++) {
                    if (aggregateInterfaceStatus[i] != null) {
                        Map<String, Object> map = getEternetStatusParametersMap(aggregateInterfaceStatus[i]);
                        aggregateInterfaceStatusList.add(map);
                    }
                }
                networkHealth.put(NETWORK.AGGREGATE.name(), aggregateInterfaceStatusList);
            } else {
                networkHealth.put(NETWORK.AGGREGATE.name(), new ArrayList<Map<String, Object>>());
            }

            // get DNS domains list
            ArrayList<String> dnsDomainList = new ArrayList<String>();
            String[] searchDomains = DNSUtils.getSearchDomains();
            if (searchDomains != null) {
                for (String domain : searchDomains) {
                    // Keeps the first occurrence and preserves order; a returned array of a, b, a
                    // gives the list a, b. The check is a linear scan, which is fine for the short
                    // lists a resolver returns.
                    if (!dnsDomainList.contains(domain)) {
                        dnsDomainList.add(domain);
                    }
                }
            }
            networkHealth.put(NETWORK.DNS_DOMAINS.name(), dnsDomainList);

            // get DNS name servers status
            ArrayList<Map<String, Object>> dnsServersList = new ArrayList<Map<String, Object>>();
            String[] nameservers = DNSUtils.getNameServers();
            if (nameservers != null) {
                for (String server : nameservers) {
                    // Each server gets its own map with NAME, PING_OK and RESOLVE_OK, so one
                    // server's result cannot leak into another's.
                    Map<String, Object> dnsServerParameters = new HashMap<String, Object>();
                    dnsServerParameters.put(DNS_SERVERS.NAME.name(), server);
                    // Is the IP address reachable?
                    try {
                        // An exception from the ping is recorded as false for this server only;
                        // the loop goes on to the next server and the section is not dropped.
                        dnsServerParameters.put(DNS_SERVERS.PING_OK.name(), BedrockUtils.ping(server));
                    } catch (Exception e) {
                        dnsServerParameters.put(DNS_SERVERS.PING_OK.name(), false);
                    }
                    // Is the name resolution working?
                    try {
                        // Success is judged only by the call returning without an exception; its
                        // return value is not used, and any exception marks RESOLVE_OK false.
                        ApplianceUtils.dnsResolve(server);
                        dnsServerParameters.put(DNS_SERVERS.RESOLVE_OK.name(), true);
                    } catch (Exception e) {
                        dnsServerParameters.put(DNS_SERVERS.RESOLVE_OK.name(), false);
                    }
                    dnsServersList.add(dnsServerParameters);
                }
            }
            networkHealth.put(NETWORK.DNS_SERVERS.name(), dnsServersList);

            // copy networkHealth into hardwareHealthMap
            hardwareHealthMap.put(STATUS.NETWORK.name(), networkHealth);

        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "$HarwdwareHealthPoller.getNetworkHealth", "297", e);
            FFDCFilter.processException(e, CLASS_NAME + "$HarwdwareHealthPoller.getNetworkHealth", "297", this, new Object[0]);
        }
    }

    /**
     * Stores memory, CPU usage, uptime, battery expiration time and, on physical appliances only,
     * the intrusion state. Values are collected into a local map first, so an exception from any
     * read leaves the SYSTEM key absent for the cycle.
     */
    private void getSystemHealth() {
        try {
            Map<String, Object> systemHealthData = new HashMap<String, Object>();
            // get system memory
            int[] memory = BedrockUtils.getSystemMemory();
            // The array is read as free memory at index 0 and total at index 1; an array shorter
            // than two elements throws here and drops the SYSTEM section.
            systemHealthData.put(SYSTEM.TOTAL_MEMORY.name(), memory[1]);
            systemHealthData.put(SYSTEM.FREE_MEMORY.name(), memory[0]);
            // get CPU usage
            Map<Integer, Integer> cpuUsage = HardwareStatusUtils.getCPUDetailedUsage();
            // A null usage map is replaced by an empty map so consumers can always iterate
            // CPU_USAGE.
            if (cpuUsage != null) {
                systemHealthData.put(SYSTEM.CPU_USAGE.name(), cpuUsage);
            } else {
                systemHealthData.put(SYSTEM.CPU_USAGE.name(), new HashMap<Integer, Integer>());
            }
            // get System up time
            long uptime = HardwareStatusUtils.getUptime();
            systemHealthData.put(SYSTEM.UPTIME.name(), uptime);
            // get Intrusion
            if (!BedrockUtils.isApplianceVirtual()) {
                IntrusionStatus intrusionStatus = HardwareStatusUtils.getIntrusionStatus();
                if (intrusionStatus != null) {
                    // convert the enum into a true,false or null(cannot determine) value
                    Boolean intrusionValue = null;
                    // Maps the enum to a three-state Boolean: CannotDetermineIntrusion gives null,
                    // HasNotBeenIntruded gives false, HasBeenIntruded gives true, and any other
                    // constant also gives null.
                    intrusionValue = intrusionStatus.equals(HardwareStatusUtils.IntrusionStatus.CannotDetermineIntrusion) ? null
                            : intrusionStatus.equals(HardwareStatusUtils.IntrusionStatus.HasNotBeenIntruded) ? false
                                    : intrusionStatus.equals(HardwareStatusUtils.IntrusionStatus.HasBeenIntruded) ? true : null;
                    systemHealthData.put(SYSTEM.INTRUSION.name(), intrusionValue);
                } else {
                    // A null status from the library is stored as false, not as null, so it reads
                    // the same as a confirmed not-intruded state.
                    systemHealthData.put(SYSTEM.INTRUSION.name(), new Boolean(false));
                }
            }
            // Battery expiration time
            long batteryExpirationTime = HardwareStatusUtils.getBatteryExpirationTime();
            systemHealthData.put(SYSTEM.BATTERY_EXPIRATION_TIME.name(), batteryExpirationTime);

            // copy systemHealthData into hardwareHealthMap
            hardwareHealthMap.put(STATUS.SYSTEM.name(), systemHealthData);
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "$HarwdwareHealthPoller.getSystemHealth", "338", e);
            FFDCFilter.processException(e, CLASS_NAME + "$HarwdwareHealthPoller.getSystemHealth", "338", this, new Object[0]);
        }
    }

    /**
     * Stores FREE_SIZE and TOTAL_SIZE when a flash volume is reported and an empty FLASH map when
     * the library returns null. Only BedrockException is caught here; any other exception leaves
     * this method and getHardwareHealth, unlike the other collectors, which catch Exception.
     */
    private void getFlashHealth() {
        try {
            Map<String, Object> flashStatusData = new HashMap<String, Object>();

            FlashVolume flashVol = HardwareStatusUtils.getFlashStatus();
            if (flashVol != null) {
                // get free size 
                flashStatusData.put(FLASH.FREE_SIZE.name(), flashVol.getFreeSize());
                // get total size
                flashStatusData.put(FLASH.TOTAL_SIZE.name(), flashVol.getTotalSize());
            }
            // copy flashStatusData into hardwareHealthMap
            hardwareHealthMap.put(STATUS.FLASH.name(), flashStatusData);
        } catch (BedrockException e) {
            // Since flash is read last, a caught failure here only leaves FLASH absent; the
            // earlier sections are already in the map.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "$HarwdwareHealthPoller.getFlashHealth", "353", e);
            FFDCFilter.processException(e, CLASS_NAME + "$HarwdwareHealthPoller.getFlashHealth", "353", this, new Object[0]);
        }
    }

    /**
     * Every returned map holds the same nine keys: IS_OK, NAME, READING and six thresholds.
     * Thresholds not used for the given type are put with an explicit null rather than omitted, so
     * consumers can read all keys for every sensor kind. For example, a TEMPERATURE sensor keeps
     * only the upper non-critical and upper non-recoverable thresholds, and the other four are
     * null.
     */
    private Map<String, Object> getSensorParametersMap(Sensor sensorData, SENSORS type) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SENSORS_PARAMETERS.IS_OK.name(), sensorData.getIsOk());
        map.put(SENSORS_PARAMETERS.NAME.name(), sensorData.getName());
        map.put(SENSORS_PARAMETERS.READING.name(), sensorData.getReading());
        // The four callers pass only FAN, POWER, TEMPERATURE and VOLTAGE; the default branch
        // copies all six thresholds for any other SENSORS constant.
        switch (type) {
        case FAN:
            map.put(SENSORS_PARAMETERS.LOWER_NON_RECOVERABLE_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.LOWER_CRITICAL_THRESHOLD.name(), sensorData.getLowerCriticalThreshold());
            map.put(SENSORS_PARAMETERS.LOWER_NON_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_RECOVERABLE_TRESHOLD.name(), null);
            break;
        case POWER:
            // Power sensors report no thresholds at all; only IS_OK, NAME and READING carry
            // values.
            map.put(SENSORS_PARAMETERS.LOWER_NON_RECOVERABLE_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.LOWER_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.LOWER_NON_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_RECOVERABLE_TRESHOLD.name(), null);
            break;
        case TEMPERATURE:
            map.put(SENSORS_PARAMETERS.LOWER_NON_RECOVERABLE_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.LOWER_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.LOWER_NON_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_CRITICAL_TRESHOLD.name(), sensorData.getUpperNonCriticalThreshold());
            map.put(SENSORS_PARAMETERS.UPPER_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_RECOVERABLE_TRESHOLD.name(), sensorData.getUpperNonRecoverableThreshold());
            break;
        case VOLTAGE:
            map.put(SENSORS_PARAMETERS.LOWER_NON_RECOVERABLE_THRESHOLD.name(), null);
            // Voltage keeps both critical bounds, lower and upper, and nulls the non-critical and
            // non-recoverable ones.
            map.put(SENSORS_PARAMETERS.LOWER_CRITICAL_THRESHOLD.name(), sensorData.getLowerCriticalThreshold());
            map.put(SENSORS_PARAMETERS.LOWER_NON_CRITICAL_THRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_NON_CRITICAL_TRESHOLD.name(), null);
            map.put(SENSORS_PARAMETERS.UPPER_CRITICAL_TRESHOLD.name(), sensorData.getUpperCriticalThreshold());
            map.put(SENSORS_PARAMETERS.UPPER_NON_RECOVERABLE_TRESHOLD.name(), null);
            break;
        default:
            map.put(SENSORS_PARAMETERS.LOWER_NON_RECOVERABLE_THRESHOLD.name(), sensorData.getLowerNonRecoverableThreshold());
            map.put(SENSORS_PARAMETERS.LOWER_CRITICAL_THRESHOLD.name(), sensorData.getLowerCriticalThreshold());
            map.put(SENSORS_PARAMETERS.LOWER_NON_CRITICAL_THRESHOLD.name(), sensorData.getLowerNonCriticalThreshold());
            map.put(SENSORS_PARAMETERS.UPPER_NON_CRITICAL_TRESHOLD.name(), sensorData.getUpperNonCriticalThreshold());
            map.put(SENSORS_PARAMETERS.UPPER_CRITICAL_TRESHOLD.name(), sensorData.getUpperCriticalThreshold());
            map.put(SENSORS_PARAMETERS.UPPER_NON_RECOVERABLE_TRESHOLD.name(), sensorData.getUpperNonRecoverableThreshold());
        }
        return map;
    }

    /**
     * Copies NAME and FULL_NAME and turns the status array into a list under COMM_STATUS. The list
     * holds the same map objects the library returned, not copies of them. A null status array
     * throws here, which drops the whole NETWORK section in the caller.
     */
    private Map<String, Object> getEternetStatusParametersMap(EthernetInterfaceStatus ethStatus) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(ETHERNET_INTERFACE_STATUS.NAME.name(), ethStatus.getName());
        map.put(ETHERNET_INTERFACE_STATUS.FULL_NAME.name(), ethStatus.getFullname());
        Map<String, String>[] status = ethStatus.getStatus();
        // Sized to the array so the list never grows; its order matches the library's array order.
        ArrayList<Object> statusList = new ArrayList<Object>(status.length);
        for (int i = 0; i < status.length; i++) {
            statusList.add(status[i]);
        }
        map.put(ETHERNET_INTERFACE_STATUS.COMM_STATUS.name(), statusList);
        return map;
    }

    /**
     * Builds three nested maps, CAPACITY, DESIGN and FWSTATUS, plus the scalar readings of one
     * battery unit. The battery type is stored as its toString text, not as the enum. A null type,
     * capacity, design or firmware status object throws here, which drops the whole RAID section
     * in getRAIDHealth.
     */
    private Map<String, Object> getMegaRaidBBUStatusParameterMap(MegaRaidBBUStatus status) {
        Map<String, Object> map = new HashMap<String, Object>();
        // get BatteryType
        MegaRaidBBUType bt = status.getBatteryType();
        map.put(RAID_BBU.BATTERY_TYPE.name(), bt.toString());
        // get BBUCapacity
        BBUCapacity bbuCapacity = status.getBBUCapacity();
        HashMap<String, Object> capacity = new HashMap<String, Object>();
        capacity.put(CAPACITY.ABSOLUTE_STATE_OF_CHARGE.name(), bbuCapacity.getAbsoluteStateOfCharge());
        capacity.put(CAPACITY.AVERAGE_TIME_TO_EMPTY.name(), bbuCapacity.getAvgTimeToEmpty());
        capacity.put(CAPACITY.AVERAGE_TIME_TO_FULL.name(), bbuCapacity.getAvgTimeToFull());
        capacity.put(CAPACITY.CYCLE_COUNT.name(), bbuCapacity.getCycleCount());
        capacity.put(CAPACITY.FULL_CHARGE_CAPACITY.name(), bbuCapacity.getFullChargeCapacity());
        capacity.put(CAPACITY.MAX_ERROR.name(), bbuCapacity.getMaxError());
        capacity.put(CAPACITY.RELATIVE_STATE_OF_CHARGE.name(), bbuCapacity.getRelativeStateOfCharge());
        capacity.put(CAPACITY.REMAINING_CAPACITY.name(), bbuCapacity.getRemainingCapacity());
        capacity.put(CAPACITY.REMAINING_CAPACITY_ALARM.name(), bbuCapacity.getRemainingCapacityAlarm());
        capacity.put(CAPACITY.REMAINING_TIME_ALARM.name(), bbuCapacity.getRemainingTimeAlarm());
        capacity.put(CAPACITY.RUN_TIME_TO_EMPTY.name(), bbuCapacity.getRunTimeToEmpty());
        map.put(RAID_BBU.CAPACITY.name(), capacity);
        // get BBUDesign
        BBUDesign bbuDesign = status.getBBUDesign();
        HashMap<String, Object> design = new HashMap<String, Object>();
        design.put(DESIGN.CAPACITY.name(), bbuDesign.getDesignCapacity());
        design.put(DESIGN.VOLTAGE.name(), bbuDesign.getDesignVoltage());
        design.put(DESIGN.DEVICE_NAME.name(), bbuDesign.getDeviceName());
        design.put(DESIGN.MFG_DATE.name(), bbuDesign.getMfgDate());
        design.put(DESIGN.MFG_NAME.name(), bbuDesign.getMfgName());
        design.put(DESIGN.PACK_STAT_CONFIGURATION.name(), bbuDesign.getPackStatConfiguration());
        design.put(DESIGN.SERIAL_NO.name(), bbuDesign.getSerial());
        design.put(DESIGN.SPECIFICATION_INFO.name(), bbuDesign.getSpecificationInfo());
        design.put(DESIGN.TRANSPARENT_LEARNS.name(), bbuDesign.getTransparentLearns());
        map.put(RAID_BBU.DESIGN.name(), design);
        // get BBUFWStatus
        BBUFwStatus bbufwStatus = status.getBBUFwStatus();
        // The firmware status flags are copied one per key into their own map, so a consumer can
        // scan FWSTATUS for any true value without knowing the library type.
        HashMap<String, Object> fwstatus = new HashMap<String, Object>();
        fwstatus.put(FWSTATUS.IS_CHARGE_ACTIVE.name(), bbufwStatus.isChargeActive());
        fwstatus.put(FWSTATUS.IS_DISCHARGE_ACTIVE.name(), bbufwStatus.isDischargeActive());
        fwstatus.put(FWSTATUS.IS_I2C_ERROR_DETECTED.name(), bbufwStatus.isI2cErrorsDetected());
        fwstatus.put(FWSTATUS.IS_LEARN_CYCLE_ACTIVE.name(), bbufwStatus.isLearnCycleActive());
        fwstatus.put(FWSTATUS.IS_LEARN_CYCLE_FAILED.name(), bbufwStatus.isLearnCycleFailed());
        fwstatus.put(FWSTATUS.IS_LEARN_CYCLE_REQUESTED.name(), bbufwStatus.isLearnCycleRequested());
        fwstatus.put(FWSTATUS.IS_LEARN_CYCLE_TIMEOUT.name(), bbufwStatus.isLearnCycleTimeout());
        fwstatus.put(FWSTATUS.IS_MICROCODE_UPDATE_RQRD.name(), bbufwStatus.isMicrocodeUpdateReqd());
        fwstatus.put(FWSTATUS.IS_NO_SPACE_CACHE_OFFLOAD.name(), bbufwStatus.isNoSpaceCacheOffload());
        fwstatus.put(FWSTATUS.IS_PACK_MISSING.name(), bbufwStatus.isPackMissing());
        fwstatus.put(FWSTATUS.IS_PERIODIC_LEARN_REQUIRED.name(), bbufwStatus.isPeriodicLearnRequired());
        fwstatus.put(FWSTATUS.IS_PREDICTIVE_FAILURE.name(), bbufwStatus.isPredictiveFailure());
        fwstatus.put(FWSTATUS.IS_PREMIUM_FEATURE_RQRD.name(), bbufwStatus.isPremiumFeatureReqd());
        fwstatus.put(FWSTATUS.IS_REMAINING_CAPACITY_LOW.name(), bbufwStatus.isRemainingCapacityLow());
        fwstatus.put(FWSTATUS.IS_REPLACE_PACK.name(), bbufwStatus.isReplacePack());
        fwstatus.put(FWSTATUS.IS_TEMPERATURE_HIGH.name(), bbufwStatus.isTemperatureHigh());
        fwstatus.put(FWSTATUS.IS_TEMPERATURE_LEARN.name(), bbufwStatus.isTransparentLearn());
        fwstatus.put(FWSTATUS.IS_VOLTAGE_LOW.name(), bbufwStatus.isVoltageLow());
        map.put(RAID_BBU.FWSTATUS.name(), fwstatus);

        // These scalar readings sit at the top level of the battery map, beside the three nested
        // maps.
        map.put(RAID_BBU.CAPACITANCE.name(), status.getCapacitance());
        map.put(RAID_BBU.CONTROLLER_ID.name(), status.getControllerID());
        map.put(RAID_BBU.CURRENT.name(), status.getCurrent());
        map.put(RAID_BBU.PACK_ENERGY.name(), status.getPackEnergy());
        map.put(RAID_BBU.REMAINING_RESERVE_SPACE.name(), status.getRemainingReserveSpace());
        map.put(RAID_BBU.TEMPERATURE.name(), status.getTemperature());
        map.put(RAID_BBU.VOLTAGE.name(), status.getVoltage());

        return map;
    }

    /**
     * Produces one flat map per physical disk. The interface speed, interface type, position and
     * state are stored as enum names so the map holds only plain values; any of those four being
     * null throws and drops the RAID section.
     */
    private Map<String, Object> getDiskStatusParameterMap(DiskSnapShot diskSnapshot) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(RAID_DISK.ARRAY_ID.name(), diskSnapshot.getArrayID());
        map.put(RAID_DISK.COERCED_SIZE.name(), diskSnapshot.getCoercedSize());
        map.put(RAID_DISK.CONTROLLER_ID.name(), diskSnapshot.getControllerID());
        map.put(RAID_DISK.DEVICE_ID.name(), diskSnapshot.getDeviceID());
        map.put(RAID_DISK.DISK_NUMBER.name(), diskSnapshot.getDiskNumber());
        map.put(RAID_DISK.IDENTIFIER.name(), diskSnapshot.getIdentifier());
        map.put(RAID_DISK.INTERFACE_SPEED.name(), diskSnapshot.getInterfaceSpeed().name());
        map.put(RAID_DISK.INTERFACE_TYPE.name(), diskSnapshot.getInterfaceType().name());
        map.put(RAID_DISK.LOCATION.name(), diskSnapshot.getLocation());
        map.put(RAID_DISK.LOGICAL_DRIVE_ID.name(), diskSnapshot.getLogicalDriveID());
        map.put(RAID_DISK.LOGICAL_DRIVE_NAME.name(), diskSnapshot.getLogicalDriveName());
        map.put(RAID_DISK.PHYSICAL_DISK_NUMBER.name(), diskSnapshot.getPhysicalDiskNumber());
        map.put(RAID_DISK.POSITION.name(), diskSnapshot.getPosition().name());
        map.put(RAID_DISK.PRODUCT_ID.name(), diskSnapshot.getProductID());
        map.put(RAID_DISK.PROGRESS_PERCENT.name(), diskSnapshot.getProgressPercent());
        map.put(RAID_DISK.RAID_CARD_TYPE.name(), diskSnapshot.getRaidCardType());
        map.put(RAID_DISK.RAID_VERSION.name(), diskSnapshot.getRaidVersion());
        map.put(RAID_DISK.RAW_SIZE.name(), diskSnapshot.getRawSize());
        map.put(RAID_DISK.REVISION.name(), diskSnapshot.getRevision());
        map.put(RAID_DISK.SAS_ADDRESS.name(), diskSnapshot.getSASaddress());
        map.put(RAID_DISK.SCSI_TARGET.name(), diskSnapshot.getScsiTarget());
        map.put(RAID_DISK.SPECIFIC_INFO.name(), diskSnapshot.getSpecificInfo());
        map.put(RAID_DISK.STATE.name(), diskSnapshot.getState().name());
        map.put(RAID_DISK.VENDOR_ID.name(), diskSnapshot.getVendorID());
        map.put(RAID_DISK.VOLUME_NUMBER.name(), diskSnapshot.getVolumeNumber());

        return map;
    }

    /**
     * Stores the volume name, size, online flag, rebuild percentage and a list of partition maps.
     * Each partition map has seven keys copied from the library object.
     */
    private Map<String, Object> getVolumeParameterMap(RaidVolume raidVolume) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(RAID_VOLUME.NAME.name(), raidVolume.getName());
        // get partitions
        RaidPartition[] partitions = raidVolume.getPartitions();
        // An empty or null partition array stores null under PARTITIONS, not an empty list as the
        // RAID lists do, so consumers must check for null; a volume with zero partitions gives
        // PARTITIONS = null.
        if (partitions != null && partitions.length > 0) {
            ArrayList<Map<String, Object>> partitionList = new ArrayList<Map<String, Object>>(partitions.length);
            for (int i = 0; i < partitions.length; i++) {
                Map<String, Object> partitionMap = new HashMap<String, Object>();
                partitionMap.put(PARTITIONS.ENCRYPTION_METHOD.name(), partitions[i].getEncryptionMethod());
                partitionMap.put(PARTITIONS.FREE_SIZE.name(), partitions[i].getFreeSize());
                partitionMap.put(PARTITIONS.LABEL.name(), partitions[i].getLabel());
                partitionMap.put(PARTITIONS.TOTAL_SIZE.name(), partitions[i].getTotalSize());
                partitionMap.put(PARTITIONS.IS_MANAGED.name(), partitions[i].isManaged());
                partitionMap.put(PARTITIONS.IS_ONLINE.name(), partitions[i].isOnline());
                partitionMap.put(PARTITIONS.IS_READ_ONLY.name(), partitions[i].isReadOnly());
                partitionList.add(partitionMap);
            }
            map.put(RAID_VOLUME.PARTITIONS.name(), partitionList);
        } else {
            map.put(RAID_VOLUME.PARTITIONS.name(), null);
        }
        // Put after the partitions so every volume map has the same five keys whether or not it
        // has partitions.
        map.put(RAID_VOLUME.REBUILD_PERCENTAGE.name(), raidVolume.getRebuildPercentage());
        map.put(RAID_VOLUME.TOTAL_SIZE.name(), raidVolume.getTotalSize());
        map.put(RAID_VOLUME.IS_ONLINE.name(), raidVolume.isOnline());

        return map;
    }
}
