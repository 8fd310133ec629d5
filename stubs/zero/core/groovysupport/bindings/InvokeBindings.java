// Stand-in for the web runtime's script bindings base (the zero.* host, which can't be had): subclasses
// add variables to a script's binding and call script methods through GroovySupport.
package zero.core.groovysupport.bindings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import zero.core.groovysupport.GroovySupport;

public class InvokeBindings {

    public void addVariables(Map<String, Object> bindingVariables) {
    }

    public Object invokeMethod(String script, String method, Object... args)
            throws FileNotFoundException, NoSuchMethodException {
        return GroovySupport.invokeMethod(new File(script), method, null, args);
    }
}
