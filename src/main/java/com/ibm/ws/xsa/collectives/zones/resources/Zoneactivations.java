/*
 * Handles zone activation as REST-style calls. A read reports an error when any appliance is still
 * in the default zone. A create runs only when the dirty flag is set: it gathers every named zone
 * with its member names and hands them to TaskManager as a zoneactivation task. A delete resets
 * all zone state. Outcomes are reported through return values and RenderUtils errors, not thrown
 * exceptions.
 */
package com.ibm.ws.xsa.collectives.zones.resources;

import com.ibm.websphere.rest.RenderUtils;
import com.ibm.ws.xsa.collectives.zones.ZoneUtils;
import com.ibm.ws.xsa.tasks.TaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class Zoneactivations {

    private final static String CLASS_NAME = Zoneactivations.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    public static Object getZoneactivations(Object criteria, Object userSession) {
        final String methodName = "getZoneactivations";

        List<Object> zoneactivationsList = new ArrayList<Object>();

        // any appliance still left in the default zone has not been placed, which is an error
        List<Object> zones = (List<Object>) Zonemembers.getZonemembers(criteria, userSession, "__defaultZone");
        // A non-empty default zone means some appliance was never placed. The criteria are passed
        // through, so a name filter narrows which leftover appliances are counted.
        if (zones != null && zones.size() > 0) {
            // build up list of appliance names
            StringBuilder zoneNames = new StringBuilder();
            // seen puts a comma before every name but the first, e.g. app1 and app2 give
            // "app1,app2".
            boolean seen = false;
            for (Object zone : zones) {
                Map<String, Object> entry = (Map<String, Object>) zone;
                if (seen) {
                    zoneNames.append(",");
                } else {
                    seen = true;
                }
                zoneNames.append((String) entry.get("name"));
            }
            if (logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Can not allow activating the zones, not all appliances have been placed, {0}",
                              new Object[] { zoneNames.toString() });
            }
            int responseCode = 400;
            RenderUtils.renderError(responseCode, "collective.zone.activation.error.placeAllAppliances", null, Arrays.asList(new String[] { zoneNames.toString() }));
            // The error is a 400 with the joined names as its parameter. Returning null instead of
            // the empty list tells the caller the check failed.
            zoneactivationsList = null;
        }

        return zoneactivationsList;
    }

    /**
     * Returns true whether or not a task was launched; a launch failure shows only as the rendered
     * 400 error.
     */
    public static Boolean createZoneactivation(Map<String, Object> props, Integer userSession) {
        final String methodName = "createZoneactivation";

        boolean status = true;

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "createZoneactivation");
        }

        // only launch the task if the dirty flag is set to true
        if (ZoneUtils.getDirty()) {
            // need to populate the task properties
            Map<String, Object> taskProps = new HashMap<String, Object>();
            taskProps.put("type", "zoneactivation");

            // get all zones and their members
            Map<String, Object> criteria = new HashMap<String, Object>();
            // Empty criteria return all zones, the default zone included, and the loop skips it by
            // name.
            List<Map<String, Object>> zones = (List<Map<String, Object>>) Zones.getZones(criteria, userSession);
            Map<String, List<String>> properties = new HashMap<String, List<String>>();
            for (Map<String, Object> zone : zones) {
                String zoneId = zone.get(Zones.ID).toString();
                String zoneName = zone.get(Zones.NAME).toString();
                // The task payload keys zones by name, but members are looked up by the zone's
                // numeric id as text.
                if (!Zones.DEFAULT_ZONE.equals(zoneName)) {
                    List<Object> zoneMembers = (List<Object>) Zonemembers.getZonemembers(criteria, userSession, zoneId);
                    List<String> memberNames = new ArrayList<String>();
                    for (Object zoneMember : zoneMembers) {
                        memberNames.add((String) ((Map<String, Object>) zoneMember).get("name"));
                    }
                    properties.put(zoneName, memberNames);
                }
            }

            // try to launch the task
            try {
                // The mapping built above goes with the task props, e.g.
                // {"zoneA":["app1"],"zoneB":[]} when zoneB has no members.
                Object taskId = TaskManager.createTask(taskProps, properties);
                // add the taskId to the zone activation's data
                props.put("taskId", taskId);

            } catch (Exception e) {
                int responseCode = 400;
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getLocalizedMessage(), e);
                RenderUtils.renderError(responseCode, "appliance.appliances.error.couldNotLauchTask");
            }
        }

        return status;

    }

    public static Object deleteZoneactivation(Object criteria) {
        final String methodName = "deleteZoneactivations";

        // clear all the options
        ZoneUtils.reset();

        return Boolean.TRUE;
    }

}
