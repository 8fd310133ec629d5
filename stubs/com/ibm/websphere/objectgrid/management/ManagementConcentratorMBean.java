// Stand-in for the data grid's management concentrator MBean interface (only the members the
// project calls). It collects the grid's notifications and keeps their history.
package com.ibm.websphere.objectgrid.management;

import java.util.List;

public interface ManagementConcentratorMBean {
    List getFormattedMessageHistory();

    /** The notifications with a sequence number from start to end, both included. */
    List getFormattedMessageHistory(long start, long end);
}
