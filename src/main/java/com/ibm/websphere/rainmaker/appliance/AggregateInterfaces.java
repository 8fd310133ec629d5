package com.ibm.websphere.rainmaker.appliance;

import com.ibm.bedrock.config.ReturnCode;

import java.util.ArrayList;
import java.util.Map;

import zero.groovy.bindings.AggregateInterfacesBindings;
import zero.json.Json;

public class AggregateInterfaces {
    /**
     * One bindings instance is shared by every caller of these static methods.
     */
    private static final AggregateInterfacesBindings SINGLETON = new AggregateInterfacesBindings();

    /** create an aggregate interface */
    public static Object createAggregateInterface(Map args) throws Exception {
        return SINGLETON.createAggregateInterface(args);
    }
    
    /** delete an aggregate interface */
    public static Object deleteAggregateInterface(String name) throws Exception {
        return SINGLETON.deleteAggregateInterface(name);
    }
    
    /** get all aggregate interfaces */
    public static ArrayList getAggregateInterfaces() throws Exception {
        return (ArrayList)SINGLETON.getAggregateInterfaces();
    }
    
    /** get a single aggregate interface */
    public static Object getAggregateInterface(String name) throws Exception {
        return SINGLETON.getAggregateInterface(name);
    }
    
    /** update a single aggregate interface */
    public static Object updateAggregateInterface(Map value) throws Exception {
        return SINGLETON.updateAggregateInterface(value);
    }
    
    /** 
     * update a single aggregate interface, 
     * @param value
     * 		Map with data for update, or String containing JSON of such a map
     * 
     */
    public static Object updateAggregateInterface(Object value) throws Exception {
        // A Map is used as is and a String is decoded as JSON; null or any other type returns
        // kwInvalidValue instead of throwing.
        Map listMap = null;
        if(value instanceof Map) {
            listMap = (Map)value;
        } else if(value instanceof String) {
            // JSON that decodes to something other than an object fails this cast with
            // ClassCastException.
            listMap = (Map)Json.decode((String)value);
        }
        if(listMap != null) {
            return SINGLETON.updateAggregateInterface(listMap);
        } else {
            return ReturnCode.kwInvalidValue;
        }
    }
}
