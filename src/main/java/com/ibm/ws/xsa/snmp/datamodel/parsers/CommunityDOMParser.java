/*
 * Loads one SNMP configuration XML file into a DOM tree and maps it to and from community, trap
 * subscriber and trap subscription objects. The constructor makes sure the file exists and parses
 * it once into domTree. Every later read walks that in-memory tree, and every change edits the
 * tree and then rewrites the whole file through writeDOMTreeToXMLFile. Communities come from
 * com2sec/com2sec6, acgroup and access elements, subscribers come from trap2sink elements, and
 * disabled traps come from disabledtrap elements, whose state is mirrored into the
 * TrapSubscriptionManager. The add and delete methods first call the matching get method to look
 * for an existing entry by name or host. Most public methods report exceptions to FFDCFilter and
 * return a default, while the two add methods rethrow.
 */
package com.ibm.ws.xsa.snmp.datamodel.parsers;

import static java.util.logging.Level.ALL;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.snmp.community.datamodel.CommunityBean;
import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscriber;
import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscription;
import com.ibm.ws.xsa.snmp.traps.util.TrapSubscriptionManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The tree is parsed only in the constructor, so an instance does not see edits made to the file
 * by anyone else after that point, and its next write replaces them. All instance methods share
 * domTree and subscriptionManager without any locking.
 */
public class CommunityDOMParser {

  /**
   * Passed as the source class to every LogHelper call and used as the start of each FFDC probe
   * name, joined directly to the method name with no separator.
   */
  private final static String CLASS_NAME = CommunityDOMParser.class.getCanonicalName();

  /**
   * A single logger named "SNMP" is shared by all instances; nearly every trace here is at FINE or
   * finer, so it appears only when those levels are enabled.
   */
  private static final Logger logger = Logger.getLogger("SNMP");

  /**
   * Path of the configuration file; it is read once by initDOM and overwritten in full by each
   * writeDOMTreeToXMLFile call.
   */
  private File file = null;
  /**
   * Parsed configuration; it stays null when parsing fails, and the get and update methods then
   * hit a NullPointerException inside their try blocks and fall back to their default results.
   */
  private Document domTree = null;
  /**
   * Holds the enabled or disabled state of each trap subscription for this instance;
   * _getTrapSubscriptions fills it from disabledtrap elements and _updateTrapSubscriptionState
   * changes it after each file write.
   */
  private TrapSubscriptionManager subscriptionManager = null;
  /**
   * Source value written into com2sec for an unrestricted community; on reading, this value and
   * ALL_HOSTS_IPv6 are both shown as ALL_NETWORK_VALUE.
   */
  private final static String ALL_HOSTS = "0.0.0.0";
  private final static String ALL_HOSTS_IPv6 = "::";
  /**
   * agentaddress text that addSNMPAgentSettingsNode writes and that isExistsSNMPAgentSettings
   * compares against, ignoring case; any other value counts as absent.
   */
  private final static String ENABLE_AGENT_IPv4_IPv6 = "udp:161,udp6:161";
  /**
   * Network text shown to callers for an unrestricted community; when adding, an empty network
   * string is treated the same way.
   */
  private final static String ALL_NETWORK_VALUE = "ALL HOSTS ALLOWED";
  /**
   * Used both as view names (vname) and as read/write values in access elements; encodePermission
   * and decodePermission convert between these pairs and the permission strings below.
   */
  private final static String ALL_PERMISSION = "all";
  private final static String NONE_PERMISSION = "none";

  /**
   * Permission strings stored on CommunityBean; an acgroup group value starts with one of them,
   * followed by "_" and the version.
   */
  private final static String RWCOMMUNITY_VALUE = "rwcommunity";
  private final static String ROCOMMUNITY_VALUE = "rocommunity";
  private final static String NOCOMMUNITY_VALUE = "nocommunity";
  /**
   * When the first OID is disabled, the second one is what gets written to the file, and enabling
   * the first OID also removes a disabledtrap that holds the second; the subscription manager
   * always receives the OID the caller passed.
   */
  private final static String snmpShutDownCorrectOID = ".1.3.6.1.4.1.8072.4.0.2";
  private final static String snmpShutDownWorkingOID = ".1.3.6.1.4.1.2021.251.2";



  /**
   * Output property key that sets the indentation width for the JDK's built-in XSLT transformer;
   * writeDOMTreeToXMLFile uses it together with OutputKeys.INDENT.
   */
  final private String INDENT_AMOUNT = "{http://xml.apache.org/xalan}indent-amount";

  /**
   * The file must exist before initDOM runs, because the tree is parsed straight from disk; a
   * missing file is first replaced by a minimal configuration. Neither step throws: failures go to
   * FFDCFilter and leave domTree null.
   */
  public CommunityDOMParser(String xmlFile)
  {
    file = new File(xmlFile);
    if (!(file.exists())) {
      System.out.println("CommunityDOMP ctor(filename) SNMP configuration XML file was not found in " + xmlFile);
      // The file written here holds only an empty access-control. notification-settings is added
      // on demand by the first subscriber or subscription read, and agent-settings is added only
      // by addSNMPAgentSettingsNode.
      createAndInitializeConfigFile();
    }
    // Created before parsing, so the subscription methods have a manager even when initDOM fails.
    subscriptionManager = new TrapSubscriptionManager();
    initDOM();
  }

  /**
   * Parses the file with a fresh JAXP builder into domTree. Any exception, such as unreadable or
   * malformed XML, is handed to FFDCFilter together with the file and leaves domTree null.
   */
  private void initDOM() {
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // external entities are not resolved while parsing the configuration
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // The builder is created only after the features are set, because a DocumentBuilder takes
      // its settings from the factory at creation time.
      builder = factory.newDocumentBuilder();
      domTree = builder.parse(file);
      LogHelper.log(logger, FINE, CLASS_NAME, "initDOM", "status descriptors DOM: " + domTree);
    } catch (Exception t) {
      // The string literal is the FFDC probe id and the file is passed as extra diagnostic data;
      // nothing is rethrown to the constructor.
      FFDCFilter.processException(t, CLASS_NAME + "initDOM", "109", this, new Object[] { file });
    }
  }

  /**
   * Writes an empty configuration (an snmpConfig with an empty access-control); the agent and
   * notification settings are added on first use.
   */
  private void createAndInitializeConfigFile() {
    try {
      // getAbsoluteFile gives a relative path such as "snmp.xml" a real parent directory, so
      // mkdirs can create the folders before the write.
      if (file.getAbsoluteFile().getParentFile() != null) {
        file.getAbsoluteFile().getParentFile().mkdirs();
      }
      // Overwrites the path with the minimal document in UTF-8. The root must be snmpConfig,
      // because the trap methods require exactly one such element.
      java.nio.file.Files.write(file.toPath(), "<snmpConfig><access-control/></snmpConfig>".getBytes("UTF-8"));
    } catch (IOException t) {
      // An IOException is only reported; the constructor still calls initDOM afterwards, which
      // fails on the missing file and leaves domTree null.
      FFDCFilter.processException(t, CLASS_NAME + "createAndInitializeConfigFile", "115", this, new Object[] { file });
    }
  }

  /**
   * Builds one CommunityBean per distinct community name in three passes. Network values come from
   * com2sec and then com2sec6 elements. Permission and version come from acgroup elements, joined
   * to access elements by group value. A final cleanup drops beans named "?". Elements are found
   * anywhere in the document, not only under access-control. Any exception, such as a com2sec
   * without a source child, goes to FFDCFilter and the list built so far is returned.
   */
  public List<CommunityBean> _getCommunities()
  {
    final String methodName = "_getCommunities";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    NodeList com2SecNodeList = null;
    NodeList com2Sec6NodeList = null;
    NodeList acGroupNodeList = null;
    NodeList accessNodeList = null;
    List<CommunityBean> returnedCommunities = new ArrayList<CommunityBean>();

    try {
      // The call only reads the tree and is made here for tracing; its result does not affect the
      // list.
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Found <agent-settings> node: " + isExistsSNMPAgentSettings());
      com2SecNodeList = domTree.getElementsByTagName("com2sec");
      com2Sec6NodeList = domTree.getElementsByTagName("com2sec6");
      acGroupNodeList = domTree.getElementsByTagName("acgroup");
      accessNodeList = domTree.getElementsByTagName("access");

      returnedCommunities = getCommunityBeanListFromCom2SecNodes(com2SecNodeList, returnedCommunities);

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "PPM After processing <com2sec>, community list size: "
          + returnedCommunities.size());

      // A com2sec6 whose source is "::" leaves the network from the com2sec pass unchanged, so a
      // community added as unrestricted reads back as just ALL_NETWORK_VALUE.
      returnedCommunities = getCommunityBeanListFromCom2SecNodes(com2Sec6NodeList, returnedCommunities);

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "PPM After processing <com2sec6>, community list size: "
          + returnedCommunities.size());

      // process the acGroups and augment the permissions on the Communities already created
      Element acGroup = null;
      NodeList secNameList = null;
      NodeList groupList = null;

      Element secNameEl = null;
      Element groupEl = null;

      // The acgroup secname is matched against community names; createNewCom2Sec stores the
      // community name in both secname and community, which is what lets this join work. The group
      // value, the permission string and version joined by "_", keys the access lookup.
      for (int i = 0; i < acGroupNodeList.getLength(); i++) {

        acGroup = (Element) acGroupNodeList.item(i);

        secNameList = acGroup.getElementsByTagName("secname");
        groupList = acGroup.getElementsByTagName("group");
        // item(0) is null when an acgroup lacks a secname or group child, and the next call then
        // throws, which ends all acgroup processing for this call.
        secNameEl = (Element) secNameList.item(0);
        groupEl = (Element) groupList.item(0);

        String comName = getCharacterDataFromElement(secNameEl);
        String aNetwork = getCharacterDataFromElement(groupEl);

        // finds the corresponding access pair to determine permission
        String permission = iterateAccessListPerAccessGroupForPermissions(accessNodeList, aNetwork);
        String version = iterateAccessListPerAccessGroupForVersion(accessNodeList, aNetwork);

        CommunityBean communityBean = new CommunityBean(comName);
        // The lookup relies on CommunityBean equality for a bean built from the name alone; an
        // acgroup whose secname has no com2sec entry is ignored.
        int communityIndex = returnedCommunities.indexOf(communityBean);
        if (communityIndex != -1) {
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities communityIndex= " + communityIndex);

          communityBean = returnedCommunities.get(communityIndex);

          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities acgroup i=" + i);

          communityBean.setPermissions(permission);
          communityBean.setVersion(version);

          returnedCommunities.set(communityIndex, communityBean);
        }
      }
      /**
       * Cleanup stage - removes the nameless (?) communities that were built from
       * entries without a community name.
       */
      int numberOfNameless = 0;
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "returnedCommunities (before):"
          + returnedCommunities.toString());
      // getCharacterDataFromElement returns "?" for an element without text, so "?" marks beans
      // read from empty community elements; they are counted here and removed below.
      for (int i = 0; i < returnedCommunities.size(); i++) {
        CommunityBean tempCom = returnedCommunities.get(i);
        if (tempCom.getName().equalsIgnoreCase("?")) {
          numberOfNameless++;
        }
      }
      // Each pass removes only the first "?" bean and then breaks, so indexes never shift under
      // the running loop; the outer loop repeats until the count reaches zero.
      while (numberOfNameless > 0) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Processing default nameless communities from Bedrock");
        // remove the defaultCommunities
        for (int i = 0; i < returnedCommunities.size(); i++) {
          CommunityBean tempCom = returnedCommunities.get(i);
          if (tempCom.getName().equalsIgnoreCase("?")) {
            returnedCommunities.remove(i);
            numberOfNameless--;
            break;
          }
        }
      }
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "returnedCommunities (after):"
          + returnedCommunities.toString());
    } catch (Exception t) {
      // Exceptions are not rethrown, so callers cannot tell an empty configuration from a failed
      // read; the partial list is still returned.
      FFDCFilter.processException(t, CLASS_NAME + methodName, "216", this, new Object[] { returnedCommunities });

    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");

    return returnedCommunities;
  }

  /**
   * Returns one TrapSubscriber per trap2sink element. When no notification-settings element
   * exists, it first creates an empty one, which rewrites the file even though this is a read. Any
   * exception, such as a host value with too few parts, goes to FFDCFilter and an empty list is
   * returned, because the result is assigned only after all elements have been parsed.
   */
  public List<TrapSubscriber> _getTrapSubscribers()
  {
    final String methodName = "_getTrapSubscribers";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    NodeList trap2SinkNL = null;
    List<TrapSubscriber> returnedSubscribers = new ArrayList<TrapSubscriber>();

    try {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Found <notification-settings> node: "
          + isExistsSNMPNotificationSettings());
      // When the existence check itself fails it answers true, so no element is added to a tree
      // that could not be read.
      if (!isExistsSNMPNotificationSettings()) { // does not exist - create and append it to the
                                                 // <snmpConfig>
        addSNMPNotificationSettingsNode();
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Added <notification-settings> node");
      }
      // Searches the whole document, so trap2sink elements outside notification-settings are
      // returned too, while _deleteTrapSubscriber removes only those inside it.
      trap2SinkNL = domTree.getElementsByTagName("trap2sink");
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "trap2sinkNL is: "
          + (trap2SinkNL != null ? "not null" : "null"));

      if ((trap2SinkNL != null) && (trap2SinkNL.getLength() != 0)) {
        returnedSubscribers = getTrapSubscribersListFromNodes(trap2SinkNL);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "After processing <trap2sink>, subscriber list size: "
            + returnedSubscribers.size());
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "returnedSubscribers:" + returnedSubscribers.toString());
      } else { // will return an empty list
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with returnedSubscribers empty, size="
            + returnedSubscribers.size());
        return returnedSubscribers;
      }
    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + methodName, "261", this, new Object[] { returnedSubscribers });
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");
    return returnedSubscribers;
  }

  /**
   * Starts from the manager's current list; if the file holds disabledtrap elements, it marks each
   * of their OIDs disabled in the manager and returns the refreshed list. Nothing here re-enables
   * an OID, so an OID leaves the disabled state only when _updateTrapSubscriptionState enables it.
   */
  public List<TrapSubscription> _getTrapSubscriptions() {
    String methodName = "_getTrapSubscriptions";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry");

    // This list is returned unchanged when the file has no disabledtrap elements, and also when an
    // exception is caught below.
    List<TrapSubscription> subscriptions = subscriptionManager.getSubscriptions();
    NodeList disabledTrapNL = null;

    try {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Found <notification-settings> node: "
          + isExistsSNMPNotificationSettings());
      if (!isExistsSNMPNotificationSettings()) { // does not exist - create and append it to the
                                                 // <snmpConfig>
        addSNMPNotificationSettingsNode();
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Added <notification-settings> node");
      }
      // Like the trap2sink lookup, this searches the whole document rather than only
      // notification-settings.
      disabledTrapNL = domTree.getElementsByTagName("disabledtrap");
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "disabledTrapNL is: "
          + (disabledTrapNL != null ? "not null" : "null"));

      if ((disabledTrapNL != null) && (disabledTrapNL.getLength() != 0)) {
        subscriptions = getCurrentTrapSubscriptionStateFromNodes(disabledTrapNL);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName,
            "After processing <disabledtrap>s during get, subscription state list is: " + subscriptions);
      }
      else { // return all traps enabled - which is the default setting
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit with all enabled traps, returnedSubscriptions= "
            + subscriptions);
        return subscriptions;
      }
    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + methodName, "306", this, new Object[] { subscriptions });
    }

    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");
    return subscriptions;
  }

  /**
   * The text content is passed to disableTrapSubscription exactly as stored, with no trimming and
   * no change of case.
   */
  private List<TrapSubscription> getCurrentTrapSubscriptionStateFromNodes(NodeList trap) {
    for (int i = 0; i < trap.getLength(); i++) {
      Node item = trap.item(i);
      String oidToDisable = item.getTextContent();
      subscriptionManager.disableTrapSubscription(oidToDisable);

    }
    return subscriptionManager.getSubscriptions();

  }

  private List<TrapSubscriber> getTrapSubscribersListFromNodes(NodeList trap2SinkNodeList) {
    final String methodName = "getTrapSubscribersListFromNodes";

    TrapSubscriber trap2Sink = null;
    List<TrapSubscriber> returnedSubscribers = new ArrayList<TrapSubscriber>();

    for (int i = 0; i < trap2SinkNodeList.getLength(); i++) {
      trap2Sink = null; // null the reference for this new collection object

      Element trapEl = (Element) trap2SinkNodeList.item(i);

      // Only the first host and community descendants count; a trap2sink missing either one makes
      // item(0) null, and the parse below then throws NullPointerException.
      NodeList hostsList = trapEl.getElementsByTagName("host");
      NodeList communitiesList = trapEl.getElementsByTagName("community");

      Element hostEl = (Element) hostsList.item(0);
      Element communityEl = (Element) communitiesList.item(0);

      String hostAttr = getCharacterDataFromElement(hostEl);
      String commName = null;
      commName = getCharacterDataFromElement(communityEl);
      String port = null;
      String host = null;
      String scheme = null;
      // IPv6 literals contain colons, so only the bracketed form can be split unambiguously; a
      // udp6 value without brackets falls through to the plain split.
      if (hostAttr.startsWith("udp6") && hostAttr.contains(":[")) {
        String scAndHost[] = hostAttr.split(":\\["); /* temp array */
        scheme = scAndHost[0];

        String hostAndPort[] = scAndHost[1].split("\\]:"); /* temp array */
        host = hostAndPort[0];
        port = hostAndPort[1];
      } else {
        String schemeHostPort[] = hostAttr.split(":"); /* temp array */
        scheme = schemeHostPort[0];
        host = schemeHostPort[1];
        port = schemeHostPort[2];
      }
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "returnedSubscribers:" + "Scheme: " + scheme + ", Host: "
          + host + ", Port: " + port);

      trap2Sink = new TrapSubscriber(host, port, commName);
      returnedSubscribers.add(trap2Sink);
    }

    return returnedSubscribers;
  }

  /**
   * Removes the com2sec and com2sec6 nodes of the community and its acgroup node from the
   * configuration file.
   * 
   * @param communityToDelete
   * @return false if the community was not found, true otherwise
   */
  public boolean _deleteCommunity(CommunityBean communityToDelete) {

    final String methodName = "_deleteCommunity";
    boolean ipv4ConfiguredTrue = false;
    boolean ipv6ConfiguredTrue = false;
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry " + Arrays.toString(new Object[] { communityToDelete }));

    List<CommunityBean> returnedCommunities = new ArrayList<CommunityBean>();
    boolean communityExists = false;
    try {

      // Existence is checked against the parsed communities by name, ignoring case; the removal
      // below scans the raw elements again, because the beans do not keep their nodes.
      returnedCommunities = _getCommunities();
      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The returned communities are: "
          + returnedCommunities.toString());
      for (CommunityBean communityFound : returnedCommunities) {
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The current community bean found is called: "
            + communityFound.getName());

        if (communityToDelete.getName().equalsIgnoreCase(communityFound.getName())) {
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "The community called " + communityToDelete.getName()
              + " was found...deleting");
          communityExists = true;
        }
      }

      if (!communityExists) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit The community called "
            + communityToDelete.getName() + " was not found");
        return false;
      }

      // If the community exists, the configuration file should have it
      Element accessControl = (Element) domTree.getElementsByTagName("access-control").item(0);

      NodeList com2SecList = null;
      NodeList com2Sec6List = null;
      NodeList acGroupList = null;

      com2SecList = accessControl.getElementsByTagName("com2sec");
      com2Sec6List = accessControl.getElementsByTagName("com2sec6");
      acGroupList = accessControl.getElementsByTagName("acgroup");

      Node com2Sec = null;
      Node acGroup = null;

      Node communityNode = null;
      Node secNameNode = null;

      String communityName = communityToDelete.getName();
      String secNameAssociated = null;

      List<Node> nodeListToDelete = new ArrayList<Node>();

      // loop over all com2Sec nodes for IPv4
      for (int i = 0; i < com2SecList.getLength(); i++) {
        com2Sec = com2SecList.item(i);
        // findSubNode looks only at direct element children and ignores case, so the community
        // match here ignores case on both the tag and the value.
        communityNode = findSubNode("community", com2Sec);
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The communityNode is: "
            + (communityNode == null ? "null" : communityNode.getTextContent()));

        if (communityNode != null && communityNode.getTextContent().equalsIgnoreCase(communityName)) {
          nodeListToDelete.add(com2Sec);
          ipv4ConfiguredTrue = true;
          // The secname of the first matching entry, IPv4 before IPv6, is the one used to find the
          // acgroup; later matches only add nodes to remove.
          if (secNameAssociated == null) {
            secNameNode = findSubNode("secname", com2Sec);
            secNameAssociated = secNameNode.getTextContent();

            LogHelper.log(logger, FINE, CLASS_NAME, methodName, "found secname to delete: " + secNameAssociated);
          }
        }
      }
      // loop over all com2Sec6 nodes for IPv6
      for (int i = 0; i < com2Sec6List.getLength(); i++) {
        com2Sec = com2Sec6List.item(i);
        communityNode = findSubNode("community", com2Sec);
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The communityNode is: "
            + (communityNode == null ? "null" : communityNode.getTextContent()));

        if (communityNode != null && communityNode.getTextContent().equalsIgnoreCase(communityName)) {
          nodeListToDelete.add(com2Sec);
          ipv6ConfiguredTrue = true;
          if (secNameAssociated == null) {
            secNameNode = findSubNode("secname", com2Sec);
            secNameAssociated = secNameNode.getTextContent();

            LogHelper.log(logger, FINE, CLASS_NAME, methodName, "found secname to delete: " + secNameAssociated);
          }
        }
      }

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "IPv4 community found: " + ipv4ConfiguredTrue
          + ". IPv6 community found: " + ipv6ConfiguredTrue + ". Should never be both true or both false.");

      Node secNameNodeAssociated = null;
      Node acGroupToDelete = null;

      String secname = null;
      // Every acgroup is checked and the last one with a matching secname is kept for removal;
      // each acgroup must have a secname child, or getTextContent throws on null.
      for (int i = 0; i < acGroupList.getLength(); i++) {
        acGroup = acGroupList.item(i);
        secname = null;
        secNameNodeAssociated = null;

        secNameNodeAssociated = findSubNode("secname", acGroup);

        LogHelper.log(logger, FINER, CLASS_NAME, methodName, "secname is: "
            + (secNameNodeAssociated == null ? "null" : secNameNodeAssociated.getTextContent()));

        secname = secNameNodeAssociated.getTextContent();

        // When no acgroup matches, acGroupToDelete stays null and the removeChild below throws
        // after the com2sec nodes have already left the tree; the handler catches it before the
        // file is written, but the in-memory tree keeps those removals.
        if (secname.equalsIgnoreCase(secNameAssociated)) {
          acGroupToDelete = acGroup;
        }
      }
      Node remMe = null;
      // Nodes are collected first and removed afterwards, because the NodeLists from
      // getElementsByTagName are live and would shift while being walked.
      for (int i = 0; i < nodeListToDelete.size(); i++) {
        remMe = nodeListToDelete.get(i);
        remMe = accessControl.removeChild(remMe);

        LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Removed com2sec: " + remMe.getTextContent()
            + ", with host restriction: " + findSubNode("source", remMe).getTextContent());
      }
      remMe = accessControl.removeChild(acGroupToDelete);
      LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Removed acgroup: " + remMe.getTextContent());

      // The file is written once, after every removal succeeded; an exception earlier leaves the
      // file untouched.
      writeDOMTreeToXMLFile(domTree);
      // Re-reads the communities from the tree only to log them; the extra argument is passed to
      // LogHelper separately from the message.
      LogHelper.log(logger, FINER, CLASS_NAME, methodName, "The returned communities are: ",
          Arrays.toString(new Object[] { _getCommunities() }));

    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + methodName, "534", this,
          new Object[] { returnedCommunities });
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    // true is returned whenever the community was found, also when a step above failed and was
    // reported to FFDCFilter.
    return true;
  }

  /**
   * Delete the trap2sink node as a result of the subscriber deletion. The deletion is based on host
   * name.
   * 
   * @param subscriberToDelete
   * @return false if the subscriber is null or was not found, true otherwise
   */
  public boolean _deleteTrapSubscriber(TrapSubscriber subscriberToDelete) {

    final String methodName = "_deleteTrapSubscriber";

    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { subscriberToDelete }));

    // A null subscriber is rejected before any tree access, so no notification-settings element is
    // created for it.
    if (subscriberToDelete == null)
      return false;

    List<TrapSubscriber> returnedSubscribers = new ArrayList<TrapSubscriber>();
    boolean subscriberExists = false;
    try {

      // This read can itself append notification-settings and write the file before any match is
      // known.
      returnedSubscribers = _getTrapSubscribers();
      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The returned trap subscribers are: "
          + returnedSubscribers.toString());
      for (TrapSubscriber communityFound : returnedSubscribers) {
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The current trap subscriber found is called: "
            + communityFound.getHost());

        // Subscribers are identified by host alone, ignoring case; the port and community are not
        // compared.
        if (subscriberToDelete.getHost().equalsIgnoreCase(communityFound.getHost())) {
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "The trap subscriber called "
              + subscriberToDelete.getHost() + " was found...deleting");
          subscriberExists = true;
        }
      }

      if (!subscriberExists) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit The community called "
            + subscriberToDelete.getHost() + " was not found");
        return false;
      }

      // If the subscriber exists, the configuration file should have it
      Element notificationSettings = (Element) domTree.getElementsByTagName("notification-settings").item(0);

      NodeList trap2SinkList = null;

      trap2SinkList = notificationSettings.getElementsByTagName("trap2sink");

      Node trap2Sink = null;
      Node hostNode = null;

      Node remMe = null;

      for (int i = 0; i < trap2SinkList.getLength(); i++) {
        trap2Sink = trap2SinkList.item(i);
        // Each trap2sink here must have a host child; a missing one makes hostNode null and
        // getTextContent throws.
        hostNode = findSubNode("host", trap2Sink);

        LogHelper.log(logger, FINER, CLASS_NAME, methodName, "host is: "
            + (hostNode == null ? "null" : hostNode.getTextContent()));

        String hostAttr = hostNode.getTextContent();
        String hostToDelete = "";
        if (hostAttr.startsWith("udp6") && hostAttr.contains(":[")) {
          String temp[] = hostAttr.split(":\\["); /* temp array */
          String hostAndPort[] = temp[1].split("\\]:"); /* temp array */
          hostToDelete = hostAndPort[0];
        } else {
          String schemeHostPort[] = hostAttr.split(":"); /* temp array */
          hostToDelete = schemeHostPort[1];
        }
        LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Parsed host value: " + hostToDelete);
        if (hostToDelete.equalsIgnoreCase(subscriberToDelete.getHost())) {
          remMe = notificationSettings.removeChild(trap2Sink);

          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Removed: " + remMe.getNodeName() + ", with host: "
              + findSubNode("host", remMe).getTextContent());
        }
      }

      // The file is written even when no trap2sink matched, which rewrites it from the current
      // tree.
      writeDOMTreeToXMLFile(domTree);
      LogHelper.log(logger, FINER, CLASS_NAME, methodName, "The returned trap subscribers are: ",
          Arrays.toString(new Object[] { _getTrapSubscribers() }));

    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + methodName, "641", this,
          new Object[] { returnedSubscribers });
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    // As in _deleteCommunity, true is returned once the host was found among the subscribers, even
    // if the removal failed.
    return true;
  }

  /**
   * Inserts an agent-settings element holding agentaddress ENABLE_AGENT_IPv4_IPv6 just before
   * access-control, writes the file and returns true. It returns false without changes unless
   * there is exactly one snmpConfig. It has no try block, so an snmpConfig without access-control
   * leaves accessControl null and the next line throws NullPointerException to the caller.
   */
  private boolean addSNMPAgentSettingsNode() {
    final String methodName = "addSNMPAgentSettingsNode";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    boolean returnValue = false;
    Element snmpConfig;
    NodeList snmpConfigNL;
    snmpConfigNL = domTree.getElementsByTagName("snmpConfig");
    if (snmpConfigNL.getLength() != 1) {
      returnValue = false;
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "<snmpConfig> amount is: " + snmpConfigNL.getLength()
          + ". Returning " + returnValue);
      return returnValue;
    } else {
      snmpConfig = (Element) snmpConfigNL.item(0);
      if (!snmpConfig.getNodeName().equalsIgnoreCase("snmpConfig")) {
        returnValue = false;
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "snmpConfig node name: " + snmpConfig.getNodeName()
            + ". Returning " + returnValue + ".");
        return returnValue;
      } else {
        NodeList accessControlNodeList = null;
        Element accessControl;
        accessControlNodeList = snmpConfig.getElementsByTagName("access-control");
        // getElementsByTagName finds descendants at any depth, but insertBefore below requires
        // accessControl to be a direct child of snmpConfig, or the DOM throws.
        accessControl = (Element) accessControlNodeList.item(0);
        if (!accessControl.getNodeName().equalsIgnoreCase("access-control")) {
          returnValue = false;
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "access-control node name: "
              + accessControl.getNodeName() + ". Returning " + returnValue + ".");
          return returnValue;
        } else {
          // This is the correct place to add the <agent-settings> configuration node
          // Create the agent settings Nodes
          Element agentSettings = domTree.createElement("agent-settings");
          Element agentAddress = domTree.createElement("agentaddress");

          agentAddress.appendChild(domTree.createTextNode(ENABLE_AGENT_IPv4_IPv6));
          agentSettings.appendChild(agentAddress);

          snmpConfig.insertBefore(agentSettings, accessControl); // insert the default <agent-settings> node

          // The file is rewritten at once, so the new section is stored even if no other change
          // follows.
          writeDOMTreeToXMLFile(domTree);
          returnValue = true;
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
          return returnValue;
        }
      }
    }
  }

  /**
   * Appends an empty notification-settings element as the last child of the single snmpConfig,
   * writes the file and returns true; with zero or several snmpConfig elements it changes nothing
   * and returns false. Callers invoke it only after isExistsSNMPNotificationSettings reports no
   * such element.
   */
  private boolean addSNMPNotificationSettingsNode() {
    final String methodName = "addSNMPNotificationSettingsNode";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    boolean returnValue = false;

    Element snmpConfig;
    NodeList snmpConfigNL;
    snmpConfigNL = domTree.getElementsByTagName("snmpConfig");
    if (snmpConfigNL.getLength() != 1) {
      returnValue = false;
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "<snmpConfig> amount is: " + snmpConfigNL.getLength()
          + ". Returning " + returnValue);
      return returnValue;
    } else {
      snmpConfig = (Element) snmpConfigNL.item(0);
      if (!snmpConfig.getNodeName().equalsIgnoreCase("snmpConfig")) {
        returnValue = false;
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "snmpConfig node name: " + snmpConfig.getNodeName()
            + ". Returning " + returnValue + ".");
        return returnValue;
      } else {
        // This is the correct place to add the <notification-settings> configuration node
        Element notificationSettings = domTree.createElement("notification-settings");

        // insertBefore with a null reference node appends, so the new element becomes the last
        // child of snmpConfig.
        snmpConfig.insertBefore(notificationSettings, null); // insert the default <notification-settings> node
                                                             // to the children of <snmpConfig>

        writeDOMTreeToXMLFile(domTree);
        returnValue = true;
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
        return returnValue;
      }
    }
  }

  /**
   * Returns true when an agent-settings element's first agentaddress descendant holds exactly
   * ENABLE_AGENT_IPv4_IPv6, ignoring case. It returns false when there is no agent-settings
   * element or none holds that value. A missing agentaddress makes item(0) null, the next line
   * throws, and the existing default of true is returned.
   */
  public boolean isExistsSNMPAgentSettings() {
    final String methodName = "isExistsSNMPAgentSettings";
    NodeList agentSettingsNL = null;
    // stays true when the configuration cannot be read
    boolean returnValue = true;
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    List<Node> list = null;
    try {
      list = new ArrayList<Node>();

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "domTree is: " + (domTree == null ? "null" : "not null"));

      agentSettingsNL = domTree.getElementsByTagName("agent-settings");
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "amount of <agent-settings> elements is: "
          + agentSettingsNL.getLength());

      // The count check sits inside the loop, so with several agent-settings elements the SEVERE
      // message is logged once per element; the loop still stops at the first element with the
      // expected value.
      for (int i = 0; i < agentSettingsNL.getLength(); i++) { // should only be 1
        if (agentSettingsNL.getLength() != 1) {
          LogHelper.log(logger, SEVERE, CLASS_NAME, methodName, "amount of <agent-settings> is"
              + agentSettingsNL.getLength());
        }

        Element agentSettings = (Element) agentSettingsNL.item(i);
        Element agentAddress = (Element) agentSettings.getElementsByTagName("agentaddress").item(0);
        if (!agentAddress.getNodeName().equalsIgnoreCase("agentaddress")) {
          returnValue = false;
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "<agentAddress> is not the first element, returning "
              + returnValue);
          return returnValue;
        }

        // An agentaddress without text reads as "?", which never equals the expected value.
        String aValue = getCharacterDataFromElement(agentAddress);

        if (aValue.equalsIgnoreCase(ENABLE_AGENT_IPv4_IPv6)) {
          returnValue = true;
          LogHelper.log(logger, FINE, CLASS_NAME, methodName,
              "After processing <agent-settings>, <agentaddress> is: " + aValue + ". Returning " + returnValue);
          return returnValue;
        }
      }
      returnValue = false;
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "about to return a default of " + returnValue);
    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + methodName, "802", this, new Object[] { list });
      LogHelper.log(logger, SEVERE, CLASS_NAME, methodName,
          "There was an DOM Parsing error attempting to determine if <agent-settings> exist in this configuration");
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    return returnValue;
  }

  /**
   * Answers false only when the tree has no notification-settings element. One or several elements
   * give true, and so does an exception such as a null domTree, after it is logged and sent to
   * FFDCFilter. Callers treat false as the signal to add the element, so a tree that cannot be
   * read never triggers an add.
   */
  public boolean isExistsSNMPNotificationSettings() {
    final String methodName = "isExistsSNMPNotificationSettings";
    NodeList notificationSettingsNL = null;
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry ");

    try {

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "domTree is: " + (domTree == null ? "null" : "not null"));

      notificationSettingsNL = domTree.getElementsByTagName("notification-settings");
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "amount of <notification-settings> elements is: "
          + notificationSettingsNL.getLength() + ". Should be 1");
      if (notificationSettingsNL.getLength() == 0) {
        LogHelper.log(logger, SEVERE, CLASS_NAME, methodName, "exit without expected <notification-settings> element");
        return false;
      }
      LogHelper
          .log(logger, FINE, CLASS_NAME, methodName,
              "Found expected <notification-settings> element. Processing continues");
    } catch (Exception t) {
      LogHelper
          .log(logger, SEVERE, CLASS_NAME, methodName,
              "There was an DOM Parsing error attempting to determine if <notification-settings> exist in this configuration");
      FFDCFilter.processException(t, CLASS_NAME + methodName, "855", this, new Object[] {});
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    return true;

  }

  /**
   * Adds the com2sec and/or com2sec6 nodes and the acgroup node for the community to the
   * configuration file, together with the access and view nodes when they are missing.
   * 
   * @param communityToAdd
   * @return false if the community already exists, true otherwise
   * @throws Exception
   */
  public boolean _addCommunity(CommunityBean communityToAdd) throws Exception {

    final String methodName = "_addCommunity";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry " + Arrays.toString(new Object[] { communityToAdd }));

    List<CommunityBean> returnedCommunities = new ArrayList<CommunityBean>();
    try {

      // Names are compared ignoring case, so "Public" counts as a duplicate of "public" and the
      // method returns false without touching the tree.
      returnedCommunities = _getCommunities();

      Iterator<CommunityBean> it = returnedCommunities.iterator();
      while (it.hasNext()) {
        CommunityBean b = it.next();
        if (communityToAdd.getName().equalsIgnoreCase(b.getName())) {
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "The Community called " + communityToAdd.getName()
              + " already exists!");
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
          return false;
        }
      }

      // The new nodes go under the first access-control element; without one, the file is treated
      // as invalid and the exception is rethrown to the caller after FFDC reporting.
      NodeList accessNodeList = domTree.getElementsByTagName("access-control");

      if ((accessNodeList == null) || (accessNodeList.getLength() < 1)) {

        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      Element accessControlNode = (Element) accessNodeList.item(0);

      Node acGroupNode = null;
      Node viewNoneNode = null;
      Node viewAllNode = null;
      Node existingAccessNewNode = null;
      Node removedNode = null;
      // All com2sec and com2sec6 nodes are built, and every host resolved, before anything is
      // appended, so an unknown host throws UnknownHostException while the tree is still
      // unchanged.
      ArrayList<Node> secNodeList = createNewCom2Sec(communityToAdd);

      String secNameInterim = null;
      Node existingNewComSecNodeToAccessGroup = null;
      Node tempNode = null;

      // appendChild returns the node it added; the first one is kept so that its secname, the
      // community name, can label the acgroup.
      for (Iterator<Node> iterator = secNodeList.iterator(); iterator.hasNext();) { // handle n com2sec and com2sec6 nodes

        tempNode = iterator.next();
        removedNode = accessControlNode.appendChild(tempNode);
        if (existingNewComSecNodeToAccessGroup == null) {
          existingNewComSecNodeToAccessGroup = removedNode;
        }
        LogHelper.log(logger, FINE, CLASS_NAME, methodName,
            "list: com2sec.secname = " + findSubNode("secname", tempNode).getTextContent());
      }
      // A network that yields no nodes, such as "," which String.split turns into an empty array,
      // leaves the kept node null, and findSubNode then throws NullPointerException.
      secNameInterim = findSubNode("secname", existingNewComSecNodeToAccessGroup).getTextContent();

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "com2sec.secname = " + secNameInterim);

      // The group value joins the bean's permission string and version with "_"; for example
      // "rocommunity" and a version such as "v2c" give "rocommunity_v2c". Permissions are decoded
      // from this prefix when an access element is created.
      acGroupNode = createNewACGroup(communityToAdd, secNameInterim);

      removedNode = accessControlNode.appendChild(acGroupNode);

      String acGroupStringValue = findSubNode("group", removedNode).getTextContent();

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "acgroup.group = " + acGroupStringValue);

      // Communities with the same permission and version share one access element, so a new one is
      // created only when no access element already has this group; the returned node is the
      // matching group child and serves here only as a found or not-found flag.
      Node existingAccessNode = findExisitingAccessSubNode(acGroupStringValue, accessControlNode);

      if (existingAccessNode == null) { // need to create new access node to append to access-control
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "Create new access node of type: " + acGroupStringValue);
        // The access element's read and write values come from decodePermission on the group
        // prefix; for example a group starting with "rwcommunity_" gives all and all.
        existingAccessNewNode = createNewAccessNode(communityToAdd, acGroupStringValue);
        removedNode = accessControlNode.appendChild(existingAccessNewNode);
        // for debugging purposes:
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "CommunityDOMP _addCommunity newAccessNode = "
            + existingAccessNewNode);
      }

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "CommunityDOMP _addCommunity existingAccessNode = "
          + (existingAccessNode == null ? "null" : existingAccessNode));

      // Figure out which view nodes need to be added
      // and where to add them
      Node existingViewAllNode = findExisitingViewSubNode(ALL_PERMISSION, accessControlNode);
      // check for "any" existing nodes that have these view nodes

      // If no [all] view node exists
      if (existingViewAllNode == null) { // need to create new group node to append
        // The views "all" (included) and "none" (excluded) are created once per access-control and
        // then shared by every community; the lookup checks vname among direct children only.
        viewAllNode = createNewViewNode(ALL_PERMISSION);
        removedNode = accessControlNode.appendChild(viewAllNode);
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "Created new view node: " + removedNode);
      }
      // for debugging purposes:
      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "CommunityDOMP _addCommunity exisitingViewNoneNode = "
          + (existingViewAllNode == null ? "null" : existingViewAllNode));

      // The "none" view is checked separately, so a configuration holding only one of the two
      // views gets just the missing one.
      Node exisitingViewNoneNode = findExisitingViewSubNode(NONE_PERMISSION, accessControlNode);
      // check for "any" existing nodes that have these view nodes

      // If no [none] view node exists
      if (exisitingViewNoneNode == null) { // need to create new view node to append
        viewNoneNode = createNewViewNode(NONE_PERMISSION);
        removedNode = accessControlNode.appendChild(viewNoneNode);
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "Created new view node: " + removedNode);
      }

      // for debugging purposes:
      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "CommunityDOMP _addCommunity exisitingViewNoneNode = "
          + (exisitingViewNoneNode == null ? "null" : exisitingViewNoneNode));

      /** write the content into xml file * */
      writeDOMTreeToXMLFile(domTree);


    } catch (Exception t) {
      // The failure is reported and rethrown so the caller sees errors such as
      // UnknownHostException or an invalid file; nodes appended before the failure remain in the
      // in-memory tree and are written by the next successful change.
      FFDCFilter.processException(t, CLASS_NAME + methodName, "999", this, new Object[] { communityToAdd });
      throw t;
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    return true;
  }

  /**
   * Add a new trap2sink node based on the incoming TrapSubscriber bean object
   * 
   * @param subscriberToAdd
   * @return false if a subscriber with the same host already exists, true otherwise
   * @throws Exception
   */
  public boolean _addTrapSubscriber(TrapSubscriber subscriberToAdd) throws Exception {
    final String methodName = "_addTrapSubscriber";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry " + Arrays.toString(new Object[] { subscriberToAdd }));

    List<TrapSubscriber> returnedSubscribers = new ArrayList<TrapSubscriber>();
    try {

      // Reading the subscribers first makes sure a notification-settings element exists, writing
      // the file if one had to be added, before the duplicate check.
      returnedSubscribers = _getTrapSubscribers();

      Iterator<TrapSubscriber> it = returnedSubscribers.iterator();
      while (it.hasNext()) {
        TrapSubscriber b = it.next();
        // A subscriber counts as a duplicate when its host matches ignoring case, whatever its
        // port or community, and the method then returns false.
        if (subscriberToAdd.getHost().equalsIgnoreCase(b.getHost())) {
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "The Trap subscriber located at host: "
              + subscriberToAdd.getHost() + " already exists!");
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
          return false;
        }
      }

      NodeList snmpConfigNodeList = domTree.getElementsByTagName("snmpConfig");

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<snmpConfig> containing nodeList size (should be 1): "
          + snmpConfigNodeList.getLength());
      // Exactly one snmpConfig element is required; zero or several are rejected with an exception
      // that is rethrown to the caller.
      if (snmpConfigNodeList.getLength() != 1) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      // getChildNodes also returns text nodes, so this list is non-empty for any snmpConfig with
      // at least one child node; it is only traced and tested for emptiness.
      NodeList children = ((Element) snmpConfigNodeList.item(0)).getChildNodes();

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<snmpConfig> children printout");
      for (int j = 0; j < children.getLength(); j++) {
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<" + children.item(j) + ">");
      }
      if ((children == null) || (children.getLength() == 0)) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      NodeList notificationSettingsNodeList = domTree.getElementsByTagName("notification-settings");

      // An empty list is not rejected here; item(0) is then null, and appending below throws
      // NullPointerException, which is rethrown.
      if ((notificationSettingsNodeList == null) || (notificationSettingsNodeList.getLength() > 1)) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      Element existingNotificationSettingsNode = (Element) notificationSettingsNodeList.item(0);

      // Resolves the host to choose udp or udp6 and may throw UnknownHostException with a
      // localized message, before anything is attached to the tree.
      Node trap2Sink = createNewTrap2Sink(subscriberToAdd);

      String hostTextValue = findSubNode("host", trap2Sink).getTextContent();

      // Trap2Sink added to snmp configNode
      existingNotificationSettingsNode.appendChild(trap2Sink);

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "added trap2sink.host = " + hostTextValue);

      /** write the content into xml file * */
      writeDOMTreeToXMLFile(domTree);


    } catch (Exception t) {
      FFDCFilter
          .processException(t, CLASS_NAME + methodName, "1078", this, new Object[] { subscriberToAdd });
      throw t;
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    return true;
  }

  /**
   * Enables or disables the trap subscription of the given OID. A disabled trap is stored as a
   * disabledtrap element of the notification-settings node; enabling removes that element.
   *
   * @param OID
   * @param enable
   * @return true
   */
  public boolean _updateTrapSubscriptionState(String OID, boolean enable) {
    final String methodName = "_updateTrapSubscriptionState";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "entry - OID=" + OID + ", enabled=" + enable);

    List<TrapSubscription> updatedList = new ArrayList<TrapSubscription>();
    try {

      // The structure checks match _addTrapSubscriber, but failures here are only reported to
      // FFDCFilter and the method still returns true.
      NodeList snmpConfigNodeList = domTree.getElementsByTagName("snmpConfig");

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<snmpConfig> containing nodeList size (should be 1): "
          + snmpConfigNodeList.getLength());
      if (snmpConfigNodeList.getLength() != 1) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      NodeList children = ((Element) snmpConfigNodeList.item(0)).getChildNodes();

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<snmpConfig> children printout");
      for (int j = 0; j < children.getLength(); j++) {
        LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "<" + children.item(j) + ">");
      }
      if ((children == null) || (children.getLength() == 0)) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      // The element is created on demand so that a first disable has somewhere to go; this writes
      // the file once before the real change.
      if (!isExistsSNMPNotificationSettings()) { // does not exist - create and append it to the
                                                 // <snmpConfig>
        addSNMPNotificationSettingsNode();
      }
      NodeList notificationSettingsNodeList = domTree.getElementsByTagName("notification-settings");

      if ((notificationSettingsNodeList == null) || (notificationSettingsNodeList.getLength() > 1)) {
        throw new Exception(
            "The SNMP configuration XML file being read is in an invalid format. Please contact your system administrator to address this.");
      }

      Element existingNotificationSettingsNode = (Element) notificationSettingsNodeList.item(0);

      // Find the matching TrapSubscription from all of the TrapSubscriptions
      updatedList = _getTrapSubscriptions();
      // _getTrapSubscriptions above first copies every disabledtrap in the file into the manager,
      // and only OIDs the manager lists are accepted, matched ignoring case.
      TrapSubscription foundTs = null;
      boolean subscriptionFound = false;

      for (Iterator<TrapSubscription> it = updatedList.iterator(); it.hasNext();) {
        foundTs = it.next();
        if (OID.equalsIgnoreCase(foundTs.getOid())) {
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, "The Trap subscription: " + foundTs.getOid()
              + ", found with state enable=" + enable);
          subscriptionFound = true;
          break;
        }
      }

      // unknown OID - nothing is changed
      if (!subscriptionFound) {
        // An unknown OID changes neither the file nor the manager and still returns true, so
        // callers cannot tell it apart from a successful update.
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");
        return true;
      }

      if (enable) { // if enabled - then remove the matching DisabledTrap node from the children of <notification-settings>

        // Only disabledtrap elements inside the chosen notification-settings element are searched.
        NodeList disabledTrapNodesOfExistingNotificationSettingsNodeList =
            existingNotificationSettingsNode.getElementsByTagName("disabledtrap");

        Element disabledTrapNode;
        // remove the disabledtrap element from the children of <notification-settings>
        for (int index = 0; index < disabledTrapNodesOfExistingNotificationSettingsNodeList.getLength(); index++) {

          disabledTrapNode = (Element) disabledTrapNodesOfExistingNotificationSettingsNodeList.item(index);
          Node disabledTrapNodeTmp = disabledTrapNode;
          String existingOID = disabledTrapNodeTmp.getTextContent();


          // The loop removes at most one element and then stops, so an OID that was disabled twice
          // keeps one disabledtrap in the file. When enabling the first constant OID, a stored
          // second constant is also accepted, matching the substitution made when disabling.
          if (OID.equalsIgnoreCase(existingOID)) {
            LogHelper.log(logger, FINER, CLASS_NAME, methodName, "found trap to re-enable: "
                + (existingOID == null ? "null" : existingOID));
            Node remMe = null;
            remMe = existingNotificationSettingsNode.removeChild(disabledTrapNode);
            LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Removed: " + remMe.getNodeName() + ", with oid: "
                + remMe.getTextContent() + ", which re-enables the trap");
            break;
          }
          // Special lookup for workaround
          else if (OID.equalsIgnoreCase(snmpShutDownCorrectOID) && existingOID.equalsIgnoreCase(snmpShutDownWorkingOID)) {
            LogHelper.log(logger, FINER, CLASS_NAME, methodName, "found trap to re-enable: "
                + (existingOID == null ? "null" : existingOID));
            Node remMe = null;
            remMe = existingNotificationSettingsNode.removeChild(disabledTrapNode);
            LogHelper.log(logger, FINER, CLASS_NAME, methodName, "Removed: " + remMe.getNodeName() + ", with oid: "
                + remMe.getTextContent() + ", which re-enables the trap for OID: " + OID);
            break;
          }

        }
      } else { // if not enabled - then add new DisabledTrap node at end of children of
               // <notification-settings>
        Element disabledTrapNode = domTree.createElement("disabledtrap");

        // required workaround for Bedrock
        String OID2Write = OID;
        // Disabling the first constant OID stores the second one instead; the enable branch above
        // accepts either value when removing.
        if (OID.equalsIgnoreCase(snmpShutDownCorrectOID)) {
          OID2Write = snmpShutDownWorkingOID;
        }

        disabledTrapNode.setTextContent(OID2Write);
        // No check is made for an existing disabledtrap with the same text, so disabling an OID
        // twice appends two elements.
        existingNotificationSettingsNode.appendChild(disabledTrapNode);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Added <disabledtrap>" + OID2Write
            + "</disabledtrap> to the end of chidren of <notification-settings>. This disables the trap for OID: "
            + OID);
      }

      /** write the content into xml file * */
      writeDOMTreeToXMLFile(domTree);
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Commited DOM updates to XML");

      // The manager is updated only after the file write, and with the OID as passed rather than
      // the substituted one.
      if (enable) {
        subscriptionManager.enableTrapSubscription(OID);
      }
      else {
        subscriptionManager.disableTrapSubscription(OID);
      }
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit - updated Trap Subscriptions: "
          + subscriptionManager);
      return true;

    } catch (Exception t) {
      // Any failure, including the invalid-format exceptions thrown above, is only reported here,
      // and true is returned as on success.
      FFDCFilter.processException(t, CLASS_NAME + methodName, "1239", this, new Object[] { updatedList });
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit");

    return true;
  }

  private Node createNewTrap2Sink(TrapSubscriber subscriberToAdd) throws UnknownHostException {

    final String methodName = "createNewTrap2Sink";

    int ipVersion = 0; // 0 indicates IPv4. 1 indicates IPv6. Initializing to IPv4 asserted
    InetAddress inetAddress = null; // determine what IP address is passed in.

    Element trap2Sink = null;

    Element hostEl = null;
    Element communityEl = null;

    String scheme = "udp";
    // host and post hold the separators placed before and after the address; for an IPv6 literal
    // they become ":[" and "]:", so the colons inside the address stay apart from the port
    // separator.
    String host = ":";
    String post = ":";

    LogHelper.log(logger, FINEST, CLASS_NAME, methodName,
        "Building trap subscriber for host: " + subscriberToAdd.getHost());

    try {

      // Literal addresses are parsed without a lookup, while a name goes through the system
      // resolver, so this call can block and fails for names that do not resolve.
      inetAddress = InetAddress.getByName(subscriberToAdd.getHost().split("/")[0]);

      // getAddress has 4 bytes for an IPv4 result and 16 for an IPv6 result; only the 16-byte case
      // sets ipVersion, so every other result is written as udp.
      if (inetAddress.getAddress().length == 4) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress() + " is an IPv4 Address");

      } else if (inetAddress.getAddress().length == 16) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress() + " is an IPv6 Address");
        ipVersion = 1;
      } else
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress()
            + " is neither an IPv4 nor IPv6 Address");

      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "resolved host name is: " + inetAddress.getHostName());

    } catch (java.net.UnknownHostException e) {
      // The original exception goes to FFDCFilter, then a message in the current user's language
      // is looked up so that the UnknownHostException thrown to the caller carries readable text.
      FFDCFilter.processException(e, CLASS_NAME + methodName, "1282", this, new Object[] { subscriberToAdd });
      LogHelper.log(logger, WARNING, CLASS_NAME, methodName, "Host: " + subscriberToAdd.getHost()
          + " is not a known host");
      String error = null;
      try {
        // retrieve message to show to user
        String lang = (String) GlobalContext.zget("/user/lang");
        error =
            MessageUtils.message(lang, "tasks.assimilation.error.hostname.notfound",
                Arrays.asList(subscriberToAdd.getHost()));
      } catch (IOException e1) {
        // If the message lookup fails with IOException, the original UnknownHostException is
        // rethrown instead.
        throw e;
      }
      // Now propagate the exception up
      throw new UnknownHostException(error);

    }

    trap2Sink = domTree.createElement("trap2sink");
    hostEl = domTree.createElement("host");
    communityEl = domTree.createElement("community");

    if (ipVersion != 0)
      scheme = "udp6";

    // Brackets are added only when the host text itself contains ":", so a host name that resolves
    // to IPv6 gets no brackets, e.g. "udp6:snmphost:162".
    if (ipVersion != 0 && subscriberToAdd.getHost().contains(":")) {
      host += "[";
      post = "]" + post;
    }

    // The host is stored exactly as given, including any "/" suffix that was stripped only for
    // resolution; getTrapSubscribersListFromNodes and _deleteTrapSubscriber later parse this same
    // text.
    hostEl.appendChild(domTree.createTextNode(scheme + host + subscriberToAdd.getHost() + post + subscriberToAdd.getPort()));
    communityEl.appendChild(domTree.createTextNode(subscriberToAdd.getCommName()));
    trap2Sink.appendChild(hostEl);
    trap2Sink.appendChild(communityEl);

    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Added IPv6 host restriction ::");

    return trap2Sink;

  }

  /**
   * Builds a detached view element with vname, type and oid children. "all" gets type "included",
   * "none" gets "excluded", and any other name gets an empty type element. The oid text is always
   * ".1".
   */
  private Node createNewViewNode(String permission) {
    Element view = domTree.createElement("view");
    Element vName = domTree.createElement("vname");
    Element type = domTree.createElement("type");
    Element oid = domTree.createElement("oid");

    vName.appendChild(domTree.createTextNode(permission));
    if (permission.equalsIgnoreCase(ALL_PERMISSION)) {
      type.appendChild(domTree.createTextNode("included"));
    } else if (permission.equalsIgnoreCase(NONE_PERMISSION)) {
      type.appendChild(domTree.createTextNode("excluded"));
    }
    oid.appendChild(domTree.createTextNode(".1"));
    view.appendChild(vName);
    view.appendChild(type);
    view.appendChild(oid);

    return view;
  }

  /**
   * Returns the last view element among access-control's direct children whose vname child equals
   * the given name ignoring case, or null; views nested deeper are not seen. A non-element
   * argument is rejected with an exception.
   */
  private Node findExisitingViewSubNode(String view, Element accessControlNode) throws Exception {
    final String methodName = "findExisitingViewSubNode";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { view, "accessControlNode" }));

    // first check if it is a proper Element type
    if (accessControlNode.getNodeType() != Node.ELEMENT_NODE) {
      throw new Exception("Error: Expected a node of ELEMENT type");
    }

    if (!accessControlNode.hasChildNodes()) {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit Access control node has no sub-nodes");
      return null;
    }

    // if it does have child elements, check to see which one matches the element name desired
    NodeList candidateNodes = accessControlNode.getChildNodes();
    Node subNode;
    Node accessChildToReturn = null;
    for (int i = 0; i < candidateNodes.getLength(); i++) {

      subNode = candidateNodes.item(i);
      // if the sub-node is a view element, look for a vname child with the requested value
      if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().equalsIgnoreCase("view")) {

        for (int j = 0; j < subNode.getChildNodes().getLength(); j++) {
          Node temSubNode = subNode.getChildNodes().item(j);
          if (temSubNode.getNodeName().equalsIgnoreCase("vname")) {
            if (temSubNode.getTextContent().equalsIgnoreCase(view)) {
              accessChildToReturn = subNode;
            }
          }
        }
      }

    }

    if (accessChildToReturn != null) {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName,
          "exit CommunityDOMParser findExisitingViewSubNode accessChildToReturn"
              + accessChildToReturn.getTextContent());
    } else {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName,
          "exit CommunityDOMParser findExisitingViewSubNode accessChildToReturn is null");
    }

    return accessChildToReturn;
  }

  /**
   * Creates a new access node for the given group
   * 
   * @param bean
   *          - used for the SNMP version (secmodel)
   * @param groupName
   *          - the acgroup.group value; read and write permissions are derived from it
   * @return
   */
  private Node createNewAccessNode(CommunityBean bean, String groupName) {
    Element accessEl = null;
    Element groupEl = null;
    Element secModelEl = null;
    Element readEl = null;
    Element writeEl = null;

    accessEl = domTree.createElement("access");
    groupEl = domTree.createElement("group");
    secModelEl = domTree.createElement("secmodel");
    readEl = domTree.createElement("read");
    writeEl = domTree.createElement("write");

    groupEl.appendChild(domTree.createTextNode(groupName));
    secModelEl.appendChild(domTree.createTextNode(bean.getVersion()));

    // decodePermission returns read then write, so index 0 fills read and index 1 fills write; for
    // example "rocommunity_v2c" gives "all" and "none", and a group without "_" makes it throw.
    List<String> permissionsList = decodePermission(groupName);

    readEl.appendChild(domTree.createTextNode(permissionsList.get(0)));
    writeEl.appendChild(domTree.createTextNode(permissionsList.get(1)));

    accessEl.appendChild(groupEl);
    accessEl.appendChild(secModelEl);
    accessEl.appendChild(readEl);
    accessEl.appendChild(writeEl);

    return accessEl;
  }

  /**
   * Builds a detached acgroup with group, secmodel and secname children. The group value joins
   * permissions and version with "_", so a bean whose permissions are null gives "null_" plus the
   * version, which decodePermission maps to none and none.
   */
  private Node createNewACGroup(CommunityBean bean, String secNameInterim) {
    Element acGroupEl = null;
    Element groupEl = null;
    Element secModelEl = null;
    Element secNameEl = null;

    acGroupEl = domTree.createElement("acgroup");
    groupEl = domTree.createElement("group");
    secModelEl = domTree.createElement("secmodel");
    secNameEl = domTree.createElement("secname");

    String groupStr = bean.getPermissions() + "_" + bean.getVersion();
    groupEl.appendChild(domTree.createTextNode(groupStr));
    secModelEl.appendChild(domTree.createTextNode(bean.getVersion()));
    secNameEl.appendChild(domTree.createTextNode(secNameInterim));
    acGroupEl.appendChild(groupEl);
    acGroupEl.appendChild(secModelEl);
    acGroupEl.appendChild(secNameEl);
    return acGroupEl;
  }

  // can return a com2sec and a com2sec6 node per host restriction
  private ArrayList<Node> createNewCom2Sec(CommunityBean bean) throws UnknownHostException {
    final String methodName = "createNewCom2Sec";

    InetAddress inetAddress = null; // determine what IP address is passed in.

    Element com2SecSink = null;
    Element secName = null;
    Element source = null;
    Element communityIn = null;

    Element com2Sec6Sink = null;
    Element secName6 = null;
    Element source6 = null;
    Element communityIn6 = null;
    ArrayList<Node> com2SecNodeList = new ArrayList<Node>();
    // Entries are not trimmed, so "a, b" keeps the leading space of " b" both for resolution and
    // in the stored source.
    String[] hostRestriction = bean.getNetwork().split(",");

    LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "The hostRestriction total is: " + hostRestriction.length
        + " for community: " + bean.getName());

    for (int i = 0; i < hostRestriction.length; i++) {
      inetAddress = null; // determine what IP address is passed in.

      LogHelper.log(logger, FINEST, CLASS_NAME, methodName, "hostRestriction[" + i + "]: "
          + ((hostRestriction[i].equalsIgnoreCase("") || hostRestriction[i].equalsIgnoreCase(ALL_NETWORK_VALUE)) ? "blank"
              : hostRestriction[i]));

      // The mask after "/" is dropped only for resolution; the stored source keeps it.
      try {
        // check if IPv4 or IPv6 and process accordingly
        // strip off the netmask mask for the IP address
        inetAddress = InetAddress.getByName(processCommunityNetwork(hostRestriction[i]).split("/")[0]);

        if (inetAddress.getAddress().length == 4)
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress() + " is an IPv4 Address");

        else if (inetAddress.getAddress().length == 16) {
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress() + " is an IPv6 Address");
        } else
          LogHelper.log(logger, FINE, CLASS_NAME, methodName, inetAddress.getHostAddress()
              + " is neither an IPv4 nor IPv6 Address");

        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "resolved host name is: " + inetAddress.getHostName());

      } catch (java.net.UnknownHostException e) {
        // As in createNewTrap2Sink, the failure is reported and turned into an
        // UnknownHostException with a localized message; the nodes built so far are discarded,
        // since none of them is attached to the tree yet.
        FFDCFilter.processException(e, CLASS_NAME + methodName, "1510", this, new Object[] { bean });
        LogHelper.log(logger, WARNING, CLASS_NAME, methodName,
            "The IP address of the host " + hostRestriction[i] + " could not be determined.");
        String error = null;
        try {
          // retrieve message to show to user
          String lang = (String) GlobalContext.zget("/user/lang");
          error =
              MessageUtils.message(lang, "tasks.assimilation.error.hostname.notfound",
                  Arrays.asList(hostRestriction[i]));
        } catch (IOException e1) {
          throw e;
        }
        // Now propagate the exception up
        throw new UnknownHostException(error);

      }
      // IPv6 addresses go into a com2sec6 node, all others into a com2sec node
      if (inetAddress.getAddress().length == 16) {
        // Only the length of the resolved address decides the element, so a name that resolves to
        // IPv6 also lands in com2sec6.
        com2SecSink = domTree.createElement("com2sec6");
      } else {
        com2SecSink = domTree.createElement("com2sec");
      }
      secName = domTree.createElement("secname");
      source = domTree.createElement("source");
      communityIn = domTree.createElement("community");

      secName.appendChild(domTree.createTextNode(bean.getName()));
      source.appendChild(domTree.createTextNode(processCommunityNetwork(hostRestriction[i])));
      communityIn.appendChild(domTree.createTextNode(bean.getName()));

      com2SecSink.appendChild(secName);
      com2SecSink.appendChild(source);
      com2SecSink.appendChild(communityIn);
      com2SecNodeList.add(com2SecSink);

      // add the default IPv6 value if no restriction was explicitly specified
      if ((hostRestriction.length == 1)
          && (hostRestriction[i].equalsIgnoreCase("") || hostRestriction[i].equalsIgnoreCase(ALL_NETWORK_VALUE))) {
        // The extra com2sec6 is built only when the whole network is one unrestricted entry, so
        // that community also gets an IPv6 "::" entry; a list mixing an unrestricted entry with
        // others gets no "::" node.
        com2Sec6Sink = domTree.createElement("com2sec6");
        secName6 = domTree.createElement("secname");
        source6 = domTree.createElement("source");
        communityIn6 = domTree.createElement("community");
        secName6.appendChild(domTree.createTextNode(bean.getName()));
        source6.appendChild(domTree.createTextNode(ALL_HOSTS_IPv6));
        communityIn6.appendChild(domTree.createTextNode(bean.getName()));
        com2Sec6Sink.appendChild(secName6);
        com2Sec6Sink.appendChild(source6);
        com2Sec6Sink.appendChild(communityIn6);
        com2SecNodeList.add(com2Sec6Sink);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "Added IPv6 host restriction " + ALL_HOSTS_IPv6);

      }
    }
    // The order follows the entries, with the extra com2sec6 right after its com2sec;
    // _addCommunity takes the secname of the first node for the acgroup.
    return com2SecNodeList;
  }

  private List<CommunityBean> getCommunityBeanListFromCom2SecNodes(NodeList com2SecNodeList,
      List<CommunityBean> returnedCommunities) {
    final String methodName = "getCommunityBeanListFromCom2SecNodes";
    CommunityBean bean = null;

    for (int i = 0; i < com2SecNodeList.getLength(); i++) {
      bean = new CommunityBean();

      Element com2SecEl = (Element) com2SecNodeList.item(i);

      NodeList communitiesList = com2SecEl.getElementsByTagName("community");
      NodeList networkList = com2SecEl.getElementsByTagName("source");

      Element communityEl = (Element) communitiesList.item(0);
      Element networkEl = (Element) networkList.item(0);

      // Only the name is set before contains and indexOf run, so matching rests on CommunityBean
      // equality for a bean that carries just a name.
      bean.setName(getCharacterDataFromElement(communityEl));

      if (!bean.getName().equalsIgnoreCase("?")) { // name is populated - do not process default
                                                   // empty nodes

        if (returnedCommunities.contains(bean)) {
          // already added to the returnedCommunities List
          // now update the network value
          String newNetworkStr = null;

          // A com2sec without a source child makes networkEl null, and this call throws, which
          // ends the whole read in _getCommunities.
          if (getCharacterDataFromElement(networkEl).equalsIgnoreCase(ALL_HOSTS)|| getCharacterDataFromElement(networkEl).equalsIgnoreCase(ALL_HOSTS_IPv6))
            newNetworkStr = ALL_NETWORK_VALUE;
          else
            newNetworkStr = getCharacterDataFromElement(networkEl);

          // retrieve the network value collected so far for this community
          int indexOfCurrentElement = returnedCommunities.indexOf(bean);
          // The stored bean holds the network collected so far from earlier elements of this pass
          // and the previous one.
          String oldNetworkPostfix = returnedCommunities.get(indexOfCurrentElement).getNetwork();

          String mergedNetworkStr = oldNetworkPostfix;

          // an ALL HOSTS ALLOWED value leaves the collected network value unchanged, any other
          // value is appended with a "," prefix
          if (!newNetworkStr.equalsIgnoreCase(ALL_NETWORK_VALUE))
            mergedNetworkStr = oldNetworkPostfix + "," + newNetworkStr;

          // The new bean replaces the stored one below and carries only name and network, so
          // nothing else set on the stored bean is kept; _getCommunities sets permissions and
          // version only after both passes.
          bean.setNetwork(mergedNetworkStr);
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities (update with new network):"
              + bean.toString());
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "com2secNodeList i=" + i);
          int index = returnedCommunities.indexOf(bean);
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities index/returnedCIndex="
              + indexOfCurrentElement + "," + index);

          returnedCommunities.set(index, bean);

        } else { // NOT already added to the returnedCommunities List
          // update the returnedCommunities list with the new bean object
          bean.setNetwork((getCharacterDataFromElement(networkEl).equalsIgnoreCase(ALL_HOSTS) || getCharacterDataFromElement(networkEl).equalsIgnoreCase(ALL_HOSTS_IPv6)) ? ALL_NETWORK_VALUE : getCharacterDataFromElement(networkEl));
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities (add):" + bean.toString());
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "com2secNodeList i=:" + i);
          // New names are appended, so the list keeps the order in which names first appear.
          returnedCommunities.add(bean);
          int index = returnedCommunities.indexOf(bean);
          LogHelper.log(logger, FINER, CLASS_NAME, methodName, "returnedCommunities index=" + index);

        }
      } // end of outer if (skipping Nodes with no values)
    } // end of for loop

    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "returnedCommunities (so far):"
        + returnedCommunities.toString());

    return returnedCommunities;
  }

  private String processCommunityNetwork(String hostRestriction) {

    final String methodName = "processCommunityNetwork";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry Network value passed in: " + Arrays.toString(new Object[] { hostRestriction }));

    String returnValue = null;

    if (hostRestriction.equalsIgnoreCase("") || hostRestriction.equalsIgnoreCase(ALL_NETWORK_VALUE)) {
      returnValue = ALL_HOSTS;
    }

    else
      returnValue = hostRestriction;

    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "exit Value to return is : " + Arrays.toString(new Object[] { returnValue }));

    return returnValue;
  }

  private File getFile() {
    return file;
  }

  /**
   * Serializes the whole document over the file with two-space indentation and no XML declaration.
   * All exceptions are reported to FFDCFilter only, so callers cannot tell whether the change
   * reached the disk and go on to return their normal result.
   */
  private void writeDOMTreeToXMLFile(Document domTree) {
    /** write the content into xml file * */
    try {

      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      // Indentation adds whitespace text nodes between elements when the file is next parsed; the
      // lookups here skip them by testing for element nodes.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(INDENT_AMOUNT, "2");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

      DOMSource source = new DOMSource(domTree);
      StreamResult result = new StreamResult(getFile());

      transformer.transform(source, result);
    } catch (Exception t) {
      FFDCFilter.processException(t, CLASS_NAME + "writeDOMTreeToXMLFile", "1721", this,
          new Object[] { domTree });
    }
  }

  /**
   * Returns the first direct child element whose tag equals the given name ignoring case, or null
   * when there is none or the node has no children; deeper descendants are not searched. A
   * non-element node is rejected with an exception, and a null node throws NullPointerException
   * from the entry log.
   */
  public Node findSubNode(String subNodeString, Node accessNode) throws Exception {

    final String methodName = "findSubNode";

    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { subNodeString, accessNode.getNodeName() }));

    Node accessChild = null;

    // first check if it is a proper Element type
    if (accessNode.getNodeType() != Node.ELEMENT_NODE) {
      throw new Exception("Error: Expected a node of ELEMENT type");
    }

    if (!accessNode.hasChildNodes()) {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit The parent node has no sub-nodes");
      return accessChild;
    }

    // if it does have child elements, check to see which one matches the element name desired
    NodeList nl = accessNode.getChildNodes();
    Node subNode;
    for (int i = 0; i < nl.getLength(); i++) {
      subNode = nl.item(i);

      // if the sub-node is an element and the node name is equal with the access string then process
      // it
      if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().equalsIgnoreCase(subNodeString)) {
        accessChild = subNode;
        LogHelper.log(logger, FINE, CLASS_NAME, methodName,
            "exit Sub-node found: " + Arrays.toString(new Object[] { accessChild.getNodeName() }));
        return accessChild;
      }
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit ");
    return null;
  }

  /**
   * Looks through access-control's direct access children and returns the group child, not the
   * access element, of the last one whose group text equals groupId ignoring case, or null.
   * _addCommunity uses the result only to decide whether a new access element is needed.
   */
  public Node findExisitingAccessSubNode(String groupId, Node accessControlNode) throws Exception {
    final String methodName = "findExisitingAccessSubNode";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { groupId, accessControlNode.getNodeName() }));
    // first check if it is a proper Element type
    if (accessControlNode.getNodeType() != Node.ELEMENT_NODE) {
      throw new Exception("Error: Expected node of type ELEMENT");
    }

    if (!accessControlNode.hasChildNodes()) {
      LogHelper.log(logger, FINE, CLASS_NAME, methodName, "exit No child nodes found");
      return null;
    }
    // if it does have child elements, check to see which one matches the element name desired
    NodeList nl = accessControlNode.getChildNodes();
    Node subNode = null;
    Node accessChildToReturn = null;
    for (int i = 0; i < nl.getLength(); i++) {

      subNode = nl.item(i);

      // if the sub-node is an access element, look for a group child with the requested value
      if (subNode.getNodeType() == Node.ELEMENT_NODE && subNode.getNodeName().equalsIgnoreCase("access")) {

        for (int j = 0; j < subNode.getChildNodes().getLength(); j++) {
          Node temSubNode = subNode.getChildNodes().item(j);
          if (temSubNode.getNodeName().equalsIgnoreCase("group")) {
            if (temSubNode.getTextContent().equalsIgnoreCase(groupId)) {
              accessChildToReturn = temSubNode;
            }
          }
        }
      }
    }

    if (accessChildToReturn != null)
      LogHelper.log(logger, FINE, CLASS_NAME, methodName,
          "exit found child node: " + Arrays.toString(new Object[] { accessChildToReturn.getNodeName() }));
    else
      LogHelper.log(logger, FINE, CLASS_NAME, methodName,
          "exit Didn't find a access child to return: returning null");
    return accessChildToReturn;
  }

  /*
   * 
   * Iterates over all of the access nodes and returns the permission string (rwcommunity,
   * rocommunity or nocommunity) encoded from the read and write values of the last access node
   * whose group matches the given group name.
   * 
   * @param accessNodeList the access nodes of the configuration
   * 
   * @param groupName the string that is unique for the access group node
   * 
   * @return the permission string, or null if no access node matches
   */
  private String iterateAccessListPerAccessGroupForPermissions(NodeList accessNodeList, String groupName) {
    final String methodName = "iterateAccessListPerAccessGroupForPermissions";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { "accessGroup.groupName: " + groupName }));

    String permissionCommString = null;
    String permissionString = null;

    for (int i = 0; i < accessNodeList.getLength(); i++) {
      Element access = (Element) accessNodeList.item(i);

      NodeList groupList = access.getElementsByTagName("group");
      NodeList readList = access.getElementsByTagName("read");
      NodeList writeList = access.getElementsByTagName("write");

      Element group = (Element) groupList.item(0);
      Element read = (Element) readList.item(0);
      Element write = (Element) writeList.item(0);

      // An access element missing a group, read or write child makes item(0) null and this throws,
      // which aborts the caller's acgroup pass; an empty text reads as "?", which encodes to
      // nocommunity.
      String groupValue = getCharacterDataFromElement(group);
      String readValue = getCharacterDataFromElement(read);
      String writeValue = getCharacterDataFromElement(write);

      // encode the permission string
      permissionString = encodePermission(readValue, writeValue);

      // isLoggable(ALL) is true only when the logger's level is ALL, so this detailed trace stays
      // off at FINE or FINEST.
      if (logger.isLoggable(ALL)) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "***acess trace****");
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "permissionString: " + permissionString);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "group: " + groupValue);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "read: " + readValue);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "write: " + writeValue);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "**access trace*****");
      }

      // Every access element is encoded, but only the last one whose group matches ignoring case
      // is kept, so duplicates resolve to the later one.
      if (groupName.equalsIgnoreCase(groupValue)) {
        permissionCommString = permissionString;
      }
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "exit permissionCommString: " + Arrays.toString(new Object[] { permissionCommString }));

    return permissionCommString;

  }

  /**
   * Walks the access elements like the permission lookup and returns the secmodel text of the last
   * one whose group matches ignoring case, or null; a missing secmodel or group child throws.
   */
  private String iterateAccessListPerAccessGroupForVersion(NodeList accessNodeList, String groupName) {

    final String methodName = "iterateAccessListPerAccessGroupForVersion";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { "accessGroup.groupName: " + groupName }));

    String communitySecModelVersion = null;
    String group = null;
    String secModel = null;

    for (int i = 0; i < accessNodeList.getLength(); i++) {
      Element access = (Element) accessNodeList.item(i);

      NodeList groupList = access.getElementsByTagName("group");
      NodeList secModelList = access.getElementsByTagName("secmodel");

      Element secModelEl = (Element) secModelList.item(0);
      Element groupEl = (Element) groupList.item(0);

      secModel = getCharacterDataFromElement(secModelEl);
      group = getCharacterDataFromElement(groupEl);

      if (logger.isLoggable(ALL)) {
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "***acess trace****");
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "group: " + group);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "secmodel: " + secModel);
        LogHelper.log(logger, FINE, CLASS_NAME, methodName, "**access trace*****");
      }

      if (groupName.equalsIgnoreCase(group)) {
        communitySecModelVersion = secModel;
      }
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "exit community version string: " + Arrays.toString(new Object[] { communitySecModelVersion }));

    return communitySecModelVersion;

  }

  /**
   * Maps read "all" with write "all" to rwcommunity and read "all" with write "none" to
   * rocommunity, ignoring case. Every other pair, including read "none" with write "all" and any
   * "?" value, gives nocommunity. Null values throw.
   */
  private static String encodePermission(String readValue, String writeValue) {
    String methodName = "encodePermission";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { readValue, writeValue }));

    String permissionString = null;

    if (readValue.equalsIgnoreCase("all") && writeValue.equalsIgnoreCase("all")) {
      permissionString = RWCOMMUNITY_VALUE;
    } else if (readValue.equalsIgnoreCase("all") && writeValue.equalsIgnoreCase("none")) {
      permissionString = ROCOMMUNITY_VALUE;
    } else {
      permissionString = NOCOMMUNITY_VALUE;
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "exit " + Arrays.toString(new Object[] { permissionString }));
    return permissionString;
  }

  /**
   * Returns two entries, read then write. The text before the first "_" picks all/none for
   * rocommunity, all/all for rwcommunity and none/none otherwise. For "rwcommunity_v2c" the prefix
   * is "rwcommunity" and the result is [all, all]. A name without "_" makes indexOf return -1, and
   * substring then throws StringIndexOutOfBoundsException.
   */
  private static List<String> decodePermission(String groupName) {
    String methodName = "decodePermission";
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "entry " + Arrays.toString(new Object[] { groupName }));

    List<String> returnList = new ArrayList<String>();

    String substring = (groupName.substring(0, groupName.indexOf("_")));
    if (substring.equalsIgnoreCase(ROCOMMUNITY_VALUE)) {
      returnList.add(ALL_PERMISSION);
      returnList.add(NONE_PERMISSION);

    } else if (substring.equalsIgnoreCase(RWCOMMUNITY_VALUE)) {
      returnList.add(ALL_PERMISSION);
      returnList.add(ALL_PERMISSION);
    } else {
      returnList.add(NONE_PERMISSION);
      returnList.add(NONE_PERMISSION);
    }
    LogHelper.log(logger, FINE, CLASS_NAME, methodName,
        "exit " + Arrays.toString(new Object[] { returnList.toString() }));

    return returnList;
  }

  /* helper Methods */

  public static String getCharacterDataFromElement(Element e) {
    // Returns the data of the element's first child when that child is text, CDATA or a comment,
    // and "?" when there is no child or the first child is an element. Whitespace is not trimmed,
    // so "<community> public </community>" reads as " public ". A null element throws
    // NullPointerException.
    Node child = e.getFirstChild();
    if (child instanceof CharacterData) {
      CharacterData cd = (CharacterData) child;
      return cd.getData();
    }
    // "?" doubles as the marker for a missing value, so a community literally named "?" cannot be
    // told apart from an empty one and is dropped by the readers.
    return "?";
  }

}
