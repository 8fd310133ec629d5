/*
 * Exposes three calls to scripts as MethodClosures on one shared instance, which addVariables
 * merges into their variables. Each method forwards its arguments, in order, to the method of the
 * same name in SOAPUtils.groovy through the inherited invokeMethod and returns its result.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the SOAPUtils GroovyScript class.
*/

public class SOAPUtilsBindings extends InvokeBindings {
    /**
     * Must precede the static block so that the closures are bound to a non-null target.
     */
    private static final SOAPUtilsBindings thisBindings = new SOAPUtilsBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("executeApplianceRequest", new MethodClosure(thisBindings, "executeApplianceRequest"));
    	methodClosures.put("executeApplianceRequestWithUser", new MethodClosure(thisBindings, "executeApplianceRequestWithUser"));
    	methodClosures.put("saveApplianceConfiguration", new MethodClosure(thisBindings, "saveApplianceConfiguration"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(SOAPUtilsBindings.methodClosures);
    }


    public Object executeApplianceRequest(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // One argument, wrapped in a one-element array.
        return invokeMethod("groovy/rainmaker/appliance/SOAPUtils.groovy", "executeApplianceRequest", new Object[]{arg});
    }

    public Object executeApplianceRequestWithUser(Object arg1, Object arg2, Object arg3) throws FileNotFoundException, NoSuchMethodException {
        // The three arguments keep their order, so the script receives them as its first, second
        // and third parameters.
        return invokeMethod("groovy/rainmaker/appliance/SOAPUtils.groovy", "executeApplianceRequestWithUser", new Object[]{arg1, arg2, arg3});
    }

    public Object saveApplianceConfiguration() throws FileNotFoundException, NoSuchMethodException {
        // Takes no arguments, so an empty array is passed.
        return invokeMethod("groovy/rainmaker/appliance/SOAPUtils.groovy", "saveApplianceConfiguration", new Object[0]);
    }
}
