/*
 * Lets scripts list locales, read the current one and update it. A static map of MethodClosures
 * bound to one shared instance is merged into a script's variables by addVariables. Each method
 * forwards to the method of the same name in Locales.groovy through the inherited invokeMethod and
 * returns its result.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
*   This class represents the bindings for the Locales GroovyScript class.
*/

public class LocalesBindings extends InvokeBindings {
    /**
     * Must be assigned before the static block so that the MethodClosures built there target this
     * instance.
     */
    private static final LocalesBindings thisBindings = new LocalesBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();

    static {
    	methodClosures.put("getLocales", new MethodClosure(thisBindings, "getLocales"));
    	methodClosures.put("getLocale", new MethodClosure(thisBindings, "getLocale"));
    	methodClosures.put("updateLocale", new MethodClosure(thisBindings, "updateLocale"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(LocalesBindings.methodClosures);
    }

    public Object getLocales() throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/Locales.groovy", "getLocales", new Object[0]);
    }

    public Object getLocale() throws FileNotFoundException, NoSuchMethodException {
        // getLocale takes no argument, unlike updateLocale, so an empty array is passed.
        return invokeMethod("groovy/rainmaker/appliance/Locales.groovy", "getLocale", new Object[0]);
    }

    public Object updateLocale(Object arg) throws FileNotFoundException, NoSuchMethodException {
        // The single arg is wrapped in a one-element array.
        return invokeMethod("groovy/rainmaker/appliance/Locales.groovy", "updateLocale", new Object[]{arg});
    }
}
