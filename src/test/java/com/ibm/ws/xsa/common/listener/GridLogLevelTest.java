/*
 * Puts a map of logger names to levels at /appliance/logging/levels and calls
 * LogLevelConfigListener.valueUpdated directly. It then checks three results: the
 * ObjectGridManager trace specification, the java.util.logging level and the copy at
 * /config/logging/levels.
 */
package com.ibm.ws.xsa.common.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;
import zero.core.context.GlobalContext;

/** Job 7: the log level listener sets the grid's trace specification through the ObjectGridManager. */
class GridLogLevelTest {

    @Test
    void levelsOfTheApplianceBecomeTheGridTraceSpecification() throws Exception {
        HostTestSupport.start();
        Map<String, String> levels = new HashMap<String, String>();
        levels.put("com.ibm.ws.xsa.gridtest", "FINE");
        levels.put("com.ibm.ws.objectgrid", "WARNING");
        GlobalContext.zput("/appliance/logging/levels", levels);
        new LogLevelConfigListener().valueUpdated("/appliance/logging/levels");

        // The specification joins name=level pairs with colons, with the objectgrid entry first.
        assertEquals("com.ibm.ws.objectgrid=WARNING:com.ibm.ws.xsa.gridtest=FINE",
                ObjectGridManagerFactory.getObjectGridManager().getTraceSpecification());
        assertEquals(Level.FINE, Logger.getLogger("com.ibm.ws.xsa.gridtest").getLevel());
        assertEquals(levels, GlobalContext.zget("/config/logging/levels"));

        // a logger dropped from the levels goes back to its parent's level
        Map<String, String> fewer = new HashMap<String, String>(levels);
        fewer.remove("com.ibm.ws.xsa.gridtest");
        GlobalContext.zput("/appliance/logging/levels", fewer);
        new LogLevelConfigListener().valueUpdated("/appliance/logging/levels");
        assertEquals("com.ibm.ws.objectgrid=WARNING", ObjectGridManagerFactory.getObjectGridManager().getTraceSpecification());
        // Dropping the name from the map leaves its logger at a null level, so it inherits again,
        // and also removes it from the trace specification.
        assertEquals(null, Logger.getLogger("com.ibm.ws.xsa.gridtest").getLevel());
    }
}
