/*
 * Gives static access to Ethernet interface data held by a single shared bindings object,
 * returning its results cast to a List or Map, while updates go through an instance method that
 * sends the map to the bindings as JSON text and returns the bindings' Boolean result.
 */
package com.ibm.websphere.rainmaker.appliance;

import java.util.ArrayList;
import java.util.Map;

import zero.groovy.bindings.EthernetInterfacesBindings;
import zero.json.Json;

public class EthernetInterfaces {
    private static final EthernetInterfacesBindings SINGLETON = new EthernetInterfacesBindings();

    
    /** get all ethernet interfaces */
    public static ArrayList getEthernetInterfaces() throws Exception {
        return (ArrayList)SINGLETON.getEthernetInterfaces();
    }
    
    /** get a single ethernet interface */
    public static Map getEthernetInterface(String name) throws Exception {
        return (Map)SINGLETON.getEthernetInterface(name);
    }
    
    /** update a single ethernet interface */
    public boolean updateEthernetInterface(Map data) throws Exception {
        // The bindings receive a JSON string rather than the map itself, so the map's contents
        // must be encodable by Json.encode.
        String json = Json.encode(data);
        return (Boolean)SINGLETON.updateEthernetInterface(json);
    }
    
    public static final String MGMT_INTERFACE="mgmt";
    public static final String IPADDRESS_KEY="ipaddress";
}
