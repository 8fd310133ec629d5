/*
 * Lets scripts call three SNMP helper methods, registered once as MethodClosures on one shared
 * instance and merged into script variables by addVariables. Each method relays to the method of
 * the same name in SNMPUtils.groovy through the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the SNMPUtils GroovyScript class.
*/

public class SNMPUtilsBindings extends InvokeBindings {
    private static final SNMPUtilsBindings thisBindings = new SNMPUtilsBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();
    static {
    	methodClosures.put("getSNMPSettings", new MethodClosure(thisBindings, "getSNMPSettings"));
    	methodClosures.put("convertSNMPSettings", new MethodClosure(thisBindings, "convertSNMPSettings"));
    	// The key keeps the exact method spelling, underscore included, because MethodClosure
    	// finds the method by this name.
    	methodClosures.put("startDP_SNMPagent", new MethodClosure(thisBindings, "startDP_SNMPagent"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(SNMPUtilsBindings.methodClosures);
    }


    public Object getSNMPSettings() throws FileNotFoundException, NoSuchMethodException {
        // Takes no arguments, so an empty array is passed.
        return invokeMethod("groovy/rainmaker/appliance/SNMPUtils.groovy", "getSNMPSettings", new Object[0]);
    }

    public Object convertSNMPSettings(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The single arg is sent in a one-element array.
        return invokeMethod("groovy/rainmaker/appliance/SNMPUtils.groovy", "convertSNMPSettings", new Object[]{arg});
    }

    public Object startDP_SNMPagent() throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/SNMPUtils.groovy", "startDP_SNMPagent", new Object[0]);
    }
}
