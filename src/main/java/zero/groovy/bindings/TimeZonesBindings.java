/*
 * Lets scripts list time zones, read the current one and update it. MethodClosures bound to one
 * shared instance are registered once in a static map and merged into script variables by
 * addVariables. Each method forwards to the method of the same name in TimeZones.groovy through
 * the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the TimeZones GroovyScript class.
*/

public class TimeZonesBindings extends InvokeBindings {
    /**
     * Assigned before the static block, so every closure created there targets this instance.
     */
    private static final TimeZonesBindings thisBindings = new TimeZonesBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("getTimeZones", new MethodClosure(thisBindings, "getTimeZones"));
    	methodClosures.put("getTimeZone", new MethodClosure(thisBindings, "getTimeZone"));
    	methodClosures.put("updateTimeZone", new MethodClosure(thisBindings, "updateTimeZone"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        // Entries whose names already exist in variables are overwritten by these closures.
        variables.putAll(TimeZonesBindings.methodClosures);
    }


    public Object getTimeZones() throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/TimeZones.groovy", "getTimeZones", new Object[0]);
    }

    public Object getTimeZone() throws FileNotFoundException, NoSuchMethodException {
        // getTimeZone takes no argument, unlike updateTimeZone, so an empty array is passed.
        return invokeMethod("groovy/rainmaker/appliance/TimeZones.groovy", "getTimeZone", new Object[0]);
    }

    public Object updateTimeZone(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The single arg is sent as a one-element array.
        return invokeMethod("groovy/rainmaker/appliance/TimeZones.groovy", "updateTimeZone", new Object[]{arg});
    }
}
