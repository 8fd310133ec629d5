/*
 * Provides helpers for the zone UI on top of the zone and zone-member stores kept in the global
 * context. Two flags sit beside the zone data. firstTime decides whether the zones must be seeded.
 * dirty records whether zones or members changed since seeding. getZones seeds on the first visit,
 * clears both flags, then lists every zone except the default one. reset wipes the zone data and
 * both flags, so the next visit seeds again.
 */
package com.ibm.ws.xsa.collectives.zones;

import com.ibm.ws.xsa.collectives.zones.resources.Zonemembers;
import com.ibm.ws.xsa.collectives.zones.resources.Zones;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ZoneUtils {

    private final static String CLASS_NAME = ZoneUtils.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    // internal property to track if the zones are dirty
    public final static String DIRTY_URI = "/user/zone/dirty";

    // internal property to test if this is the first time the tab was visited
    public final static String FIRST_URI = "/user/zone/firstTime";

    public static List<Map<String, String>> getZones() {
        final String methodName = "getZones";

        List<Map<String, String>> zones = null;
        Map<String, Object> criteria = null;

        // The session id is read once and passed to every store call below.
        Integer userSession = (Integer) GlobalContext.zget("/user/session#id");

        // check the first time flag
        if (getFirstTime()) {
            // prime the zones
            primeZones(userSession);
            // set the first time flag
            setFirstTime(false);
            // Seeding goes through createZone and createZonemember, and both set the dirty flag.
            // Clearing it here keeps a freshly seeded layout from counting as a change to
            // activate.
            setDirty(false);
        }

        // The exclude key drops only the zone whose name equals DEFAULT_ZONE, so the caller sees
        // every named zone but not the default one.
        criteria = new HashMap<String, Object>();
        criteria.put(Zones.NAME, Zones.DEFAULT_ZONE);
        criteria.put("exclude", true);
        zones = (List<Map<String, String>>) Zones.getZones(criteria, userSession);
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "The zones are {0}", new Object[] { zones });
        }
        return zones;
    }

    public static List<Map<String, String>> getMembers(String zonesId) {
        List<Map<String, String>> members = null;

        Object userSession = GlobalContext.zget("/user/session#id");

        // An empty criteria map applies no name filter, so every member of the zone is returned;
        // zonesId is the zone's id as text.
        members = (List<Map<String, String>>) Zonemembers.getZonemembers(new HashMap(), userSession, zonesId);
        return members;
    }

    public static boolean getDirty() {
        final String methodName = "getDirty";

        // An absent flag reads as false, so a session that has changed nothing is not dirty.
        boolean dirty = ((Boolean) GlobalContext.zget(DIRTY_URI, Boolean.valueOf(false))).booleanValue();
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Dirty flag is {0}", new Object[] { Boolean.valueOf(dirty) });
        }

        return dirty;
    }

    public static void setDirty(boolean dirty) {
        final String methodName = "setDirty";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Set dirty flag to {0}", new Object[] { Boolean.valueOf(dirty) });
        }

        GlobalContext.zput(DIRTY_URI, Boolean.valueOf(dirty));
    }

    /**
     * An absent flag reads as true, which is how a new session, or one after reset, gets its zones
     * seeded.
     */
    public static boolean getFirstTime() {
        final String methodName = "getFirstTime";

        // get the first time flag
        boolean first = ((Boolean) GlobalContext.zget(FIRST_URI, Boolean.valueOf(true))).booleanValue();
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "first flag is {0}", new Object[] { Boolean.valueOf(first) });
        }

        return first;
    }

    public static void setFirstTime(boolean first) {
        final String methodName = "setFirstTime";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Set  first time flag to {0}", new Object[] { Boolean.valueOf(first) });
        }

        GlobalContext.zput(FIRST_URI, Boolean.valueOf(first));
    }

    /**
     * Clears the zone collection and the id counter first, then both flags; with firstTime gone,
     * the next getZones call seeds again.
     */
    public static void reset() {
        Zones.reset();

        // delete the first time flag
        GlobalContext.zdelete(FIRST_URI, true);

        // delete the dirty flag
        GlobalContext.zdelete(DIRTY_URI, true);
    }

    /**
     * Seeds zones from /appliance/zoneMappings when present; otherwise it puts every known
     * appliance into the default zone.
     */
    protected static void primeZones(Integer userSession) {
        String id = null;

        // get the zone mappings from the context
        Map<String, List<String>> zones = (Map<String, List<String>>) GlobalContext.zget("/appliance/zoneMappings", null);
        if (zones != null) {
            // mapping was provided - iterate the mappings
            for (Map.Entry<String, List<String>> zoneEntry : zones.entrySet()) {
                // create the zone
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put(Zones.NAME, zoneEntry.getKey());
                Zones.createZone(properties, userSession);
                // createZone writes the assigned numeric id into properties, and it is read back
                // here to key the members. With a fresh counter the first zone gets 101, and its
                // members go under /user/zone/101/members.
                id = properties.get(Zones.ID).toString();
                for (String member : zoneEntry.getValue()) {
                    // create the zonemember
                    Map<String, Object> memberProps = new HashMap<String, Object>();
                    memberProps.put(Zonemembers.NAME, member);
                    // Adding a member to a named zone also removes that name from the default
                    // zone.
                    Zonemembers.createZonemember(memberProps, userSession, id);
                }
            }
        } else {
            // mapping wasn't provided - create the default zone if it doesn't already exist
            Map<String, Object> properties = (Map<String, Object>) Zones.getZone(Zones.DEFAULT_ZONE);
            // Seeding happens only when no default zone entity is found, so repeated calls do not
            // add the appliances again.
            if (properties == null) {
                // doesn't exist - create it
                properties = new HashMap<String, Object>();
                properties.put(Zones.NAME, Zones.DEFAULT_ZONE);
                boolean status = Zones.createZone(properties, userSession);
                properties = null;

                // Appliances are added only if the zone was created; createZone returns false for
                // a duplicate name.
                if (status) {
                    // move all of the appliances to the default zone
                    List<String> appliances = (List<String>) GlobalContext.zget("/appliance/appliances", null);
                    if (appliances != null) {
                        for (String applianceName : appliances) {
                            Map<String, Object> memberProps = new HashMap<String, Object>();
                            memberProps.put(Zonemembers.NAME, applianceName);
                            // Members of the default zone are keyed by the DEFAULT_ZONE name
                            // itself, not by a numeric id.
                            Zonemembers.createZonemember(memberProps, userSession, Zones.DEFAULT_ZONE);
                        }
                    }
                }
            }
        }

    }

}
