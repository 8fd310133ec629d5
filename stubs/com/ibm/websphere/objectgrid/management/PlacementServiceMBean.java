// Stand-in for the data grid's placement service MBean interface (only the members the project calls).
package com.ibm.websphere.objectgrid.management;

import java.util.List;

public interface PlacementServiceMBean {
    /** The JMX service URLs of every container server. */
    List retrieveAllServersJMXAddresses();

    /** XML with a configuration and a runtime section of name/value attributes. */
    String listObjectGridPlacementStatus(String objectGridName, String mapSetName);

    /** XML listing, per container, the shards of the grid placed there; unplaced shards sit under UNASSIGNED. */
    String listShards(String objectGridName, String mapSetName, String containerName, int maxShards);
}
