// Stand-in for the data grid's catalog service MBean interface (only the members the project calls).
package com.ibm.websphere.objectgrid.management;

public interface CatalogServiceManagementMBean {
    void startManagementConcentrator();

    void stopManagementConcentrator();
}
