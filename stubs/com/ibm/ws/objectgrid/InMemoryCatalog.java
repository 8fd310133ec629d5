// Stand-in for the data grid's catalog service and its container servers, all held in memory in
// this process: the grids (InMemoryGrid), the container servers and their shard placement, the
// zones and the collective's appliances, and the grid's MBeans (catalog service, placement
// service, placement mediation service, management concentrator; one ObjectGridServer MBean per
// container) on real JMX RMI connectors on this machine. The catalog's listener endpoint
// (host:listenerPort) is the address clients connect with; it is matched in process, no socket
// is opened for it.
package com.ibm.ws.objectgrid;

import com.ibm.websphere.objectgrid.management.CatalogServiceManagementMBean;
import com.ibm.websphere.objectgrid.management.DynamicServerMBean;
import com.ibm.websphere.objectgrid.management.ManagementConcentratorMBean;
import com.ibm.websphere.objectgrid.management.PlacementMediationServiceMBean;
import com.ibm.websphere.objectgrid.management.PlacementServiceMBean;
import com.ibm.websphere.objectgrid.security.MapPermission;
import com.ibm.websphere.objectgrid.security.plugins.Authenticator;
import com.ibm.websphere.objectgrid.security.plugins.Credential;
import com.ibm.websphere.objectgrid.security.plugins.ObjectGridAuthorization;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public final class InMemoryCatalog {
    public static final String DOMAIN = "com.ibm.websphere.objectgrid";
    public static final String GRID_CREATED = "xs.grid.created", GRID_DELETED = "xs.grid.deleted", GRID_UPDATED = "xs.grid.updated",
            SERVER_STARTED = "xs.server.started", SERVER_STOPPED = "xs.server.stopped", ZONES_CHANGED = "xs.zones.changed",
            COLLECTIVE_CHANGED = "xs.collective.changed";
    public static final List<String> NOTIFICATION_TYPES = Collections.unmodifiableList(Arrays.asList(GRID_CREATED, GRID_DELETED,
            GRID_UPDATED, SERVER_STARTED, SERVER_STOPPED, ZONES_CHANGED, COLLECTIVE_CHANGED));
    public static final String UNASSIGNED = "UNASSIGNED";

    private static final InMemoryCatalog INSTANCE = new InMemoryCatalog();

    private volatile boolean running;
    private String host;
    private int listenerPort;
    private int rmiPort;
    private Registry registry;
    private MBeanServer mbeans;
    private JMXConnectorServer connectorServer;
    private String authenticatorClass;
    private Authenticator authenticator;
    private ObjectGridAuthorization authorization;
    private final Map<String, InMemoryGrid> grids = new ConcurrentHashMap<String, InMemoryGrid>();
    private final Map<String, Container> containers = Collections.synchronizedMap(new LinkedHashMap<String, Container>());
    private final List<String> appliances = new CopyOnWriteArrayList<String>();
    private final Map<String, List<String>> zones = new ConcurrentHashMap<String, List<String>>();
    private final Concentrator concentrator = new Concentrator();

    public static InMemoryCatalog getInstance() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the catalog: an RMI registry on rmiPort (0 picks a free port), the catalog's JMX
     * connector at service:jmx:rmi://host:jmxPort/jndi/rmi://host:rmiPort/objectgrid/MBeanServer
     * and its MBeans. The plugins are the grid's authenticator and authorization classes (each
     * may be null): JMX logins and grid clients are authenticated with the first, and map
     * operations on grids with security enabled are checked with the second.
     */
    public synchronized void start(String host, int listenerPort, int rmiPort, int jmxPort, String authenticatorClass, String authorizationClass)
            throws Exception {
        if (running) {
            return;
        }
        this.host = host;
        this.listenerPort = listenerPort;
        this.authenticatorClass = authenticatorClass;
        this.authorization = authorizationClass == null ? null : (ObjectGridAuthorization) Class.forName(authorizationClass).getConstructor().newInstance();
        if (rmiPort == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                rmiPort = s.getLocalPort();
            }
        }
        this.rmiPort = rmiPort;
        registry = LocateRegistry.createRegistry(rmiPort);
        try {
            mbeans = MBeanServerFactory.newMBeanServer();
            String cat = "name=" + host + "_" + listenerPort;
            mbeans.registerMBean(new StandardMBean(new CatalogService(), CatalogServiceManagementMBean.class), new ObjectName(DOMAIN + ":type=CatalogService," + cat));
            mbeans.registerMBean(new StandardMBean(new PlacementService(), PlacementServiceMBean.class), new ObjectName(DOMAIN + ":type=PlacementService," + cat));
            mbeans.registerMBean(new StandardMBean(new PlacementMediationServiceMBean() {
            }, PlacementMediationServiceMBean.class), new ObjectName(DOMAIN + ":type=PlacementMediationService," + cat));
            concentrator.start();
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + jmxPort + "/jndi/rmi://" + host + ":" + rmiPort + "/objectgrid/MBeanServer");
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, jmxEnvironment(), mbeans);
            connectorServer.start();
        } catch (Exception e) {
            UnicastRemoteObject.unexportObject(registry, true);
            concentrator.started = false;
            throw e;
        }
        running = true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        for (String name : new ArrayList<String>(containers.keySet())) {
            stopContainer(name);
        }
        try {
            connectorServer.stop();
        } catch (IOException e) {
            // already closed
        }
        try {
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (IOException e) {
            // already unexported
        }
        concentrator.started = false;
        grids.clear();
        appliances.clear();
        zones.clear();
        concentrator.history.clear();
    }

    private Map<String, Object> jmxEnvironment() {
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (authenticatorClass == null) {
                return new Subject();
            }
            try {
                if (!(credentials instanceof Credential)) {
                    throw new SecurityException("No grid credential was given");
                }
                return authenticate((Credential) credentials);
            } catch (Exception e) {
                throw new SecurityException("Authentication failed: " + e.getMessage());
            }
        });
        return env;
    }

    /** Authenticates a grid credential with the configured authenticator; no authenticator gives an empty subject. */
    public Subject authenticate(Credential credential) throws Exception {
        if (authenticatorClass == null) {
            return new Subject();
        }
        if (credential == null) {
            throw new SecurityException("No credential was given");
        }
        synchronized (this) {
            if (authenticator == null) {
                authenticator = (Authenticator) Class.forName(authenticatorClass).getConstructor().newInstance();
            }
        }
        return authenticator.authenticate(credential);
    }

    /**
     * Asks the configured authorization plugin whether the subject holds the map permission
     * (grid.map, action) of the grid's security API; no plugin allows everything.
     */
    public boolean authorize(Subject subject, String gridMap, String action) {
        if (authorization == null) {
            return true;
        }
        if (subject == null || subject.getPrincipals().isEmpty()) {
            return false;
        }
        return authorization.checkPermission(subject, new MapPermission(gridMap, action));
    }

    public String getListenerEndpoint() {
        return host + ":" + listenerPort;
    }

    public String getJMXServiceURL() {
        return connectorServer.getAddress().toString();
    }

    /** True when the endpoint "host:port" names this running catalog's listener on this machine. */
    public boolean isListenerEndpoint(String endpoint) {
        if (!running || endpoint == null) {
            return false;
        }
        String[] hp = endpoint.trim().split(":");
        if (hp.length != 2 || !String.valueOf(listenerPort).equals(hp[1].trim())) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(hp[0].trim());
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- grids

    public InMemoryGrid getGrid(String name) {
        return grids.get(name);
    }

    public List<InMemoryGrid> getGrids() {
        return new ArrayList<InMemoryGrid>(grids.values());
    }

    /** Returns null when a grid of that name exists already. */
    public InMemoryGrid createGrid(String name, String template, Map<String, Object> settings) {
        InMemoryGrid grid = new InMemoryGrid(name, template, settings);
        if (grids.putIfAbsent(name, grid) != null) {
            return null;
        }
        notify(GRID_CREATED, "INFO", "The data grid " + name + " was created.");
        return grid;
    }

    /** Finds a grid by its admin id name.template. */
    public InMemoryGrid getGridById(String id) {
        for (InMemoryGrid g : grids.values()) {
            if (g.getId().equals(id)) {
                return g;
            }
        }
        return null;
    }

    public boolean deleteGrid(InMemoryGrid grid) {
        boolean removed = grids.remove(grid.getName(), grid);
        if (removed) {
            notify(GRID_DELETED, "INFO", "The data grid " + grid.getName() + " was deleted.");
        }
        return removed;
    }

    public void gridUpdated(InMemoryGrid grid) {
        notify(GRID_UPDATED, "INFO", "The settings of data grid " + grid.getName() + " were updated.");
    }

    // ---- container servers

    public class Container implements DynamicServerMBean {
        final String name;
        final String zone;
        MBeanServer server;
        JMXConnectorServer connector;

        Container(String name, String zone) {
            this.name = name;
            this.zone = zone;
        }

        public String getServerName() {
            return name;
        }

        public String getHostName() {
            return host;
        }

        public String getZone() {
            return zone;
        }

        public String getJMXAddress() {
            return connector.getAddress().toString();
        }

        public Map getRevisions() {
            Map<String, Object> result = new HashMap<String, Object>();
            try {
                CompositeType revType = new CompositeType("Revision", "revision of one lifetime", new String[] { "LifetimeId", "Revision" },
                        new String[] { "lifetime id", "revision" }, new OpenType[] { SimpleType.LONG, SimpleType.LONG });
                TabularType tabType = new TabularType("RevisionState", "revisions by lifetime", revType, new String[] { "LifetimeId" });
                CompositeType shardType = new CompositeType("ShardRevisions", "revisions of one shard",
                        new String[] { "PartitionNumber", "ShardType", "RevisionState" }, new String[] { "partition", "shard type", "revisions" },
                        new OpenType[] { SimpleType.INTEGER, SimpleType.STRING, tabType });
                for (InMemoryGrid grid : getGrids()) {
                    for (String[] shard : placement(grid)) {
                        if (!name.equals(shard[2])) {
                            continue;
                        }
                        int p = Integer.parseInt(shard[0]);
                        TabularDataSupport revisions = new TabularDataSupport(tabType);
                        revisions.put(new CompositeDataSupport(revType, new String[] { "LifetimeId", "Revision" },
                                new Object[] { grid.getLifetimeId(), grid.getRevision(p) }));
                        result.put(grid.getName() + ":" + p + ":" + shard[1], new CompositeDataSupport(shardType,
                                new String[] { "PartitionNumber", "ShardType", "RevisionState" }, new Object[] { p, shard[1], revisions }));
                    }
                }
            } catch (javax.management.openmbean.OpenDataException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** Starts a container server with its own MBean server and JMX connector; null when the name is taken. */
    public synchronized Container startContainer(String name, String zone) throws Exception {
        if (!running || containers.containsKey(name)) {
            return null;
        }
        Container c = new Container(name, zone);
        c.server = MBeanServerFactory.newMBeanServer();
        c.server.registerMBean(new StandardMBean(c, DynamicServerMBean.class), new ObjectName(DOMAIN + ":type=ObjectGridServer,name=" + name));
        c.connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://" + host), jmxEnvironment(), c.server);
        c.connector.start();
        containers.put(name, c);
        notify(SERVER_STARTED, "INFO", "The container server " + name + " started.");
        return c;
    }

    public synchronized boolean stopContainer(String name) {
        Container c = containers.remove(name);
        if (c == null) {
            return false;
        }
        try {
            c.connector.stop();
        } catch (IOException e) {
            // already closed
        }
        notify(SERVER_STOPPED, "INFO", "The container server " + name + " stopped.");
        return true;
    }

    public List<Container> getContainers() {
        synchronized (containers) {
            return new ArrayList<Container>(containers.values());
        }
    }

    /**
     * Places every shard of the grid: shard s of partition p goes to container (p + s) mod n, so
     * no two shards of a partition share a container; shards beyond the number of containers stay
     * UNASSIGNED. Each row is {partition, shard type, container}.
     */
    public List<String[]> placement(InMemoryGrid grid) {
        List<Container> cs = getContainers();
        List<String> types = grid.shardTypes();
        List<String[]> rows = new ArrayList<String[]>();
        for (int p = 0; p < grid.getNumberOfPartitions(); p++) {
            for (int s = 0; s < types.size(); s++) {
                String container = s < cs.size() ? cs.get((p + s) % cs.size()).name : UNASSIGNED;
                rows.add(new String[] { String.valueOf(p), types.get(s), container });
            }
        }
        return rows;
    }

    // ---- collective and zones

    public List<String> getAppliances() {
        return new ArrayList<String>(appliances);
    }

    public boolean addAppliance(String hostAddress) {
        if (appliances.contains(hostAddress)) {
            return false;
        }
        appliances.add(hostAddress);
        notify(COLLECTIVE_CHANGED, "INFO", "The appliance " + hostAddress + " joined the collective.");
        return true;
    }

    public boolean removeAppliance(String hostAddress) {
        boolean removed = appliances.remove(hostAddress);
        if (removed) {
            notify(COLLECTIVE_CHANGED, "INFO", "The appliance " + hostAddress + " left the collective.");
        }
        return removed;
    }

    public Map<String, List<String>> getZones() {
        return new HashMap<String, List<String>>(zones);
    }

    public void setZones(Map<String, List<String>> mapping) {
        zones.clear();
        zones.putAll(mapping);
        notify(ZONES_CHANGED, "INFO", "The zones were activated: " + mapping.keySet());
    }

    // ---- notifications

    public void setManagementConcentratorEnabled(boolean enabled) throws Exception {
        if (enabled) {
            concentrator.start();
        } else {
            concentrator.stop();
        }
    }

    public void notify(String type, String severity, String message) {
        concentrator.emit(type, severity, message, getListenerEndpoint());
    }

    private class Concentrator extends NotificationBroadcasterSupport implements ManagementConcentratorMBean {
        private final List<Notification> history = new CopyOnWriteArrayList<Notification>();
        private final AtomicLong sequence = new AtomicLong();
        private ObjectName name;
        private volatile boolean started;

        synchronized void start() throws Exception {
            if (started) {
                return;
            }
            name = new ObjectName(DOMAIN + ":type=ManagementConcentrator,name=" + host + "_" + listenerPort);
            mbeans.registerMBean(new StandardEmitterMBean(this, ManagementConcentratorMBean.class, this), name);
            started = true;
        }

        synchronized void stop() throws Exception {
            if (started) {
                mbeans.unregisterMBean(name);
                started = false;
            }
        }

        void emit(String type, String severity, String message, String source) {
            if (!started) {
                return;
            }
            try {
                CompositeType ct = new CompositeType("MessageData", "message data", new String[] { "SeverityLevel", "SourceServer" },
                        new String[] { "severity", "source server" }, new OpenType[] { SimpleType.STRING, SimpleType.STRING });
                Notification n = new Notification(type, name, sequence.incrementAndGet(), System.currentTimeMillis(), message);
                n.setUserData(new CompositeDataSupport(ct, new String[] { "SeverityLevel", "SourceServer" }, new Object[] { severity, source }));
                history.add(n);
                sendNotification(n);
            } catch (javax.management.openmbean.OpenDataException e) {
                throw new IllegalStateException(e);
            }
        }

        public List getFormattedMessageHistory() {
            return new ArrayList<Notification>(history);
        }

        public List getFormattedMessageHistory(long start, long end) {
            List<Notification> result = new ArrayList<Notification>();
            for (Notification n : history) {
                if (n.getSequenceNumber() >= start && n.getSequenceNumber() <= end) {
                    result.add(n);
                }
            }
            return result;
        }
    }

    private class CatalogService implements CatalogServiceManagementMBean {
        public void startManagementConcentrator() {
            try {
                concentrator.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void stopManagementConcentrator() {
            try {
                concentrator.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private class PlacementService implements PlacementServiceMBean {
        public List retrieveAllServersJMXAddresses() {
            List<String> urls = new ArrayList<String>();
            for (Container c : getContainers()) {
                urls.add(c.getJMXAddress());
            }
            return urls;
        }

        public String listObjectGridPlacementStatus(String gridName, String mapSet) {
            InMemoryGrid grid = getGrid(gridName);
            if (grid == null) {
                return null;
            }
            int unplaced = 0;
            for (String[] row : placement(grid)) {
                if (UNASSIGNED.equals(row[2])) {
                    unplaced++;
                }
            }
            // Here developmentMode is true whenever at most one container server runs, unlike the
            // data grid, where it comes from the map set's setting in the deployment policy.
            return "<objectGrid name=\"" + gridName + "\" mapSetName=\"" + mapSet + "\"><configuration>"
                    + "<attribute name=\"numberOfPartitions\" value=\"" + grid.getNumberOfPartitions() + "\"/>"
                    + "<attribute name=\"developmentMode\" value=\"" + (getContainers().size() <= 1) + "\"/>"
                    + "</configuration><runtime><attribute name=\"numOutstandingWorkItems\" value=\"" + unplaced + "\"/></runtime></objectGrid>";
        }

        public String listShards(String gridName, String mapSet, String containerName, int maxShards) {
            InMemoryGrid grid = getGrid(gridName);
            if (grid == null) {
                return null;
            }
            Map<String, StringBuilder> byContainer = new LinkedHashMap<String, StringBuilder>();
            int n = 0;
            for (String[] row : placement(grid)) {
                if ((containerName == null || containerName.isEmpty() || containerName.equals(row[2])) && n++ < maxShards) {
                    byContainer.computeIfAbsent(row[2], k -> new StringBuilder())
                            .append("<shard partition=\"").append(row[0]).append("\" type=\"").append(row[1]).append("\"/>");
                }
            }
            StringBuilder xml = new StringBuilder("<objectGrids><objectGrid name=\"" + gridName + "\" mapSetName=\"" + mapSet + "\">");
            for (Map.Entry<String, StringBuilder> e : byContainer.entrySet()) {
                xml.append("<container name=\"").append(e.getKey()).append("\">").append(e.getValue()).append("</container>");
            }
            return xml.append("</objectGrid></objectGrids>").toString();
        }
    }
}
