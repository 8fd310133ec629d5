/*
 * Exposes createShutdown to scripts through a MethodClosure on one shared instance, added to their
 * variables by addVariables. The call is forwarded with its single argument to the createShutdown
 * method of GracefulShutdownTask.groovy via the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the GracefulShutdownTask GroovyScript class.
*/

public class GracefulShutdownTaskBindings extends InvokeBindings {
    /**
     * Initialized before the static block, so the closure it feeds is bound to a real object.
     */
    private static final GracefulShutdownTaskBindings thisBindings = new GracefulShutdownTaskBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("createShutdown", new MethodClosure(thisBindings, "createShutdown"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(GracefulShutdownTaskBindings.methodClosures);
    }

    public Object createShutdown(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/GracefulShutdownTask.groovy", "createShutdown", new Object[]{arg});
    }
}
