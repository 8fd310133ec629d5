// Stand-in for the web runtime's Groovy script support (the zero.* host, which can't be had): runs a
// script from the app root with the variables of the registered bindings and calls one of its methods.
package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerInvocationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.utils.VDirectory;

public class GroovySupport {

    /**
     * Calls method of script (relative to the app root) with args. The binding holds the variables
     * of each InvokeBindings class listed at /config/groovy/bindings.
     */
    public static Object invokeMethod(File script, String method, Object unused, Object[] args)
            throws FileNotFoundException, NoSuchMethodException {
        File f = script.isAbsolute() ? script : VDirectory.getVFile(script.getPath(), null);
        if (!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        Map<String, Object> vars = new HashMap<String, Object>();
        @SuppressWarnings("unchecked")
        List<String> bindings = (List<String>) GlobalContext.zget("/config/groovy/bindings");
        if (bindings != null) {
            for (String c : bindings) {
                try {
                    ((InvokeBindings) Class.forName(c).getDeclaredConstructor().newInstance()).addVariables(vars);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("bindings class " + c, e);
                }
            }
        }
        Script s;
        try {
            s = new GroovyShell(GroovySupport.class.getClassLoader(), new Binding(vars)).parse(f);
        } catch (IOException e) {
            throw new FileNotFoundException(f.getPath() + ": " + e);
        }
        try {
            return s.invokeMethod(method, args);
        } catch (MissingMethodException e) {
            if (method.equals(e.getMethod())) {
                throw new NoSuchMethodException(f.getPath() + "#" + method);
            }
            throw e;
        } catch (InvokerInvocationException e) {
            // what the script method threw reaches the caller as it is
            throw GroovySupport.<RuntimeException>rethrow(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
