// Stand-in for the data grid's container server MBean interface (only the members the project calls).
package com.ibm.websphere.objectgrid.management;

import java.util.Map;

public interface DynamicServerMBean {
    String getServerName();

    String getHostName();

    /** One CompositeData per shard on this server: PartitionNumber, ShardType, RevisionState (LifetimeId, Revision). */
    Map getRevisions();
}
