package com.ibm.ws.xsa.common.start.health;

import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.DNS_SERVERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.ETHERNET_INTERFACE_STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.NETWORK_INTERFACE_PARAMS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATE_VALUE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SUMMARY;
import com.ibm.ws.xsa.config.notification.Listener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import zero.core.logging.LogHelper;

/**
 * The Health Status Monitor performs a self-assessment of the health state of the resources available
 * to the node.
 *
 *  Note: The health state and the self-assessment are defined in {@link StatusIndicatorsConstants}
 */
public class HealthStatusMonitor implements Listener {

  /** The Logger and Name of the class used for logging */
  private final String       CLASS_NAME                   = HealthStatusMonitor.class.getSimpleName();
  private Logger             logger                       = null;

  private Map<String, Object> statusChanges               = null;


  /**
   * Assess the overall state of the network resources available to the node, based on
   * the network readiness and the results obtained from the individual assessments of the ethernet
   * interfaces and the DNS servers, for the corresponding scan results.
   *
   * @param networkState - The scan result from the latest assessment of the network interface resources.
   *
   * @return A map containing the name of the resource, the state value for this resource on the node,
   *         the corresponding message id together with its parameters (if any).
   */
  @SuppressWarnings( { "unchecked" })
  private Map<String, Object> assessNetworkState (Map<String, Object> networkState) {

    String methodName = "assessNetworkState";

    Map networkMap = new HashMap<String, Object>();
    networkMap.put(SUMMARY.NAME.name(), STATUS.NETWORK.name());

    boolean networkReady = false;
    // Iterate over individual keys in the scan result: NETWORK_READY, DNS_DOMAINS, DNS_SERVERS,
    // ETHERNET and AGGREGATE
    for (Map.Entry<String, Object> entry : networkState.entrySet()) {
      Object localValue = entry.getValue();

      // valueOf throws IllegalArgumentException for a key that is not a NETWORK constant. The
      // default branch is reached only for constants without a case here.
      switch (NETWORK.valueOf(NETWORK.class, entry.getKey())) {
        case NETWORK_READY:
          // If set to "false", the state of the NETWORK is set to ABNORMAL.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.NETWORK_READY.name() + ": " + localValue);
          // A null value fails on unboxing. If the key is absent, networkReady stays false and the
          // network is assessed as ABNORMAL.
          networkReady = (Boolean) localValue;
          networkMap.put(NETWORK.NETWORK_READY.name(), networkReady);
          break;
        case DNS_DOMAINS:
          // The list of DNS domains is not processed.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.DNS_DOMAINS.name() + ": " + localValue);
          List<String> dnsDomains = (List<String>) localValue;
          break;
        case DNS_SERVERS:
          // List of DNS servers. Determine the overall state based on the state of each point of contact.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.DNS_SERVERS.name() + ": " + localValue);
          networkMap.put(NETWORK.DNS_SERVERS.name(), assessDNSServersState((List)localValue));
          break;
        case ETHERNET:
          // Set of Ethernet interfaces.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.ETHERNET.name() + ": " + localValue);
          // ETHERNET is assessed with isAggregate false, which is what allows its state to become
          // ABNORMAL.
          networkMap.put(NETWORK.ETHERNET.name(), assessNetworkInterfaces(false, (List)localValue));
          break;
        case AGGREGATE:
          // Set of Aggregate interfaces.
          if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, NETWORK.AGGREGATE.name() + ": " + localValue);
          networkMap.put(NETWORK.AGGREGATE.name(), assessNetworkInterfaces(true, (List)localValue));
          break;
        default:
          if (logger.isLoggable(Level.WARNING)) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                          getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { NETWORK.valueOf(NETWORK.class, entry.getKey()).toString() }));
          }
      }
    }

    // The current assessment array is used to keep a tab on the current state of the network and to track the
    // number of WARNING and ABNORMAL states.
    int[] assessment = new int[3];
    // The network starts at NORMAL only when ready. An unready network already counts as one
    // ABNORMAL result.
    if (networkReady == true) {
      assessment[0] = STATE_VALUE.NORMAL.ordinal();
    } else {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;
    }

    // Determine the state of the DNS servers to ascertain the effect it has on the health state of the network.
    // An entire list of "normal" DNS servers leads to a NORMAL state, an entire list of "abnormal" DNS servers
    // leads to an ABNORMAL state and any combination of normal and abnormal DNS servers leads to a WARNING state.
    Map dnsMap = (Map)networkMap.get(NETWORK.DNS_SERVERS.name());
    // Both DNS_SERVERS and ETHERNET must have been present in the scan result; otherwise the map
    // is null and this throws NullPointerException. The state string holds an ordinal written by
    // String.valueOf, so it parses back to an int.
    int dnsStateValue = Integer.valueOf((String)dnsMap.get(SUMMARY.STATE.name()));
    // Values above 1 map to ABNORMAL, exactly 1 to WARNING, and anything else to NORMAL. This
    // relies on STATE_VALUE ordinals being ordered NORMAL, WARNING, ABNORMAL.
    int dnsState = (dnsStateValue > 1) ? STATE_VALUE.ABNORMAL.ordinal() : (dnsStateValue > 0) ? STATE_VALUE.WARNING.ordinal() : STATE_VALUE.NORMAL.ordinal();
    if (dnsState == STATE_VALUE.ABNORMAL.ordinal()) {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;               // Track the number of ABNORMAL states
    } else if (dnsState == STATE_VALUE.WARNING.ordinal()) {
      assessment[0] = STATE_VALUE.WARNING.ordinal();
      assessment[1]++;                // Track the number of WARNING states
    }

    // Determine the state of the Ethernet (MGT and/or ETH) interfaces to ascertain the effect it has on the health state of the network.
    // The Aggregate interfaces are not being considered for this assessment.
    Map ethernetMap = (Map)networkMap.get(NETWORK.ETHERNET.name());
    int ethernetStateValue = Integer.valueOf((String)ethernetMap.get(SUMMARY.STATE.name()));
    int ethernetState = (ethernetStateValue > 1) ? STATE_VALUE.ABNORMAL.ordinal() : (ethernetStateValue > 0) ? STATE_VALUE.WARNING.ordinal() : STATE_VALUE.NORMAL.ordinal();
    if (ethernetState == STATE_VALUE.ABNORMAL.ordinal()) {
      assessment[0] = STATE_VALUE.ABNORMAL.ordinal();
      assessment[2]++;
    } else if (ethernetState == STATE_VALUE.WARNING.ordinal()) {
      assessment[0] = STATE_VALUE.WARNING.ordinal();
      assessment[1]++;
    }


    // Slot 0 holds the state set by the last check that was not NORMAL. Slot 1 counts WARNING
    // results and slot 2 counts ABNORMAL results.
    networkMap.put(SUMMARY.STATE.name(), String.valueOf(assessment[0]));
    // Set the summary message, with the number of WARNING or ABNORMAL states as its parameter.
    if (assessment[0] == STATE_VALUE.WARNING.ordinal()) {
      String[] params = new String[] { String.valueOf(assessment[1]) };
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.WARNING.DETAILS");
      networkMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
    } else if (assessment[0] == STATE_VALUE.ABNORMAL.ordinal()) {
      String[] params = new String[] { String.valueOf(assessment[2]) };
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.ABNORMAL.DETAILS");
      networkMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
    } else {
      networkMap.put(SUMMARY.MESSAGE_ID.name(), "NETWORK_SUMMARY.NORMAL");
    }

    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK - SUMMARY: " + networkMap);
    return networkMap;
  }


  /**
   * Assess the state of the DNS servers based on the results obtained from the assessment of these datapoints.
   *
   * @param dnsServers - The list containing the name and the latest scan result encompassing the status of the DNS
   *                     servers "pingable" (and DNS resolvable) from the node.
   *
   * @return A map containing the overall state and the relevant message, along with the
   *         DNS servers configured on the node, and the state for each of these servers.
   */
  private Map<String, Object> assessDNSServersState (List<Map> dnsServers) {

    String methodName = "assessDNSServersState";

    // The summary map contains the overall state of the servers, the message describing it and a list with
    // the name, state and message of each server.
    Map<String, Object> summaryMap = new HashMap<String, Object>();
    List<Map> dnsServersList = new ArrayList<Map>();

    int abnormalCount = 0;
    List<String> abnormalList = new ArrayList<String>();


    // Iterate over each (MAP, containing keys: NAME, PING_OK and RESOLVE_OK) of dnsServers.
    for (Map dnsServerEntry : dnsServers) {   // each dnsServer entry

      Map loMap = new HashMap();
      // A missing NAME key leaves the name as an empty string, which is still used as the list
      // entry and status key.
      String dnsServer = "";
      boolean pingOK = false;
      boolean resolveOK = false;

      // Determine whether the point of contact is "pingable" or not, and if it is
      // DNS Resolvable or not.
      for (Map.Entry<String, Object> entry : (Set<Map.Entry>) dnsServerEntry.entrySet()) {

        switch (DNS_SERVERS.valueOf(DNS_SERVERS.class, entry.getKey())) {
          case NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.NAME.name() + ": " + entry);
            dnsServer = (String) entry.getValue();
            break;
          case PING_OK:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.PING_OK.name() + ": " + entry);
            pingOK = (Boolean) entry.getValue();
            break;
          case RESOLVE_OK:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, DNS_SERVERS.RESOLVE_OK.name() + ": " + entry);
            resolveOK = (Boolean) entry.getValue();
            break;
          default:
            if (logger.isLoggable(Level.WARNING)) {
              LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { DNS_SERVERS.valueOf(DNS_SERVERS.class, entry.getKey()).toString() }));
            }
        }
      }


      loMap.put(SUMMARY.NAME.name(), dnsServer);
      String[] params = new String[] { String.valueOf(dnsServer) };
      // Both a "ping" and a DNS resolve are required to be successful to ascertain the validity of these
      // points of contact.
      if (pingOK == true && resolveOK == true) {
        loMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
        // Recovery drops the entry kept under this server's name, so statusChanges holds only
        // servers that last failed.
        if (statusChanges.containsKey(dnsServer)) {
          statusChanges.remove(dnsServer);
        }
      } else {
        abnormalList.add(dnsServer);
        abnormalCount++;

        // A single server is never marked ABNORMAL; only the summary can be.
        loMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.WARNING.ordinal()));
        loMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        loMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.WARNING, methodName, "NETWORK_DNS_ASSESSMENT.WARNING", params, isStatusChanged(dnsServer, STATE_VALUE.WARNING)));
      }

      dnsServersList.add(loMap);
    }


    // If all DNS servers in the list fail the ping or resolve check, the state is set to ABNORMAL, else if
    // some of them fail, the state is set to WARNING. If none of them fails, the state is set to NORMAL.
    if (abnormalCount == dnsServers.size()) {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
      summaryMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, methodName, "NETWORK_DNS_ASSESSMENT.ABNORMAL", new String[] { abnormalList.toString() },
                                                             isStatusChanged(abnormalList.toString(), STATE_VALUE.ABNORMAL)));
    } else if (abnormalCount != 0) {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.WARNING.ordinal()));
    } else {
      summaryMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
      // The && short-circuits, so isStatusChanged is called only when an entry exists under the
      // key. In this branch abnormalList is empty, so the key is the string "[]".
      summaryMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, methodName, "NETWORK_DNS_ASSESSMENT.NORMAL", (statusChanges.containsKey(abnormalList.toString()) && isStatusChanged(abnormalList.toString(), STATE_VALUE.NORMAL))));
      statusChanges.remove(abnormalList.toString());
    }

    summaryMap.put(NETWORK.DNS_SERVERS.name(), dnsServersList);

    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK.DNS_SERVERS - SUMMARY: " + summaryMap);
    return summaryMap;
  }


  /**
   * Assess the state of the network interfaces, both ethernet and aggregate based on the results obtained from
   * its individual assessment.
   *
   * @param isAggregate - 'true' to assess aggregate interfaces, 'false' to assess ethernet interfaces.
   * @param networkInterfaces - The list containing the name, full name and the latest scan result for the network
   *                            interfaces (both Ethernet and Aggregate) available to the node.
   *
   * @return A map containing the name of the network interface category and a description detailing the state of
   *         the network interface category.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> assessNetworkInterfaces (boolean isAggregate, List<Map> networkInterfaces) {

    String methodName = "assessNetworkInterfaceState";

    Map<String, Object> networkInterfaceMap = new HashMap<String, Object>();

    int mgtActive = 0;
    int ethActive = 0;
    List activeInterfaces = new ArrayList();

    // Iterate over each (MAP, containing keys: NAME, FULL_NAME and COMM_STATUS) of the network interfaces.
    for (Map niEntry : networkInterfaces) {   // each E/A

      Map niMap = new HashMap();

      int ni = 0;
      Object niValue = null;
      String fullName = null;

      // Determine whether the link state, operational state and the carrier signal for each interface is up or not.
      for (Map.Entry<String, Object> entry : (Set<Map.Entry>) niEntry.entrySet()) {

        niValue = entry.getValue();
        // An unknown key throws IllegalArgumentException rather than reaching the default branch.
        switch (ETHERNET_INTERFACE_STATUS.valueOf(ETHERNET_INTERFACE_STATUS.class, entry.getKey())) {
          case NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.NAME.name() + ": " + niValue);
            String name = (String) niValue;
            break;
          case FULL_NAME:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.FULL_NAME.name() + ": " + niValue);
            fullName = (String) niValue;
            break;
          case COMM_STATUS:
            if (logger.isLoggable(Level.FINEST)) LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, ETHERNET_INTERFACE_STATUS.COMM_STATUS.name() + ": " + niValue);

            // The COMM_STATUS value must be a List of Maps. Later entries overwrite keys set by
            // earlier ones in niMap.
            for (Map cstat : (List<Map>)niValue) {
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.OpState.name())) {
                String opState = (String)cstat.get(NETWORK_INTERFACE_PARAMS.OpState.name());
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, NETWORK_INTERFACE_PARAMS.OpState.name() + ": " + opState);
                if ("[Up]".equalsIgnoreCase(opState)) {
                  niMap.put(NETWORK_INTERFACE_PARAMS.OpState.name(), STATE_VALUE.NORMAL.name());
                }
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.index.name())) {
                String index = (String)cstat.get(NETWORK_INTERFACE_PARAMS.index.name());
                // carrier takes precedence: members and primary are read only for aggregates whose
                // entry has no carrier.
                if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.carrier.name())) {
                  String carrier = (String)cstat.get(NETWORK_INTERFACE_PARAMS.carrier.name());
                  niMap.put(NETWORK_INTERFACE_PARAMS.carrier.name(), carrier);
                  LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + index + ", " + carrier + "}");
                } else if (isAggregate && cstat.containsKey(NETWORK_INTERFACE_PARAMS.members.name())) {
                  String members = (String)cstat.get(NETWORK_INTERFACE_PARAMS.members.name());
                  // primary is read without checking its key, so it may be stored as null.
                  String primary = (String)cstat.get(NETWORK_INTERFACE_PARAMS.primary.name());
                  niMap.put(NETWORK_INTERFACE_PARAMS.members.name(), members);
                  niMap.put(NETWORK_INTERFACE_PARAMS.primary.name(), primary);
                  LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + index + ", " + members + ", " + primary + "}");
                }
                niMap.put(NETWORK_INTERFACE_PARAMS.index.name(), index);
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.addr.name())) {
                String addr = (String)cstat.get(NETWORK_INTERFACE_PARAMS.addr.name());
                String cls = (String)cstat.get(NETWORK_INTERFACE_PARAMS.CLASS.name());
                // The address is stored under the value of its CLASS key. Several addresses of the
                // same class overwrite each other, and the last one wins.
                niMap.put(cls, addr);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + addr + ", " + cls + "}");
              }
              if (cstat.containsKey(NETWORK_INTERFACE_PARAMS.port.name())) {
                // Link is read only from an entry that also has a port. An interface with no such
                // entry never has Link "on" and so cannot be active.
                String link = (String)cstat.get(NETWORK_INTERFACE_PARAMS.Link.name());
                String port = (String)cstat.get(NETWORK_INTERFACE_PARAMS.port.name());
                niMap.put(NETWORK_INTERFACE_PARAMS.Link.name(), link);
                niMap.put(NETWORK_INTERFACE_PARAMS.port.name(), port);
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "{" + link + ", " + port + "}");
              }
            }

            break;
          default:
            if (logger.isLoggable(Level.WARNING)) {
              LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
                            getUserMessage("HEALTH_STATUS_INDICATOR.UNKNOWN", new String[] { ETHERNET_INTERFACE_STATUS.valueOf(ETHERNET_INTERFACE_STATUS.class, entry.getKey()).toString() }));
            }
        }
      }


      // OpState is put into niMap only when the scan reported "[Up]" (case ignored), so interfaces
      // that are not up are dropped entirely. An up interface counts as active only with Link "on"
      // and carrier "true".
      if (niMap.containsKey(NETWORK_INTERFACE_PARAMS.OpState.name())) {
        if ("on".equals(niMap.get(NETWORK_INTERFACE_PARAMS.Link.name())) && "true".equals(niMap.get(NETWORK_INTERFACE_PARAMS.carrier.name()))) {
          activeInterfaces.add(fullName);
          networkInterfaceMap.put(fullName, niMap);
          // fullName must be present for every active interface, or this throws
          // NullPointerException. "mgt" is tested before "eth", so a name containing both sets
          // only mgtActive. Either flag alone makes the ETHERNET state NORMAL.
          if (fullName.indexOf("mgt") != -1) {
            mgtActive = 1;
          } else if (fullName.indexOf("eth") != -1) {
            ethActive = 1;
          }
        } else if (niMap.containsKey(NETWORK_INTERFACE_PARAMS.members.name())) {
          networkInterfaceMap.put(fullName, niMap);
        }
      }
    }


    // The "ethernet" interfaces are considered to be healthy if either the management and/or the ethernet interface
    // is active. The aggregate interfaces are always considered to be healthy.
    if (isAggregate) {
      networkInterfaceMap.put(SUMMARY.NAME.name(), NETWORK.AGGREGATE.name());
      networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));

    } else {
      networkInterfaceMap.put(SUMMARY.NAME.name(), NETWORK.ETHERNET.name());
      String[] params = new String[] { activeInterfaces.toString() };
      // ABNORMAL here carries no PARAMETERS. NORMAL lists the full names of the active interfaces
      // as its parameter.
      if (mgtActive == 0 && ethActive == 0) {
        networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.ABNORMAL.ordinal()));
        networkInterfaceMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.SEVERE, methodName, "NETWORK_INTERFACES_ASSESSMENT.ABNORMAL",
                                                                    isStatusChanged(ETHERNET.ETHERNET_INTERFACE_STATUS.name(), STATE_VALUE.ABNORMAL)));
      } else {
        networkInterfaceMap.put(SUMMARY.STATE.name(), String.valueOf(STATE_VALUE.NORMAL.ordinal()));
        networkInterfaceMap.put(SUMMARY.PARAMETERS.name(), Arrays.asList(params));
        // As in the DNS check, isStatusChanged runs only when an ABNORMAL entry was recorded. The
        // entry is then removed so a later outage is recorded again.
        networkInterfaceMap.put(SUMMARY.MESSAGE_ID.name(), logHealthState(Level.INFO, methodName, "NETWORK_INTERFACES_ASSESSMENT.NORMAL", params,
                                                                    (statusChanges.containsKey(ETHERNET.ETHERNET_INTERFACE_STATUS.name()) && isStatusChanged(ETHERNET.ETHERNET_INTERFACE_STATUS.name(), STATE_VALUE.NORMAL))));
        statusChanges.remove(ETHERNET.ETHERNET_INTERFACE_STATUS.name());
      }
    }


    if (logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "NETWORK.ETHERNET/AGGREGATE - SUMMARY: " + networkInterfaceMap);
    return networkInterfaceMap;
  }

}
