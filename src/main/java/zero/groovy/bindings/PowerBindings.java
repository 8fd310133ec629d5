/*
 * Exposes updatePower to scripts through a MethodClosure on one shared instance, which
 * addVariables adds to their variables. The call forwards its argument to the updatePower method
 * of Power.groovy via the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the Power GroovyScript class.
*/

public class PowerBindings extends InvokeBindings {
    private static final PowerBindings thisBindings = new PowerBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("updatePower", new MethodClosure(thisBindings, "updatePower"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(PowerBindings.methodClosures);
    }


    public Object updatePower(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The argument goes in a one-element array, and the result is returned unchanged.
        return invokeMethod("groovy/rainmaker/appliance/Power.groovy", "updatePower", new Object[]{arg});
    }
}
