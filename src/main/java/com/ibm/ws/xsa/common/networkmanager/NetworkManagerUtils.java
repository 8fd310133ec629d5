/*
 * Reads, creates, updates and deletes aggregate and Ethernet interface objects in the Bedrock
 * "default" domain through ServiceUtils, and converts between Bedrock Value trees and plain maps,
 * lists and strings. Reads go through queryObject and then buildResultFromValue, which turns
 * hyphenated keys into underscore keys and unpacks JSON userdata into the map;
 * buildValueFromResult reverses both steps for writes. An update first queries the stored object
 * and converts it. It then merges the caller's partial map over it with mergeResources, strips
 * incomplete ip entries, converts the result back and sends the whole object. Create and update
 * read the validation flag from GlobalContext on each call.
 */
package com.ibm.ws.xsa.common.networkmanager;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.config.AdminState;
import com.ibm.bedrock.config.ArrayValue;
import com.ibm.bedrock.config.ConfigChangeException;
import com.ibm.bedrock.config.ReturnCode;
import com.ibm.bedrock.config.ServiceUtils;
import com.ibm.bedrock.config.SimpleValue;
import com.ibm.bedrock.config.StructValue;
import com.ibm.bedrock.config.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Common Resource Management Service Client Implementation -
 * Get/Set Aggregate/Ethernet interfaces
 *
 */
public class NetworkManagerUtils {

    private static final String CLASS_NAME = NetworkManagerUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Every ServiceUtils call below passes this domain, so all objects handled here live in it.
     */
    private static final String BEDROCK_DOMAIN = "default";
    /**
     * updateBedrockObject compares its objectType with these two type names to choose which stored
     * object to read before merging.
     */
    private static final String BEDROCK_AGGREGATE = "aggregate-interface";
    private static final String BEDROCK_ETHERNET = "ethernet-interface";

    /**
     * get the bedrock validation setting from the GlobalContext.
     * It will be used when creating Bedrock objects.
     * @return the bedrock validation setting.
     */
    public static Boolean getBedrockValidation() {
        boolean validation = true; // setting default value to true

        /*
         * the default behavior is to check with bedrock validation;
         * setting "/config/bedrock/networkmanager/validation" to false
         * in the GlobalContext turns it off
         */
        Object value = GlobalContext.zget("/config/bedrock/networkmanager/validation");
        // Only a Boolean stored at the key counts; a String "false" or any other type leaves
        // validation on.
        if (value != null && value instanceof Boolean) {
            validation = ((Boolean) value).booleanValue();
        }

        return validation;
    }

    /**
     * Get List of aggregate interfaces
     * This function calls listBedrockObjects with object type "aggregate-interface"
     *
     * @return the aggregate interfaces
     * @throws BedrockException
     */
    public static List<String> listBedrockAggregateInterfaces() throws BedrockException {
        return listBedrockObjects(BEDROCK_AGGREGATE);
    }

    /**
     * Get the aggregate interface
     * This function calls getBedrockObject with object type "aggregate-interface"
     *
     * @param name aggregate interface name, such as LaneAA
     * @return the aggregate interface Bedrock value
     * @throws BedrockException
     */
    public static Value getBedrockAggregateInterface(String name) throws BedrockException {
        return getBedrockObject(BEDROCK_AGGREGATE, name);
    }

    /**
     * Deletes by name through deleteObject and passes the ServiceUtils ReturnCode straight back to
     * the caller.
     */
    public static ReturnCode deleteBedrockAggregateInterface(String objectName) throws BedrockException {
        return deleteBedrockObject(BEDROCK_AGGREGATE, objectName);
    }

    /**
     * objectValue must already be a Bedrock Value, for example one built by buildValueFromResult;
     * the object is created in enabled admin state.
     */
    public static ReturnCode createBedrockAggregateInterface(String objectName, Value objectValue) throws ConfigChangeException, BedrockException {
        return createBedrockObject(BEDROCK_AGGREGATE, objectName, objectValue);
    }

    /**
     * Get List of Ethernet interfaces
     * This function calls listBedrockObjects with object type "ethernet-interface"
     *
     * @return the ethernet interfaces. Even if there are multiple objects we return it as list
     *         to maintain consistency in the APIs
     * @throws BedrockException
     */
    public static List<String> listBedrockEthernetInterfaces() throws BedrockException {
        return listBedrockObjects(BEDROCK_ETHERNET);
    }

    /**
     * Get the Ethernet interface
     * This function calls getBedrockObject with object type "ethernet-interface"
     *
     * @param name ethernet interface name, such as ethAppA
     * @return the ethernet interface Bedrock value
     * @throws BedrockException
     */
    public static Value getBedrockEthernetInterface(String name) throws BedrockException {
        return getBedrockObject(BEDROCK_ETHERNET, name);
    }

    /**
     * resource is a partial map with underscore keys; fields it leaves out keep their stored
     * values, because updateBedrockObject merges it over the current object.
     */
    public static ReturnCode updateBedrockAggregateInterface(String name, Object resource) throws BedrockException {
        return updateBedrockObject(BEDROCK_AGGREGATE, name, resource);
    }

    public static ReturnCode updateBedrockEthernetInterface(String name, Object resource) throws BedrockException {
        return updateBedrockObject(BEDROCK_ETHERNET, name, resource);
    }

    /**
     * Fetches the stored object, converts it to a map, merges the update over it and writes the
     * whole result back. For a type other than the two constants, or when the query yields null,
     * the update is merged over an empty map.
     */
    private static ReturnCode updateBedrockObject(String objectType, String objectName, Object resources) throws BedrockException {
        String METHODNAME = "updateBedrockObject";

        Value objectValue = null;
        Object existingResource = null;

        if (BEDROCK_AGGREGATE.equals(objectType)) {
            objectValue = getBedrockAggregateInterface(objectName);
            if (objectValue != null)
                existingResource = getAggregateInterface(objectValue);
        } else if (BEDROCK_ETHERNET.equals(objectType)) {
            objectValue = getBedrockEthernetInterface(objectName);
            if (objectValue != null)
                existingResource = getEthernetInterface(objectValue);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(CLASS_NAME + ":" + METHODNAME + ":Existing resource: " + existingResource);
            logger.finer(CLASS_NAME + ":" + METHODNAME + ":Updates: " + resources);
        }

        // resources is cast to Map below, so callers must pass a map (a HashMap, because of
        // mergeResources' casts); for a map input mergeResources also returns a map.
        Object mergedResource = (Object) mergeResources(resources, existingResource);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(CLASS_NAME + ":" + METHODNAME + ":Resource after merge: " + mergedResource);
        }

        // Check if ip.address and ip.default_gateway is present.
        // If not remove it from mergedResource as it would not be accepted during update/create
        Map<String, Object> ip = new HashMap();
        // When the merged object has no ip entry, this empty map is still put back under "ip", so
        // the written object always carries an ip struct.
        if (((Map) mergedResource).containsKey("ip")) {
            ip = (Map<String, Object>) ((Map) mergedResource).get("ip");
        }

        List<String> ipAddresses = new ArrayList<String>();
        if (ip.containsKey("address")) {
            ipAddresses = (List<String>) ip.get("address");
        }

        // An address list of [] or [""] is treated as unset; for example {"address":[""]} becomes
        // {} here.
        if (ipAddresses.isEmpty() || (ipAddresses.size() == 1 && ipAddresses.get(0).equals(""))) {
            ip.remove("address");
        }

        Map<String, Object> defaultGateway = new HashMap();
        if (ip.containsKey("ipv4_default_gateway")) {
            if (!((Map) ip.get("ipv4_default_gateway")).containsKey("gateway")) {
                // a default gateway entry without a gateway field is dropped
                ip.remove("ipv4_default_gateway");

            }
        }
        if (ip.containsKey("ipv6_default_gateway")) {
            if (!((Map) ip.get("ipv6_default_gateway")).containsKey("gateway")) {
                ip.remove("ipv6_default_gateway");
            }
        }
        // normalizeKey returns a stored IPv6 default gateway under the key "ipv6address", so that
        // key needs the same gateway check; restoreKey maps it back to ipv6-default-gateway when
        // the Value is built.
        if (ip.containsKey("ipv6address")) {
            if (!((Map) ip.get("ipv6address")).containsKey("gateway")) {
                ip.remove("ipv6address");
            }
        }

        ((Map) mergedResource).put("ip", ip);

        // Keys become hyphenated Bedrock names again here; empty lists and scalars that are not
        // strings are left out of the Value.
        Value resource = buildValueFromResult(mergedResource);

        return ServiceUtils.createServiceUtils().updateObject(BEDROCK_DOMAIN, objectType, objectName, resource, getBedrockValidation());
    }

    private static List<String> listBedrockObjects(String objectType) throws BedrockException {
        return ServiceUtils.createServiceUtils().getNamesofObject(BEDROCK_DOMAIN, objectType);
    }

    private static ReturnCode deleteBedrockObject(String objectType, String objectName) throws BedrockException {
        return ServiceUtils.createServiceUtils().deleteObject(BEDROCK_DOMAIN, objectType, objectName);
    }

    /**
     * New objects are always created with AdminState.kwEnabled and the current validation setting.
     */
    private static ReturnCode createBedrockObject(String objectType, String objectName, Value objectValue) throws ConfigChangeException, BedrockException {
        return ServiceUtils.createServiceUtils().createObject(BEDROCK_DOMAIN, objectType,
                                                              objectName, objectValue,
                                                              AdminState.kwEnabled, getBedrockValidation());
    }

    private static Value getBedrockObject(String objectType, String objectName) throws BedrockException {
        return ServiceUtils.createServiceUtils().queryObject(BEDROCK_DOMAIN, objectType, objectName);
    }

    /**
     * Check if the Ethernet interface is Enabled
     *
     * @param objectName the Ethernet interface name, such as ethAppA
     * @return true if the Ethernet interface is Enabled
     */
    public static Boolean isEthernetInterfaceEnabled(String objectName) {

        ServiceUtils sUtils = ServiceUtils.createServiceUtils();
        AdminState adminState = null;
        // A BedrockException is printed and leaves adminState null, so a failed lookup returns
        // false instead of throwing.
        try {
            adminState = sUtils.getAdminState(BEDROCK_DOMAIN, BEDROCK_ETHERNET, objectName);
        } catch (BedrockException e) {
            e.printStackTrace();
        }
        // Admin states are compared by getValue(), so only a state whose value equals kwEnabled's
        // counts as enabled.
        if (adminState != null && adminState.getValue() == AdminState.kwEnabled.getValue()) {
            return true;
        }

        return false;
    }

    /**
     * aggregate must convert to a non-null result, because toString is called on that result for
     * the log line.
     */
    public static Object getAggregateInterface(Value aggregate) {
        String METHODNAME = "getAggregateInterface";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODNAME, "entry");

        Object aggregateInterface = buildResultFromValue(aggregate);
        LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODNAME, aggregateInterface.toString());

        return aggregateInterface;
    }

    /**
     * Uses the same conversion as getAggregateInterface, applied to an Ethernet Value, and has the
     * same non-null requirement.
     */
    public static Object getEthernetInterface(Value ethernet) {
        String METHODNAME = "getEthernetInterface";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODNAME, "entry");

        Object ethernetInterface = buildResultFromValue(ethernet);
        LogHelper.log(logger, Level.FINER, CLASS_NAME, METHODNAME, ethernetInterface.toString());

        return ethernetInterface;
    }

    /**
     * Recursively turns a string/list/map tree into a Bedrock Value: String becomes SimpleValue,
     * list becomes ArrayValue and map becomes StructValue. Any other type, such as Integer or
     * Boolean, returns null and its parent drops it, so numbers must be passed as strings.
     */
    public static Value buildValueFromResult(Object Result) {

        if (Result instanceof String) {
            // real value
            String value_ = (String) Result;
            SimpleValue simpleValue_ = new SimpleValue();
            simpleValue_.setValue(value_);
            return simpleValue_;
        }

        if (Result instanceof List<?>) {
            // The cast needs an ArrayList; any other List implementation throws
            // ClassCastException.
            List<Object> array = (ArrayList<Object>) Result;

            ArrayValue arrayVal = new ArrayValue();

            for (Object o : array) {
                Value value = buildValueFromResult(o);

                if (value != null)
                    arrayVal.add(value);

            }

            // An array that is empty, or whose elements all convert to null, returns null, so the
            // parent struct leaves that key out instead of storing an empty array.
            if (arrayVal.isEmpty())
                return null;
            else
                return arrayVal;
        }

        if (Result instanceof Map<?, ?>) {

            StructValue structVal = new StructValue();
            // Nested maps must be HashMaps for this cast to succeed.
            HashMap<String, Object> hm = (HashMap<String, Object>) Result;
            Set<String> keys = hm.keySet();

            for (String key : keys) {

                if (key.equals("private_ip")) {
                    // add privateIP under userdata
                    Object userdata = hm.get(key);
                    // The value is wrapped as {"private_ip": value} and JSON-encoded into one
                    // string; buildResultFromValue decodes that string and spreads its entries
                    // back into the top-level map.
                    Map<String, Object> ip_config = new HashMap<String, Object>();
                    ip_config.put(key, userdata);

                    try {
                        String ip_config_json_string = Json.encode(ip_config);
                        Value value = buildValueFromResult(ip_config_json_string);
                        if (value != null)
                            structVal.put("userdata", value);

                    } catch (Exception e) {
                        // ignore the conversion
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "buildValueFromResult", "skipping the conversion of " + key + " due to exception:" + e.toString());
                    }

                } else {

                    Object elementValue = hm.get(key);
                    // restoreKey gives Bedrock's hyphenated names, for example
                    // ipv4_default_gateway becomes ipv4-default-gateway and ipv6address becomes
                    // ipv6-default-gateway.
                    String elementName = restoreKey(key);
                    Value value = buildValueFromResult(elementValue);

                    if (value != null)
                        structVal.put(elementName, value);

                }
            }
            return structVal;
        }

        return null;
    }

    /**
     * Merges a partial update (newObj) over the stored form (oldObj). Strings and lists in newObj
     * replace the old value whole, while maps merge key by key. A key only in the old map is kept
     * as is; a key only in the new map is kept unless empty; a key in both recurses and is dropped
     * if the result is empty. Example: new {"mtu":"1500","ip":{"address":[]}} over old
     * {"name":"x","ip":{"address":["a"]}} yields {"mtu":"1500","name":"x"}.
     */
    private static Object mergeResources(Object newObj, Object oldObj) {

        Map<Object, Object> mergedObj = new HashMap<Object, Object>();

        // real value
        if (newObj instanceof String) {
            return (String) newObj;
        }

        // array value
        if (newObj instanceof List<?>) {
            return (List<Object>) newObj;
        }

        // struct value
        if (newObj instanceof Map<?, ?>) {

            // The new map must be a HashMap; a null old value is treated as an empty map, and a
            // non-null one must also be a HashMap.
            HashMap<String, Object> hm_new = (HashMap<String, Object>) newObj;

            HashMap<String, Object> hm_prev = new HashMap<String, Object>();

            if (oldObj != null)
                hm_prev = (HashMap<String, Object>) oldObj;

            Set<String> mergedKeys = new HashSet();
            mergedKeys.addAll(hm_new.keySet());
            mergedKeys.addAll(hm_prev.keySet());

            for (String key : mergedKeys) {

                if (hm_new.containsKey(key) && !hm_prev.containsKey(key)) {
                    Object mergedValue = hm_new.get(key);
                    if (!isValueEmpty(mergedValue))
                        mergedObj.put(key, mergedValue);
                } else if (!hm_new.containsKey(key) && hm_prev.containsKey(key)) {
                    mergedObj.put(key, hm_prev.get(key));
                } else if (hm_new.containsKey(key) && hm_prev.containsKey(key)) {
                    Object mergedValue = mergeResources(hm_new.get(key), hm_prev.get(key));
                    if (!isValueEmpty(mergedValue))
                        mergedObj.put(key, mergedValue);
                }

            }

            return (Map<Object, Object>) mergedObj;

        }

        // incorrect value
        return null;
    }

    /**
     * Only null, "", an empty list and an empty map count as empty; any other object, including
     * Boolean false, does not.
     */
    private static Boolean isValueEmpty(Object value) {
        Boolean retVal = false;

        if (value == null)
            retVal = true;
        else if (value instanceof String) // real value
        {
            if (((String) value).equals(""))
                retVal = true;
        } else if (value instanceof List<?>) {
            if (((List<Object>) value).isEmpty())
                retVal = true;
        } else if (value instanceof Map<?, ?>) {
            if (((Map<Object, Object>) value).isEmpty())
                retVal = true;
        }

        return retVal;
    }

    /**
     * Reverses buildValueFromResult: a SimpleValue gives its value, an ArrayValue gives an
     * ArrayList and a StructValue gives a HashMap with underscore keys. Null or any other Value
     * type returns null, and so does an array with no convertible elements, which the parent map
     * then leaves out.
     */
    private static Object buildResultFromValue(Value val) {

        if (val instanceof SimpleValue) {
            // real value
            SimpleValue simpleValue = (SimpleValue) val;
            return simpleValue.getValue();
        }

        if (val instanceof ArrayValue) {

            ArrayValue arrayVal = (ArrayValue) val;
            List<Object> array = new ArrayList<Object>();

            for (Iterator<Value> iterator = arrayVal.iterator(); iterator.hasNext();) {
                Value value = (Value) iterator.next();
                if (value != null) {
                    Object object = buildResultFromValue(value);

                    if (object != null)
                        array.add(object);
                }
            }

            if (array.isEmpty())
                return null;
            else
                return array;

        }

        if (val instanceof StructValue) {

            HashMap<String, Object> hashMap = new HashMap<String, Object>();

            StructValue structVal = (StructValue) val;

            Set<?> keys = structVal.keySet();
            for (Object oKey : keys) {
                String key = (String) oKey;

                if ("static-route".equals(key)) {
                    // static-route is not parsed
                    continue;
                }

                // userdata is not stored under its own key, so a private_ip written by
                // buildValueFromResult comes back as a top-level private_ip entry.
                if (key.equals("userdata")) {

                    try {
                        Value userdataVal = structVal.get("userdata");
                        if (userdataVal != null) {
                            // userdata holds JSON; its entries are merged into the result
                            if (userdataVal instanceof SimpleValue) {
                                // The decoded JSON must be an object; any other result fails the
                                // cast or putAll and is handled by the catch below.
                                Map<String, Object> userdata = (Map<String, Object>) Json.decode(((SimpleValue) userdataVal).getValue());
                                hashMap.putAll(userdata);
                            } else if (userdataVal instanceof ArrayValue) {
                                Map<String, Object> userdata = (Map<String, Object>) Json.decode(Json.encode(((ArrayValue) userdataVal).subList(0, ((ArrayValue) userdataVal).size() - 1)));
                                hashMap.putAll(userdata);
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "buildResultFromValue", "exit with exception:" + e.toString());
                        // On any userdata failure, userdata is skipped and the remaining keys
                        // are still read.
                        continue;
                    }

                } else {
                    Value value = (Value) structVal.get(key);
                    if (value != null) {
                        Object elementName = buildResultFromValue(value);
                        // A child that converts to null is left out, so empty arrays and
                        // unsupported Value types disappear from the map.
                        if (elementName != null)
                            hashMap.put(normalizeKey(key), elementName);
                    }
                }

            }
            return hashMap;
        }

        return null;
    }

    /**
     * Every hyphen becomes an underscore, and any key containing ipv6_default_gateway is replaced
     * whole; for example ipv4-default-gateway becomes ipv4_default_gateway and
     * ipv6-default-gateway becomes ipv6address.
     */
    private static String normalizeKey(String key) {
        key = key.replaceAll("-", "_");

        // ipv6_default_gateway is exposed under the key ipv6address
        if (key.contains("ipv6_default_gateway")) {
            key = "ipv6address";
        }
        return key;
    }

    /**
     * Inverse of normalizeKey: a key containing ipv6address becomes ipv6-default-gateway, and then
     * every underscore becomes a hyphen, so ipv4_default_gateway becomes ipv4-default-gateway.
     */
    private static String restoreKey(String key) {
        String val = key;
        if (val.contains("ipv6address")) {
            val = "ipv6_default_gateway";
        }
        return val.replaceAll("_", "-");
    }
}
