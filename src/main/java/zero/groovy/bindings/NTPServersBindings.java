/*
 * Makes getNtpServers and updateNtpServers callable from scripts. MethodClosures bound to a single
 * shared instance are stored once in a static map and merged into script variables by
 * addVariables. Each method forwards to NTPServers.groovy through the inherited invokeMethod, with
 * an empty array or a one-element array.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the NTPServers GroovyScript class.
*/

public class NTPServersBindings extends InvokeBindings {
    /**
     * Declared above the static block, so the closures are built against an existing instance.
     */
    private static final NTPServersBindings thisBindings = new NTPServersBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();
    static {
    	methodClosures.put("getNtpServers", new MethodClosure(thisBindings, "getNtpServers"));
    	methodClosures.put("updateNtpServers", new MethodClosure(thisBindings, "updateNtpServers"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(NTPServersBindings.methodClosures);
    }


    public Object getNtpServers() throws FileNotFoundException, NoSuchMethodException {
        // No arguments are taken, so an empty array is sent.
        return invokeMethod("groovy/rainmaker/appliance/NTPServers.groovy", "getNtpServers", new Object[0]);
    }

    public Object updateNtpServers(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/NTPServers.groovy", "updateNtpServers", new Object[]{arg});
    }
}
