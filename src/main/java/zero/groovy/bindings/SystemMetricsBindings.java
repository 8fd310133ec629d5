/*
 * Exposes getSystemMetrics to scripts through a MethodClosure on one shared instance, added to
 * their variables by addVariables. Each call forwards its single argument to the method of the
 * same name in SystemMetrics.groovy via the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the SystemMetrics GroovyScript class.
*/

public class SystemMetricsBindings extends InvokeBindings {
    private static final SystemMetricsBindings thisBindings = new SystemMetricsBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("getSystemMetrics", new MethodClosure(thisBindings, "getSystemMetrics"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(SystemMetricsBindings.methodClosures);
    }


    public Object getSystemMetrics(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The argument is wrapped in a one-element array, and the script result is returned
        // unchanged.
        return invokeMethod("groovy/rainmaker/appliance/SystemMetrics.groovy", "getSystemMetrics", new Object[]{arg});
    }
}
