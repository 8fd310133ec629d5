/*
 * Gives scripts rollbackFirmware and upgradeFirmware as callable variables. MethodClosures bound
 * to one shared instance are registered once in a static map and merged into a script's variables
 * by addVariables. Each method hands the Firmware.groovy path, the same method name and its
 * arguments to the inherited invokeMethod and returns the result.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the Firmware GroovyScript class.
*/

public class FirmwareBindings extends InvokeBindings {
    private static final FirmwareBindings thisBindings = new FirmwareBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("rollbackFirmware", new MethodClosure(thisBindings, "rollbackFirmware"));
    	methodClosures.put("upgradeFirmware", new MethodClosure(thisBindings, "upgradeFirmware"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(FirmwareBindings.methodClosures);
    }

    public Object rollbackFirmware() throws FileNotFoundException, NoSuchMethodException {
        // rollbackFirmware takes no input, so an empty argument array is sent.
        return invokeMethod("groovy/rainmaker/appliance/Firmware.groovy", "rollbackFirmware", new Object[0]);
    }

    public Object upgradeFirmware(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/Firmware.groovy", "upgradeFirmware", new Object[]{arg});
    }
}
