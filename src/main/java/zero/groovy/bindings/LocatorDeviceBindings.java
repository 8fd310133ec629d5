/*
 * Exposes updateLocatorDevice to scripts as a MethodClosure on one shared instance, which
 * addVariables adds to their variables. The call forwards its one argument to the method of the
 * same name in LocatorDevice.groovy via the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the LocatorDevice GroovyScript class.
*/

public class LocatorDeviceBindings extends InvokeBindings {
    private static final LocatorDeviceBindings thisBindings = new LocatorDeviceBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("updateLocatorDevice", new MethodClosure(thisBindings, "updateLocatorDevice"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(LocatorDeviceBindings.methodClosures);
    }


    public Object updateLocatorDevice(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The script's return value is passed back to the caller unchanged.
        return invokeMethod("groovy/rainmaker/appliance/LocatorDevice.groovy", "updateLocatorDevice", new Object[]{arg});
    }
}
