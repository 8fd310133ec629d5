/*
 * Lets scripts list, read and update Ethernet interfaces. A static map of MethodClosures bound to
 * one shared instance is added to a script's variables by addVariables. Each call is relayed to
 * the method of the same name in EthernetInterfaces.groovy through the inherited invokeMethod, and
 * the script's result is returned unchanged.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the EthernetInterfaces GroovyScript class.
*/

public class EthernetInterfacesBindings extends InvokeBindings {
    /**
     * Must precede the static block so that the closures built there are bound to this instance
     * rather than to null.
     */
    private static final EthernetInterfacesBindings thisBindings = new EthernetInterfacesBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("getEthernetInterfaces", new MethodClosure(thisBindings, "getEthernetInterfaces"));
    	methodClosures.put("getEthernetInterface", new MethodClosure(thisBindings, "getEthernetInterface"));
    	methodClosures.put("updateEthernetInterface", new MethodClosure(thisBindings, "updateEthernetInterface"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        // putAll replaces entries with the same key, so these three names override any that super
        // set.
        variables.putAll(EthernetInterfacesBindings.methodClosures);
    }

    public Object getEthernetInterfaces() throws FileNotFoundException, NoSuchMethodException {
        // No arguments are taken, so an empty array is passed and the script method receives none.
        return invokeMethod("groovy/rainmaker/appliance/EthernetInterfaces.groovy", "getEthernetInterfaces", new Object[0]);
    }

    public Object getEthernetInterface(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // arg goes in as the only element of a one-element array.
        return invokeMethod("groovy/rainmaker/appliance/EthernetInterfaces.groovy", "getEthernetInterface", new Object[]{arg});
    }

    public Object updateEthernetInterface(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/EthernetInterfaces.groovy", "updateEthernetInterface", new Object[]{arg});
    }
}
