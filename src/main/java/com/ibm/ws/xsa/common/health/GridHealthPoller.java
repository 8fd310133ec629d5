/*
 * Polls a data grid's catalog and container servers over JMX and builds one health snapshot map
 * holding a timestamp, per-grid placement details and per-container replication queue depths.
 * getGridHealth clears the shared result map and then runs the placement pass followed by the
 * replication pass. Each pass catches its own failures and stores null under its key, so one
 * failing pass does not stop the other. The catalog connector and one connector per container
 * address are cached in fields and reused across polls, and a container connector that fails with
 * an IOException is dropped so the next poll recreates it. Queue depth comes from matching
 * asynchronous replica revisions against primary revisions of the same partition and lifetime.
 */
package com.ibm.ws.xsa.common.health;

import com.ibm.websphere.objectgrid.management.DynamicServerMBean;
import com.ibm.websphere.objectgrid.management.PlacementServiceMBean;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.xsa.connections.JMXProxy;
import com.ibm.ws.xs.admin.util.WXSAdminCatalogConnection;
import com.ibm.ws.xs.stats.client.routing.RouterHelperFactory;
import com.ibm.ws.xsa.common.XMLUtils;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.GRIDS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.LIFETIME;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.PLACEMENT_STATE;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.REPLICATION;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARDS_STATS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.SHARD_NUMBERS;
import com.ibm.ws.xsa.common.start.health.StatusIndicatorsConstants.STATUS;
import com.ibm.ws.xsa.connections.JMXConnectionsMonitor;
import com.ibm.ws.xsa.connections.JMXNotificationFilter;
import com.ibm.ws.xsa.connections.MBeanHelper;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.TabularDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Keeps mutable maps and cached connectors in instance fields with no locking, so one instance
 * keeps its connector cache and last replication result between calls.
 */
public class GridHealthPoller {
    private final static String CLASS_NAME = GridHealthPoller.class.getSimpleName();
    /**
     * Every level check and log call in this class goes through this one named logger, so its
     * level decides which FINE/FINER/FINEST traces appear and whether new container connectors get
     * the connection monitor.
     */
    private final static Logger logger = Logger.getLogger("STATUS_POLLER");

    /**
     * In the listShards XML, every shard listed under a container with this name is counted as
     * still to be placed.
     */
    private static final String UNASSIGNED_CONTAINER_NAME = "UNASSIGNED";

    /**
     * Element and attribute names read when walking the placement-status and shard-listing XML
     * documents.
     */
    private static final String DEVELOPMENT_MODE = "developmentMode";
    private static final String NUM_OUTSTANDING_WORK_ITEMS = "numOutstandingWorkItems";
    private static final String ATTRIBUTE = "attribute";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String SHARD = "shard";
    private static final String TYPE = "type";
    private static final String CONTAINER = "Container";

    private static final String INBOUND_REVS = "OutstandingInboundRevisions";
    private static final String OUTBOUND_REVS = "OutstandingOutboundRevisions";

    /**
     * Created lazily by getCatalogJMXConnector and replaced when a placement MBean lookup on it
     * fails; if creation fails it stays null and both passes skip their catalog work.
     */
    private JMXConnector catalogJMXConnector;

    /**
     * Keyed by the server JMX address string exactly as returned by the placement MBean; entries
     * are added on first contact and removed after an IOException.
     */
    private Map<String, JMXConnector> jmxConnectors;
    /**
     * The same map instance is returned by every getGridHealth call, so a caller holding it sees
     * its contents replaced by the next poll.
     */
    private Map<String, Object> gridHealthMap;
    /**
     * Container name to container map; kept between polls so a non-refresh call can publish the
     * last collected result, and cleared only when a refresh starts.
     */
    private Map<String, Map<String, Object>> replicationQueues = new HashMap<String, Map<String, Object>>();
    /**
     * Written by getGridHealth before the passes run and read only by getGridHealthpass for
     * replication, where false means reuse replicationQueues without contacting servers.
     */
    private boolean isRefreshed;

    public GridHealthPoller() {
        gridHealthMap = new HashMap<String, Object>();
        jmxConnectors = new HashMap<String, javax.management.remote.JMXConnector>();
    }

    /**
     * Returns the internal map with keys TIMESTAMP, PLACEMENT and usually REPLICATION; PLACEMENT
     * or REPLICATION hold null when that pass threw, and REPLICATION is absent when a refresh
     * found no catalog connector.
     */
    public Map<String, Object> getGridHealth(boolean refresh) {

        final String METHOD_NAME = "getGridHealth";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Entry: " + refresh);
        }

        this.isRefreshed = refresh;

        // Clearing matters because the replication pass may put nothing at all; without it a
        // REPLICATION entry from an earlier poll would survive next to a fresh timestamp.
        gridHealthMap.clear();

        // Taken before any remote call, so it marks when the poll started, not when the data
        // arrived.
        gridHealthMap.put(STATUS.TIMESTAMP.name(), System.currentTimeMillis());
        // collect all information and aggregate
        getPlacementState();
        // Runs after placement, so a catalog connector created or replaced during placement is
        // reused here instead of being looked up again.
        getReplicationState();

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exit ");
        }
        return gridHealthMap;
    }

    /**
     * Wraps extractPlacement so any exception, including a null dereference while parsing XML,
     * ends as a logged warning plus an FFDC report rather than escaping getGridHealth.
     */
    private void getPlacementState() {
        final String METHOD_NAME = "getPlacementState";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Entry ");
        }
        try {

            Map<String, Object> placement = extractPlacement();
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "PLACEMENT: \n" + placement);
            }
            gridHealthMap.put(STATUS.PLACEMENT.name(), placement);

        } catch (Exception e) {
            // The key is stored with a null value rather than left out, letting callers tell a
            // failed placement pass apart from a missing one.
            gridHealthMap.put(STATUS.PLACEMENT.name(), null);
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, ".getPlacementState", "135", e);
            FFDCFilter.processException(e, CLASS_NAME + ".getPlacementState", "135", this, new Object[0]);
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exit ");
        }
    }

    /**
     * On refresh, rebuilds replicationQueues from every container server listed by the catalog;
     * otherwise republishes the previous result, which is empty if no refresh has succeeded yet.
     */
    private void getReplicationState() {
        final String METHOD_NAME = "getReplicationState";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Entry - refresh: " + isRefreshed);
        }

        if (!isRefreshed) {
            // The same map object is published, so the caller's REPLICATION entry will change when
            // a later refresh clears and refills it.
            gridHealthMap.put(STATUS.REPLICATION.name(), replicationQueues);
        } else {

            // Cleared before collection, so if collection throws, later non-refresh calls return
            // an empty or partly filled map rather than stale data from an older poll.
            replicationQueues.clear();

            try {

                if (catalogJMXConnector == null) {
                    getCatalogJMXConnector();
                }

                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Catalog JMXConnector: " + catalogJMXConnector);
                }

                // When the connector still could not be created, nothing is put under REPLICATION
                // for this poll.
                if (catalogJMXConnector != null) {
                    PlacementServiceMBean pmb = null;
                    // A failed MBean lookup on the cached connector is treated as a stale
                    // connection: a fresh connector is obtained with null credentials and the true
                    // flag and the lookup is retried once; a second failure goes to the outer
                    // catch.
                    try {
                        pmb = MBeanHelper.getPlacementServiceMBean(catalogJMXConnector);
                    } catch (Exception e) {
                        catalogJMXConnector = MBeanHelper.getCatalogServerConnector(null, null, true);
                        pmb = MBeanHelper.getPlacementServiceMBean(catalogJMXConnector);
                    }

                    // Raw list; each element is used only through toString as a JMX service URL.
                    List urls = pmb.retrieveAllServersJMXAddresses();

                    retrieveRevisions(urls);
                    gridHealthMap.put(STATUS.REPLICATION.name(), replicationQueues);

                    if (logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "REPLICATION: \n" + replicationQueues);
                    }

                }
            } catch (Exception e) {
                gridHealthMap.put(STATUS.REPLICATION.name(), null);
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "218", e);
                FFDCFilter.processException(e, CLASS_NAME + ".getReplicationState", "218", this, new Object[0]);

            }
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exit ");
        }

    }

    /**
     * Connects to each listed server, records its server name, host and the lifetime/revision
     * pairs of each shard it hosts, then seeds every container with zero queue counts and hands
     * the primary and asynchronous revisions to calculateQueues.
     */
    private void retrieveRevisions(List urls) throws Exception {

        final String METHOD_NAME = "retrieveRevisions";
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Entry: URLs" + urls);
        }

        List<ShardRevisions> allPrimaryRevisions = new ArrayList<ShardRevisions>();
        List<ShardRevisions> allAsyncRevisions = new ArrayList<ShardRevisions>();
        List containers = new ArrayList();

        // Security configuration and credentials are built once per call and passed to every
        // connector's connect; a failure here is not caught per server and aborts the whole
        // replication pass.
        ClientSecurityConfiguration clientSecurityConfig = RouterHelperFactory.getRouterHelper().getAdminClientConfig();
        HashMap credentials = MBeanHelper.setupSecurityCredentials(AdminCredential.ADMIN_IDENTITY, AdminCredential.getAdminIdentityPassword(),
                clientSecurityConfig);

        for (int i = 0; i < urls.size(); i++) {
            Object objURL = urls.get(i);
            String url = objURL.toString();
            // Addresses containing the text ":1099" are skipped and produce no container entry.
            if (!url.contains(":1099")) {
                try {
                    Map containerMap = new HashMap();
                    List shardsRevisions = new ArrayList();

                    // Connectors are created once per address and cached; the connection monitor
                    // is attached only at creation, so turning on FINE later does not attach it to
                    // connectors already in the cache.
                    JMXConnector jmxConnector = jmxConnectors.get(url);
                    if (jmxConnector == null) {
                        jmxConnector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(url), null);

                        // register the connections monitor on new connectors when FINE logging is on
                        if (logger.isLoggable(Level.FINE)) {
                            jmxConnector.addConnectionNotificationListener(JMXConnectionsMonitor.getInstance(), JMXNotificationFilter.getNotificationFilter(),
                                                                           CLASS_NAME + "." + METHOD_NAME);
                        }
                        jmxConnectors.put(url, jmxConnector);
                    }
                    // connect is called on every poll, including for cached connectors, before the
                    // MBean server connection is fetched.
                    jmxConnector.connect(credentials);
                    MBeanServerConnection mbeanServerConnection = jmxConnector.getMBeanServerConnection();

                    // Uses the first MBean whose name matches the server-type pattern; if none
                    // match, next() throws NoSuchElementException, which the catch below logs as a
                    // warning and the container is left out.
                    DynamicServerMBean asMBean = (DynamicServerMBean) JMXProxy.getProxy(mbeanServerConnection,
                                                                                        (ObjectName) mbeanServerConnection.queryNames(new ObjectName("com.ibm.websphere.objectgrid:*,type=ObjectGridServer"),
                                                                                                                                      null).iterator().next(),
                                                                                        DynamicServerMBean.class);
                    String containerName = asMBean.getServerName();
                    containerMap.put(REPLICATION.CONTAINER.name(), containerName);

                    String host = asMBean.getHostName();
                    containerMap.put(REPLICATION.HOST.name(), host);

                    // Each value is one CompositeData item describing a single shard hosted by
                    // this container.
                    Map<?, ?> revisionsMap = asMBean.getRevisions();

                    for (Iterator<?> iter1 = revisionsMap.values().iterator(); iter1.hasNext();) {
                        Map shard = new HashMap();
                        CompositeDataSupport item = (CompositeDataSupport) iter1.next();
                        // The cast unboxes directly, so a missing PartitionNumber throws and drops
                        // the whole container for this poll.
                        int partitionNumber = (Integer) item.get("PartitionNumber");
                        shard.put(StatusIndicatorsConstants.SHARD.PARTITION_NUMBER.name(), partitionNumber);

                        String shardType = (String) item.get("ShardType");
                        ShardRevisions shardRevisions = null;
                        // Only primaries and asynchronous replicas are tracked for queue depth;
                        // other shard types still appear in the container's shard list but get no
                        // ShardRevisions.
                        if ("AsynchronousReplica".equals(shardType) || "Primary".equals(shardType)) {
                            shardRevisions = new ShardRevisions(containerName, partitionNumber);
                        }
                        shard.put(StatusIndicatorsConstants.SHARD.SHARD_TYPE.name(), shardType);

                        TabularDataSupport rstate = (TabularDataSupport) item.get("RevisionState");
                        List revisions = new ArrayList();
                        Iterator iter2 = rstate.values().iterator();
                        while (iter2.hasNext()) {
                            Map revision = new HashMap();
                            CompositeDataSupport revstate = (CompositeDataSupport) iter2.next();
                            Long pid = (Long) revstate.get("LifetimeId");
                            Long rn = (Long) revstate.get("Revision");
                            // Entries with a negative revision are left out of both the shard's
                            // lifetime list and the queue math; for example revision -1 is dropped
                            // while revision 0 is kept.
                            if (rn > -1) {
                                revision.put(LIFETIME.ID.name(), pid);
                                revision.put(LIFETIME.REVISION_NUMBER.name(), rn);
                                revisions.add(revision);
                                if (shardRevisions != null) {
                                    shardRevisions.addRevision(pid.longValue(), rn.longValue());
                                }
                            }
                        }

                        // Each tracked shard is filed by type so calculateQueues can pair every
                        // asynchronous replica with primaries of the same partition.
                        if (shardRevisions != null) {
                            if ("AsynchronousReplica".equals(shardType)) {
                                allAsyncRevisions.add(shardRevisions);
                            } else if ("Primary".equals(shardType)) {
                                allPrimaryRevisions.add(shardRevisions);
                            }
                        }

                        shard.put(StatusIndicatorsConstants.SHARD.LIFETIMES.name(), revisions);
                        shardsRevisions.add(shard);
                    }
                    containerMap.put(REPLICATION.SHARDS.name(), shardsRevisions);
                    // A container is added only after all of its shards were read, so a failure
                    // partway through leaves no partial entry.
                    containers.add(containerMap);

                } catch (Exception e) {
                    // On an IOException the cached connector for this address is dropped so the
                    // next poll builds a new one; other failures are logged and reported, and
                    // either way this container is missing from this poll.
                    if (e instanceof IOException) {
                        // remove this jmxConnector from jmxConnectors
                        jmxConnectors.remove(url);
                        if (logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Removing JMXConnector:" + url);
                        }
                    } else {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD_NAME, "297", e);
                        FFDCFilter.processException(e, CLASS_NAME + METHOD_NAME, "297", this, new Object[0]);
                    }
                }
            }
        }

        if (logger.isLoggable(Level.FINEST)) {
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "containers: " + containers);
        }

        // Every collected container starts with inbound and outbound counts of 0 and is registered
        // under its server name; two containers reporting the same name leave only the later map
        // in replicationQueues.
        for (Iterator iterator = containers.iterator(); iterator.hasNext();) {
            Object object2 = iterator.next();
            if (object2 instanceof HashMap) {
                Map containerMap = (Map) object2;
                containerMap.put(REPLICATION.INBOUND_QUEUE.name(), new Long(0));
                containerMap.put(REPLICATION.OUTBOUND_QUEUE.name(), new Long(0));
                replicationQueues.put((String) containerMap.get(REPLICATION.CONTAINER.name()), containerMap);
            }
        }

        // With no asynchronous replicas there is nothing to compare, so every container keeps
        // queue counts of 0.
        if (allAsyncRevisions.size() != 0)
            calculateQueues(containers, allAsyncRevisions, allPrimaryRevisions);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit ");
        }

    }

    /**
     * For each asynchronous replica and each primary of the same partition, compares revisions
     * that share a lifetime id; a positive difference is added to the replica container's inbound
     * count and the primary container's outbound count. Example: primary in container A at
     * revision 120 and replica in B at revision 100 for lifetime 7 gives a difference of 20, so
     * B's inbound and A's outbound each grow by 20.
     */
    private void calculateQueues(List containers, List<ShardRevisions> allAsyncRevisions, List<ShardRevisions> allPrimaryRevisions) {

        for (Iterator<ShardRevisions> iterator = allAsyncRevisions.iterator(); iterator.hasNext();) {
            ShardRevisions async = iterator.next();
            for (Iterator<ShardRevisions> iterator2 = allPrimaryRevisions.iterator(); iterator2.hasNext();) {
                ShardRevisions primary = iterator2.next();
                if (async.getPartitionNo() == primary.getPartitionNo()) {
                    for (Iterator<Map<String, Long>> iterator3 = async.getRevisions().iterator(); iterator3.hasNext();) {
                        Map<String, Long> asyncRevisionMap = iterator3.next();
                        for (Iterator<Map<String, Long>> iterator4 = primary.getRevisions().iterator(); iterator4.hasNext();) {
                            Map<String, Long> primaryRevisionMap = iterator4.next();
                            // Both maps are built by addRevision, which always stores an ID and a
                            // REVISION_NUMBER, so these lookups find values.
                            if (primaryRevisionMap.get(LIFETIME.ID.name()).equals(asyncRevisionMap.get(LIFETIME.ID.name()))) {
                                Long pRevision = primaryRevisionMap.get(LIFETIME.REVISION_NUMBER.name());
                                Long aRevision = asyncRevisionMap.get(LIFETIME.REVISION_NUMBER.name());
                                long diff = pRevision.longValue() - aRevision.longValue();
                                // A replica equal to or ahead of its primary adds nothing; if both
                                // shards sit in the same container, that container's inbound and
                                // outbound counts both grow by the difference.
                                if (diff > 0) {
                                    // The whole container list is scanned for every matching
                                    // revision pair, so the work grows with containers times
                                    // matching pairs.
                                    for (Iterator iterator5 = containers.iterator(); iterator5.hasNext();) {
                                        Object object = iterator5.next();
                                        if (object instanceof HashMap) {
                                            Map containerMap = (Map) object;
                                            if (async.getContainerName().equals(containerMap.get(REPLICATION.CONTAINER.name()))) {
                                                // This is an inbound revision
                                                long inbound = ((Long) containerMap.get(REPLICATION.INBOUND_QUEUE.name())).longValue();
                                                containerMap.put(REPLICATION.INBOUND_QUEUE.name(), new Long(inbound + diff));
                                            }
                                            if (primary.getContainerName().equals(containerMap.get(REPLICATION.CONTAINER.name()))) {
                                                // This is an outbound revision
                                                long outbound = ((Long) containerMap.get(REPLICATION.OUTBOUND_QUEUE.name())).longValue();
                                                containerMap.put(REPLICATION.OUTBOUND_QUEUE.name(), new Long(outbound + diff));
                                            }

                                            // The container maps are the same objects already
                                            // stored in replicationQueues, so this put
                                            // re-registers the map whose counts were just updated.
                                            replicationQueues.put((String) containerMap.get(REPLICATION.CONTAINER.name()), containerMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the appliance list and grid names from the global context, then for each grid asks the
     * placement MBean for its placement-status XML and its shard listing, extracting the
     * development mode flag, the outstanding work-item count and shard counts by type and
     * assignment. Returns APPLIANCES_NUMBER and a GRIDS list; with no catalog connector only GRIDS
     * is set, holding an empty list.
     */
    private Map<String, Object> extractPlacement() throws Exception {
        final String METHOD_NAME = "extractPlacement";

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Entry ");
        }

        Map<String, Object> placement = new HashMap<String, Object>();
        ArrayList<Object> gridList = new ArrayList<Object>();

        if (catalogJMXConnector == null) {
            getCatalogJMXConnector();
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Catalog: " + catalogJMXConnector);
        }

        if (catalogJMXConnector != null) {

            PlacementServiceMBean pmb = null;
            try {
                pmb = MBeanHelper.getPlacementServiceMBean(catalogJMXConnector);
            } catch (Exception e) {
                catalogJMXConnector = MBeanHelper.getCatalogServerConnector(null, null, true);
                // Same one-retry rule as in getReplicationState: a fresh connector with null
                // credentials, then a second lookup whose failure propagates.
                pmb = MBeanHelper.getPlacementServiceMBean(catalogJMXConnector);
            }

            // A null appliance list throws on size(), which getPlacementState turns into a null
            // PLACEMENT entry.
            List applianceList = (List) GlobalContext.zget("/appliance/appliances");

            // fill in number of appliances
            placement.put(PLACEMENT.APPLIANCES_NUMBER.name(), applianceList.size());

            List grids = (List) GlobalContext.zget("/appliance/grids");

            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Grids: " + grids);
            }

            // With no configured grid names the GRIDS list is left empty.
            if (grids != null && grids.size() > 0) {

                Map<String, ?> grid = null;
                String mapSet = null;
                for (Iterator<?> iterator = grids.iterator(); iterator.hasNext();) {
                    String name = (String) iterator.next();
                    Map refMap = new HashMap();
                    refMap.put(GRIDS.GRIDNAME.name(), name);

                    String p = "/appliance/grids/" + name;

                    // When no configuration is stored for a grid, its entry still goes into the
                    // list but holds only GRIDNAME.
                    grid = (Map) GlobalContext.zget(p);
                    if (grid != null) {

                        Map placementState = new HashMap();

                        // The map set name is read from the grid's stored configuration and passed
                        // to both MBean calls below.
                        mapSet = (String) grid.get("mapSetName");
                        placementState.put(PLACEMENT_STATE.MAPSETNAME.name(), mapSet);

                        // Pass the mapSet to the MBean to retrieve the placement XML
                        String placementXML = pmb.listObjectGridPlacementStatus(name, mapSet);

                        if (logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "listObjectGridPlacementStatus = {0}", new Object[] { placementXML });
                        }

                        if (placementXML != null) {
                            // Load xml from string
                            Document placementDoc = XMLUtils.getDocFromXML(placementXML);
                            if (placementDoc != null) {

                                // Get nodeList from "configuration" tag
                                Node configElm = placementDoc.getElementsByTagName("configuration").item(0);
                                NodeList nodes = configElm.getChildNodes();

                                for (int nChld = 0; nChld < nodes.getLength(); ++nChld) {
                                    Node nd = nodes.item(nChld);
                                    // Only direct "attribute" children are checked, and the first
                                    // one named developmentMode wins; Boolean.valueOf maps any
                                    // value other than "true" in any letter case to false.
                                    if (nd.getNodeName().compareTo(ATTRIBUTE) == 0) {
                                        Node nameAtt = nd.getAttributes().getNamedItem(NAME);
                                        if (nameAtt != null && DEVELOPMENT_MODE.equals(nameAtt.getNodeValue())) {
                                            Node nValue = nd.getAttributes().getNamedItem(VALUE);
                                            String value = nValue.getNodeValue();
                                            refMap.put(GRIDS.DEVELOPMENT_MODE.name(), Boolean.valueOf(value));
                                            if (logger.isLoggable(Level.FINEST)) {
                                                LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, " {0}",
                                                              new Object[] { nameAtt.getNodeValue() + ": " + nValue.getNodeValue() });
                                            }
                                            break;
                                        }
                                    }
                                }

                                // The runtime element is assumed present; Integer.valueOf throws
                                // on a non-numeric work-item value, which likewise fails the whole
                                // placement pass.
                                NodeList nd = placementDoc.getElementsByTagName("runtime").item(0).getChildNodes();
                                for (int nChld = 0; nChld < nd.getLength(); ++nChld) {
                                    Node nd3 = nd.item(nChld);
                                    if (nd3.getNodeName().compareTo(ATTRIBUTE) == 0) {
                                        Node nAtt = nd3.getAttributes().getNamedItem(NAME);
                                        if (nAtt != null && NUM_OUTSTANDING_WORK_ITEMS.equals(nAtt.getNodeValue())) {
                                            Node nValue = nd3.getAttributes().getNamedItem(VALUE);
                                            String value = nValue.getNodeValue();
                                            refMap.put(GRIDS.NUM_OUTSTANDING_WORK_ITEMS.name(), Integer.valueOf(value));
                                            if (logger.isLoggable(Level.FINEST)) {
                                                LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, " {0}",
                                                              new Object[] { nAtt.getNodeValue() + ": " + nValue.getNodeValue() });
                                            }
                                            break;
                                        }
                                    }
                                }

                            } else {
                                // An XML string that did not parse records DEVELOPMENT_MODE as
                                // null, while a null XML string leaves the key out.
                                refMap.put(GRIDS.DEVELOPMENT_MODE.name(), null);
                            }
                        }

                        Map shardsStats = new HashMap();

                        // Counters are per grid and restart at zero for each one.
                        int totalShards = 0;
                        int primariesTotal = 0;
                        int asynchTotal = 0;
                        int synchTotal = 0;

                        int totalMissing = 0;
                        int primariesToBePlaced = 0;
                        int asynchToBePlaced = 0;
                        int synchToBePlaced = 0;

                        String listShardsXML = pmb.listShards(name, mapSet, "", 255);

                        if (logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "listShards = {0}", new Object[] { listShardsXML });
                        }

                        if (listShardsXML != null) {
                            // Load xml from string
                            Document listShardsDoc = XMLUtils.getDocFromXML(listShardsXML);
                            if (listShardsDoc != null) {

                                // Check all containers in the grid
                                XPathFactory xpf = XPathFactory.newInstance();
                                XPath xpath = xpf.newXPath();
                                // Selects every container element under any objectGrid element in
                                // the shard listing.
                                NodeList containers = (NodeList) xpath.evaluate("//objectGrid/container", listShardsDoc, XPathConstants.NODESET);

                                boolean toBePlaced = false;

                                for (int n = 0; n < containers.getLength(); ++n) {
                                    Node container = containers.item(n);
                                    Node nodeMemName = container.getAttributes().getNamedItem(NAME);

                                    // Assignment is decided per container, so every shard inside
                                    // the UNASSIGNED container counts as to be placed.
                                    toBePlaced = UNASSIGNED_CONTAINER_NAME.equals(nodeMemName.getNodeValue()) ? true : false;

                                    // The relative path selects only direct shard children of this
                                    // container.
                                    NodeList shardsNodes = (NodeList) xpath.evaluate(SHARD, container, XPathConstants.NODESET);
                                    totalShards += shardsNodes.getLength();

                                    for (int s = 0; s < shardsNodes.getLength(); ++s) {
                                        Node shard = shardsNodes.item(s);

                                        // Shards of any other type add to totalShards but to no
                                        // per-type counter, so the total can exceed the sum of the
                                        // three type totals.
                                        String type = shard.getAttributes().getNamedItem(TYPE).getNodeValue();
                                        if ("Primary".equals(type)) {
                                            primariesTotal++;
                                            if (toBePlaced) {
                                                primariesToBePlaced++;
                                            }
                                        } else if ("AsynchronousReplica".equals(type)) {
                                            asynchTotal++;
                                            if (toBePlaced) {
                                                asynchToBePlaced++;
                                            }
                                        } else if ("SynchronousReplica".equals(type)) {
                                            synchTotal++;
                                            if (toBePlaced) {
                                                synchToBePlaced++;
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs even when the listing did not parse, in which case all counts
                            // stay 0. Example: an UNASSIGNED container with 2 primaries and 1
                            // asynchronous replica gives TO_BE_PLACED of 3 under ALL.
                            totalMissing = primariesToBePlaced + asynchToBePlaced + synchToBePlaced;

                            Map allShards = new HashMap();
                            allShards.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), Integer.valueOf(totalShards));
                            allShards.put(SHARD_NUMBERS.TO_BE_PLACED.name(), Integer.valueOf(totalMissing));
                            shardsStats.put(SHARDS_STATS.ALL.name(), allShards);

                            Map primariesMap = new HashMap();
                            primariesMap.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), Integer.valueOf(primariesTotal));
                            primariesMap.put(SHARD_NUMBERS.TO_BE_PLACED.name(), Integer.valueOf(primariesToBePlaced));
                            shardsStats.put(SHARDS_STATS.PRIMARY_STATS.name(), primariesMap);

                            Map asynchMap = new HashMap();
                            asynchMap.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), Integer.valueOf(asynchTotal));
                            asynchMap.put(SHARD_NUMBERS.TO_BE_PLACED.name(), Integer.valueOf(asynchToBePlaced));
                            shardsStats.put(SHARDS_STATS.ASYNCH_REPLICA_STATS.name(), asynchMap);

                            Map synchMap = new HashMap();
                            synchMap.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), Integer.valueOf(synchTotal));
                            synchMap.put(SHARD_NUMBERS.TO_BE_PLACED.name(), Integer.valueOf(synchToBePlaced));
                            shardsStats.put(SHARDS_STATS.SYNCH_REPLICA_STATS.name(), synchMap);

                            if (logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(logger,
                                              Level.FINEST,
                                              CLASS_NAME,
                                              METHOD_NAME,
                                              "totalShards = {0}, total2BePlaced = {1}, primariesTotal = {2}, primariesToBePlaced = {3}, asynchTotal = {4}, asynchToBePlaced = {5}, synchTotal = {6}, synchToBePlaced = {7}",
                                              new Object[] { totalShards, totalMissing, primariesTotal, primariesToBePlaced, asynchTotal, asynchToBePlaced, synchTotal, synchToBePlaced });
                            }

                        } else {

                            // With no listing XML only PRIMARY_STATS is stored, with null values,
                            // and the ALL, asynchronous and synchronous entries are absent, so
                            // consumers must handle both shapes.
                            Map primariesMap = new HashMap();
                            primariesMap.put(SHARD_NUMBERS.TOTAL_NUMBER.name(), null);
                            primariesMap.put(SHARD_NUMBERS.TO_BE_PLACED.name(), null);
                            shardsStats.put(SHARDS_STATS.PRIMARY_STATS.name(), primariesMap);
                        }

                        // put shard stats into the placement object
                        placementState.put(PLACEMENT_STATE.SHARD_STATS.name(), shardsStats);

                        // Placement state holds the map set name and the shard statistics built
                        // above.
                        refMap.put(GRIDS.PLACEMENT_STATE.name(), placementState);
                    }

                    gridList.add(refMap);
                }
            }
        }

        placement.put(PLACEMENT.GRIDS.name(), gridList);

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit ");
        }
        return placement;
    }

    /**
     * Uses the admin identity with the false flag; on failure it logs a warning and reports to
     * FFDC, leaving the field unchanged, which is null in every shown caller.
     */
    private void getCatalogJMXConnector() {
        try {
            catalogJMXConnector = MBeanHelper.getCatalogServerConnector(AdminCredential.ADMIN_IDENTITY, AdminCredential.getAdminIdentityPassword(), false);
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getCatalogJMXConnector", "233", e);
            FFDCFilter.processException(e, CLASS_NAME + ".getCatalogJMXConnector", "233", this, new Object[0]);
        }
    }

    /**
     * Replaces the cached catalog connector that both passes use.
     */
    private void setCatalogJMXConnector(JMXConnector catalogJMXConnector) {
        this.catalogJMXConnector = catalogJMXConnector;
    }

    /**
     * One primary or asynchronous replica shard: its container name, partition number and the
     * lifetime/revision pairs it reported, stored as maps keyed by LIFETIME names so
     * calculateQueues can match pairs.
     */
    class ShardRevisions {
        private String containerName;
        private int partitionNo;
        private List<Map<String, Long>> revisions;

        public ShardRevisions(String containerName, int partitionNo) {
            this.containerName = containerName;
            this.partitionNo = partitionNo;
            revisions = new ArrayList<Map<String, Long>>();
        }

        /**
         * Appends without checking for duplicates, so a lifetime id reported twice yields two
         * entries that are each compared.
         */
        protected void addRevision(long pid, long revisionNumber) {
            Map<String, Long> rev = new HashMap<String, Long>();
            rev.put(LIFETIME.ID.name(), new Long(pid));
            rev.put(LIFETIME.REVISION_NUMBER.name(), new Long(revisionNumber));
            revisions.add(rev);
        }

        public String getContainerName() {
            return containerName;
        }

        public int getPartitionNo() {
            return partitionNo;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<Map<String, Long>> getRevisions() {
            return revisions;
        }
    }

    // Simple test harness that polls continuously
    public static void main(String[] args) {
        // Polls in a loop with no delay, running replication before placement, the reverse of
        // getGridHealth's order.
        try {
            GridHealthPoller statusPoller = new GridHealthPoller();
            ClientSecurityConfiguration clientSecurityConfig = RouterHelperFactory.getRouterHelper().getAdminClientConfig();
            RouterHelperFactory.getRouterHelper().getAllCatalogServersConnectionString();
            HashMap credentials = MBeanHelper.setupSecurityCredentials("admin", "admin", clientSecurityConfig);
            WXSAdminCatalogConnection catalogConnection = new WXSAdminCatalogConnection("localhost:2809", clientSecurityConfig, credentials, "60");
            // isRefreshed is never set here, so it keeps its default of false and
            // getReplicationState republishes the just-cleared replicationQueues without
            // contacting container servers.
            while (true) {
                statusPoller.gridHealthMap.clear();
                statusPoller.replicationQueues.clear();
                // The catalog connector is re-taken from the catalog connection on every
                // iteration, before either pass runs.
                statusPoller.setCatalogJMXConnector(catalogConnection.getJMXConnector());
                statusPoller.getReplicationState();
                statusPoller.getPlacementState();
                JMXConnectionsMonitor.getInstance().logConnectionStats();
            }
        } catch (Exception e) {
            // Any exception escaping the loop ends the harness after printing the stack trace.
            e.printStackTrace();
        }

    }
}
