package com.ibm.ws.xsa.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.websphere.objectgrid.management.ManagementConcentratorMBean;
import com.ibm.websphere.objectgrid.management.PlacementServiceMBean;

import java.util.List;

import javax.management.Notification;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;

/** The grid's MBeans as the back end reaches them: MBeanHelper over JMX RMI to the catalog the start brought up. */
class GridMBeansTest {

    @Test
    void catalogConnectorReachesPlacementAndConcentrator() throws Exception {
        HostTestSupport.start();
        JMXConnector connector = MBeanHelper.getCatalogServerConnector(null, null, false);
        // the cached connector is reused while the configuration and the catalog stay the same
        assertSame(connector, MBeanHelper.getCatalogServerConnector(null, null, false));

        PlacementServiceMBean placement = MBeanHelper.getPlacementServiceMBean(connector);
        List<?> servers = placement.retrieveAllServersJMXAddresses();
        assertEquals(1, servers.size());
        assertTrue(servers.get(0).toString().startsWith("service:jmx:rmi:"));

        ManagementConcentratorMBean concentrator = MBeanHelper.getManagementConcentratorMBean(connector);
        boolean started = false;
        for (Object n : concentrator.getFormattedMessageHistory()) {
            started |= ((Notification) n).getMessage().contains("container_1");
        }
        assertTrue(started);
    }
}
