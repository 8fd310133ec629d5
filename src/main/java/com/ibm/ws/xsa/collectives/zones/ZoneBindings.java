/*
 * Makes a Groovy-callable _zonesActions function available to scripts by adding a MethodClosure
 * over one shared instance to every bindings map. The function returns the action entries for a
 * zone row, which is one enabled Delete action.
 */
package com.ibm.ws.xsa.collectives.zones;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class ZoneBindings extends InvokeBindings {

    private final static ZoneBindings SINGLETON = new ZoneBindings();
    
    /**
     * This map is filled in the static block below. SINGLETON is declared first, so it is already
     * built when the closure captures it.
     */
    private final static Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
    
    static {
        METHOD_CLOSURES.put("_zonesActions", new MethodClosure(SINGLETON, "_zonesActions"));
    }
    
    @Override
    public void addVariables(Map<String, Object> bindings) {
        super.addVariables(bindings);
        // putAll runs after the superclass adds its variables, so an entry named _zonesActions
        // from super is replaced.
        bindings.putAll(METHOD_CLOSURES);
    }
    
    @SuppressWarnings("unchecked")
    public Object _zonesActions(Object data, Object state) throws FileNotFoundException, NoSuchMethodException {

        Map<String, Object> item = null;
        List<Object> actions = new ArrayList<Object>();
        boolean disabled;

        disabled = false;
        item = new HashMap<String, Object>();
        item.put("name", "Delete");
        item.put("icon", "/images/delete-icon-large.gif");
        item.put("state", "deleteResource");
        item.put("disabled", Boolean.valueOf(disabled));
        actions.add(item);

        return actions;
    }

}
