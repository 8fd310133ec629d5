// Stand-in for the data grid's placement mediation service MBean interface. The project only
// looks the MBean up; it calls none of its members.
package com.ibm.websphere.objectgrid.management;

public interface PlacementMediationServiceMBean {
}
