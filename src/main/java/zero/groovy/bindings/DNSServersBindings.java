/*
 * Makes getDnsServers and updateDnsServers callable from scripts. A static map of MethodClosures
 * bound to one shared instance is merged into a script's variables by addVariables. Each method
 * forwards to the matching method of DNSServers.groovy through the inherited invokeMethod, passing
 * either an empty array or the single arg wrapped in an array.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the DNSServers GroovyScript class.
*/

public class DNSServersBindings extends InvokeBindings {
    /**
     * Created before the static block runs, so the closures capture a non-null target.
     */
    private static final DNSServersBindings thisBindings = new DNSServersBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("getDnsServers", new MethodClosure(thisBindings, "getDnsServers"));
    	methodClosures.put("updateDnsServers", new MethodClosure(thisBindings, "updateDnsServers"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(DNSServersBindings.methodClosures);
    }


    public Object getDnsServers() throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/DNSServers.groovy", "getDnsServers", new Object[0]);
    }

    public Object updateDnsServers(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/DNSServers.groovy", "updateDnsServers", new Object[]{arg});
    }
}
