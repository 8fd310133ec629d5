/*
 * Gives scripts three password-related calls, each bound through a MethodClosure on one shared
 * instance that addVariables merges into their variables. Each method passes its arguments, in
 * order, to the method of the same name in Password.groovy via the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the Password GroovyScript class.
*/

public class PasswordBindings extends InvokeBindings {
    /**
     * Must stay above the static block so that all three closures target this instance and not
     * null.
     */
    private static final PasswordBindings thisBindings = new PasswordBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("applianceLogin", new MethodClosure(thisBindings, "applianceLogin"));
    	methodClosures.put("applianceResetPassword", new MethodClosure(thisBindings, "applianceResetPassword"));
    	methodClosures.put("applianceChangePassword", new MethodClosure(thisBindings, "applianceChangePassword"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(PasswordBindings.methodClosures);
    }


    public Object applianceLogin(Object arg1, Object arg2) throws FileNotFoundException, NoSuchMethodException {
        // arg1 and arg2 keep their order in the array, so the script receives them as its first
        // and second parameters.
        return invokeMethod("groovy/rainmaker/appliance/Password.groovy", "applianceLogin", new Object[]{arg1, arg2});
    }

    public Object applianceResetPassword(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // A single argument is wrapped alone in the array.
        return invokeMethod("groovy/rainmaker/appliance/Password.groovy", "applianceResetPassword", new Object[]{arg});
    }

    public Object applianceChangePassword(Object arg1, Object arg2) throws FileNotFoundException, NoSuchMethodException {
        // As with applianceLogin, two arguments are passed positionally in order.
        return invokeMethod("groovy/rainmaker/appliance/Password.groovy", "applianceChangePassword", new Object[]{arg1, arg2});
    }
}
