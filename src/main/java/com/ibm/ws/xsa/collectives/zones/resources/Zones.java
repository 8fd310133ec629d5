/*
 * Stores zones in the global context. /user/zone holds the list of numeric zone ids,
 * /user/zone/{id} holds each zone's properties with name and id, and /user/zone/id holds the last
 * id issued. createZone rejects missing or duplicate names, takes the next id and stores the zone.
 * deleteZone moves the zone's members back to the default zone before removing it. getZones lists
 * stored zones with optional name filtering. Each create or delete sets the dirty flag through
 * ZoneUtils.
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

public class Zones {

    private final static String CLASS_NAME = Zones.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * This zone holds appliances not yet placed; its members are stored under this name rather
     * than a numeric id.
     */
    public final static String DEFAULT_ZONE = "__defaultZone";
    /**
     * Holds the last id handed out, not the next one.
     */
    private final static String NEXT_ID_URI = "/user/zone/id";
    private final static String COLLECTION_URI = "/user/zone";
    private final static String ENTITY_URI = "/user/zone/{0}";

    public final static String ID = "id";
    public final static String NAME = "name";

    /**
     * Removes the zone collection and the id counter; ZoneUtils.reset calls this before clearing
     * its flags.
     */
    public static void reset() {
        // delete the collection
        GlobalContext.zdelete(COLLECTION_URI, true);

        // delete the next id uri
        GlobalContext.zdelete(NEXT_ID_URI, true);
    }

    public static Object getZones(Object criteria, Object userSession) {
        final String methodName = "getZones";

        boolean exactMatch = false;
        boolean exclude = false;
        String name = null; //ALL by default
        List<Object> zonesList = new ArrayList<Object>();

        // get the criteria
        if (criteria instanceof Map) {
            // The mere presence of a key sets exactMatch or exclude, so {"exclude": false} still
            // excludes.
            Map<Object, Object> map = (Map<Object, Object>) criteria;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                String key = (String) entry.getKey();
                if (key.equals(NAME)) {
                    if (!"null".equals(entry.getValue())) {
                        name = (String) entry.getValue();
                    }
                } else if (key.equals("exactMatch")) {
                    exactMatch = true;
                } else if (key.equals("exclude")) {
                    exclude = true;
                }
            }
        }

        try {
            // iterate over the zones keys in the collection
            List<Object> zones = (List<Object>) GlobalContext.zget(COLLECTION_URI, null);
            if (zones != null) {
                for (Object id : zones) {
                    // get the properties for the entity
                    Map<String, Object> props = (Map<String, Object>) GlobalContext.zget(MessageFormat.format(ENTITY_URI, id));
                    String zoneName = (String) props.get(NAME);
                    // With a name and exclude, only the zone whose name equals it is skipped, e.g.
                    // excluding "__defaultZone" drops that zone but keeps "__defaultZone2". With a
                    // name and neither flag, zones whose name does not contain it are skipped.
                    // With no name, all zones are kept.
                    if (name != null && (((name == null) || (exactMatch) || (exclude) || (!zoneName.contains(name))))
                            // check for exclude
                            && ((name == null) || (exactMatch) || (!exclude) || (zoneName.equals(name)))) {
                        continue;
                    }

                    zonesList.add(props);
                }
            }
        } catch (Throwable t) {
            // Any failure, such as a listed id with no stored entity, is logged, and the zones
            // gathered so far are returned.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, t.getMessage(), t);
        }

        return zonesList;
    }

    public static Object getZone(String id) {
        String methodName = "getZone";

        Map<String, Object> zoneProperties = null;

        Object propertiesObj = GlobalContext.zget(MessageFormat.format(ENTITY_URI, id), null);
        if (propertiesObj != null && propertiesObj instanceof Map) {
            zoneProperties = (Map<String, Object>) propertiesObj;
            // id must be decimal text, because it is parsed into the Integer stored under ID.
            zoneProperties.put(ID, Integer.valueOf(id));
            return zoneProperties;
        }

        return null;
    }

    public static Object deleteZone(String id) {
        String methodName = "deleteZone";
        final int successCode = 200;

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "deleteZone");
        }

        // remove the zone from the collection
        Object ids = GlobalContext.zget(COLLECTION_URI, null);
        if (ids instanceof List) {
            List<Object> l = (List<Object>) ids;
            // Integer.decode yields an Integer, so remove(Object) deletes the matching id value
            // rather than the element at that index; e.g. "101" removes 101 wherever it sits.
            l.remove(Integer.decode(id));
            // update the collection
            GlobalContext.zput(COLLECTION_URI, l);
        }

        Map<String, Object> criteria = new HashMap<String, Object>();
        // Members come back as a new list of new maps, so deleteZonemember can rewrite the stored
        // list while this loop runs.
        Object zoneMembers = Zonemembers.getZonemembers(criteria, null, id);
        if (zoneMembers instanceof List) {
            List<Object> members = (List<Object>) zoneMembers;
            for (Object memberObj : members) {
                Map<String, Object> memberProps = (Map<String, Object>) memberObj;
                // Each deleteZonemember call for a named zone adds the member back to the default
                // zone.
                Zonemembers.deleteZonemember(memberProps.get(Zonemembers.ID).toString(), id);
            }
        }

        // delete the entity
        String entityName = MessageFormat.format(ENTITY_URI, id);
        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "delete entity {0}", new Object[] { entityName });
        }
        // The entity is deleted after its members, whose list sits under the same path.
        GlobalContext.zdelete(entityName, true);

        ZoneUtils.setDirty(true);

        return Boolean.TRUE;
    }

    public static Boolean createZone(Map<String, Object> props, Integer userSession) {
        final String methodName = "createZone";

        if (logger.isLoggable(Level.INFO)) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "createZone");
        }

        // get the zone collection
        Object ids = GlobalContext.zget(COLLECTION_URI, null);
        List<Object> zonesList = null;
        if (ids == null) {
            // need to create list
            zonesList = new ArrayList<Object>();
        } else {
            // cast
            zonesList = (List<Object>) ids;
        }

        // get the name
        String name = (String) props.get(NAME);
        if (name == null) {
            // A missing name returns false and stores nothing.
            return Boolean.FALSE;
        }

        // fail if we find a zone with the same name
        List<Map<String, String>> zones = (List<Map<String, String>>) getZones(new HashMap<Object, Object>(), userSession);
        // The name must match exactly, and every zone is checked, the default zone included.
        for (Map<String, String> zone : zones) {
            String zoneName = zone.get(NAME).toString();
            if (name.equals(zoneName)) {
                return Boolean.FALSE;
            }
        }

        // The id is written into the caller's props, and primeZones reads it back from there.
        props.put(ID, getNextId(props.get(NAME)));

        if (zonesList instanceof List) {
            List<Object> list = (List<Object>) zonesList;
            list.add(props.get(ID));
            // add the list to the collection
            GlobalContext.zput(COLLECTION_URI, list);
        }

        // The zone is stored at /user/zone/{id}, e.g. /user/zone/101 for the first zone with a
        // fresh counter.
        GlobalContext.zput(MessageFormat.format(ENTITY_URI, props.get(ID)), props);

        ZoneUtils.setDirty(true);

        return Boolean.TRUE;
    }

    /**
     * Increments the stored last id and returns the new value. With nothing stored the base is
     * 100, so the first call returns and stores 101, and the next returns 102.
     */
    private static Integer getNextId(Object name) {
        Integer nextId = (Integer) GlobalContext.zget(NEXT_ID_URI, null);
        if (nextId == null) {
            nextId = new Integer(100);
        }
        Integer base = nextId;
        nextId = Integer.valueOf(base.intValue() + 1);
        GlobalContext.zput(NEXT_ID_URI, nextId);
        return nextId;
    }
}
