/*
 * Stores zone memberships in the global context. Each zone has a list of member names under
 * /user/zone/{zone}/members and one properties map per member below that, with the name also
 * serving as the id. Overloads without a zone id read it from the zonesId request parameter.
 * Create and delete keep an appliance in the default zone whenever it is not in a named one:
 * adding to a named zone removes the name from the default zone, and removing it from a named zone
 * adds it back there. Every change sets the dirty flag.
 */
package com.ibm.ws.xsa.collectives.zones.resources;

import com.ibm.ws.xsa.collectives.zones.ZoneUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Zonemembers {

    private final static String CLASS_NAME = Zonemembers.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * {0} is the zone's numeric id, or DEFAULT_ZONE for the default zone; {1} is the member name.
     */
    private final static String COLLECTION_URI = "/user/zone/{0}/members";
    private final static String ENTITY_URI = "/user/zone/{0}/members/{1}";

    public final static String NAME = "name";

    public final static String ID = "id";

    public static Object getZonemembers(Object criteria, Object userSession) {
        String zonesId = (String) GlobalContext.zget("/request/params/zonesId");
        return getZonemembers(criteria, userSession, zonesId);
    }

    public static Object getZonemembers(Object criteria, Object userSession, String zonesId) {
        final String methodName = "getZonemebers";

        boolean exactMatch = false;
        String name = null; //ALL by default
        List<Object> zonesList = new ArrayList<Object>();

        // get the criteria
        if (criteria instanceof Map) {
            // Only the keys decide the meaning. A name given as the literal text "null" means no
            // filter, and any value under exactMatch sets that flag.
            Map<Object, Object> map = (Map<Object, Object>) criteria;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                String key = (String) entry.getKey();
                if (key.equals(NAME)) {
                    if (!"null".equals(entry.getValue())) {
                        name = (String) entry.getValue();
                    }
                } else if (key.equals("exactMatch")) {
                    exactMatch = true;
                }
            }
        }

        Map<String, Object> entry = null;
        try {
            // A zone with no stored list gives an empty result rather than null.
            List<String> members = (List<String>) GlobalContext.zget(MessageFormat.format(COLLECTION_URI, zonesId), null);
            if (members != null) {
                // iterate over each one
                for (String member : members) {
                    // skip members whose name doesn't contain the requested name
                    if (name != null && ((name == null) || (!member.contains(name)))) {
                        continue;
                    }

                    // Each result is a new map with name and id both set to the member name, not
                    // the stored properties.
                    entry = new HashMap<String, Object>();
                    entry.put(NAME, member);
                    entry.put(ID, member);
                    zonesList.add(entry);
                }
            }

        } catch (Throwable t) {
            // Any failure is logged as a warning, and the members gathered so far are returned.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, t.getMessage(), t);
        }
        return zonesList;
    }

    public static Object getZonemember(String id) {
        String methodName = "getZonemember";

        Map<String, Object> zonesProps = null;
        String zonesId = (String) GlobalContext.zget("/request/params/zonesId");

        // Returns the member's stored properties, or null when none are stored.
        return GlobalContext.zget(MessageFormat.format(ENTITY_URI, zonesId, id), null);
    }

    public static Object deleteZonemember(String id) {
        String zonesId = (String) GlobalContext.zget("/request/params/zonesId");

        return deleteZonemember(id, zonesId);
    }

    public static Object deleteZonemember(String id, String zonesId) {
        String methodName = "deleteZone";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "deleteZone");
        }

        // remove the member from the zone's collection
        Object ids = GlobalContext.zget(MessageFormat.format(COLLECTION_URI, zonesId), null);
        // List.remove drops the first entry equal to the name. A name not in the list leaves it
        // unchanged, and the list is written back either way.
        if (ids instanceof List) {
            List<Object> l = (List<Object>) ids;
            l.remove(id);
            // update the collection
            GlobalContext.zput(MessageFormat.format(COLLECTION_URI, zonesId), l);
        }

        // get the member's properties
        Object props = GlobalContext.zget(MessageFormat.format(ENTITY_URI, zonesId, id));

        // delete the entity
        GlobalContext.zdelete(MessageFormat.format(ENTITY_URI, zonesId, id));

        // add the appliance back to the default zone if we're not moving to the default zone
        if (!Zones.DEFAULT_ZONE.equals(zonesId)) {
            // The deleted member's properties are reused to add it back to the default zone.
            // createZonemember with DEFAULT_ZONE does not call back into this method, so the two
            // never loop.
            createZonemember((Map<String, Object>) props, (Integer) GlobalContext.zget("/user/session#id"), Zones.DEFAULT_ZONE);
        }

        ZoneUtils.setDirty(true);

        return Boolean.TRUE;
    }

    public static Object updateZonemember(Map<String, Object> props, String id) {
        String zonesId = (String) GlobalContext.zget("/request/params/zonesId");
        return updateZonemember(props, id, zonesId);
    }

    public static Object updateZonemember(Map<String, Object> props, String id, String zonesId) {
        String methodName = "udpateZonemember";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "updateZone");
        }

        // put the new properties on the entity
        GlobalContext.zput(MessageFormat.format(ENTITY_URI, zonesId, id), props);

        // The given properties replace the stored map as a whole. The zone's member list is not
        // touched, so an id that is not already listed stays out of getZonemembers results.
        ZoneUtils.setDirty(true);

        return Boolean.TRUE;
    }

    public static Boolean createZonemember(Map<String, Object> props, Integer userSession) {
        String zonesId = (String) GlobalContext.zget("/request/params/zonesId");
        return createZonemember(props, userSession, zonesId);
    }

    public static Boolean createZonemember(Map<String, Object> props, Integer userSession, String zonesId) {
        final String methodName = "createZone";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "createZone");
        }

        // get the zone's member collection
        Object ids = GlobalContext.zget(MessageFormat.format(COLLECTION_URI, zonesId), null);
        List<Object> zonesList = null;
        // The first member added to a zone creates its list.
        if (ids == null) {
            // need to create list
            zonesList = new ArrayList<Object>();
        } else {
            // cast
            zonesList = (List<Object>) ids;
        }
        // props must carry a name, which becomes both the id and the list entry.
        String id = (String) props.get(NAME);
        // the name doubles as the id
        props.put(ID, id);
        if (zonesList instanceof List) {
            List<Object> list = (List<Object>) zonesList;
            // The name is appended without checking for an existing entry, so adding the same name
            // twice lists it twice.
            list.add(id);
            // add the list to the collection
            GlobalContext.zput(MessageFormat.format(COLLECTION_URI, zonesId), list);
        }

        // add the entity
        GlobalContext.zput(MessageFormat.format(ENTITY_URI, zonesId, id), props);

        // remove the member from the default zone
        if (!Zones.DEFAULT_ZONE.equals(zonesId)) {
            // Takes the member out of the default zone; deleteZonemember with DEFAULT_ZONE adds it
            // nowhere else. If the name was not in the default zone, that list stays unchanged.
            deleteZonemember(id, Zones.DEFAULT_ZONE);
        }

        ZoneUtils.setDirty(true);

        return Boolean.TRUE;
    }

}
