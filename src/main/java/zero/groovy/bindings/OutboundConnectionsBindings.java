/*
 * Exposes ping to scripts as a MethodClosure on one shared instance, merged into their variables
 * by addVariables. Each call passes its single argument to the ping method of
 * OutboundConnections.groovy through the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the OutboundConnections GroovyScript class.
*/

public class OutboundConnectionsBindings extends InvokeBindings {
    private static final OutboundConnectionsBindings thisBindings = new OutboundConnectionsBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();
    static {
    	methodClosures.put("ping", new MethodClosure(thisBindings, "ping"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(OutboundConnectionsBindings.methodClosures);
    }


    public Object ping(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The argument is wrapped in a one-element array, and the script's result is returned as
        // is.
        return invokeMethod("groovy/rainmaker/appliance/OutboundConnections.groovy", "ping", new Object[]{arg});
    }
}
