/*
 * Exposes getIPHostMappings to scripts through a MethodClosure on one shared instance, which
 * addVariables merges into a script's variables. Unlike the script-forwarding bindings, the method
 * reads the mapping list directly from the IPHostsOperations singleton. It logs entry and the
 * returned list at FINE under this class's canonical name.
 */
package zero.groovy.bindings;

import com.ibm.ws.xsa.iphosts.IPHostsOperations;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.logging.LogHelper;

/**
*   This class represents the bindings for the IPHosts GroovyScript class.
*/

public class IPHostsBindings extends InvokeBindings {
    private static final IPHostsBindings thisBindings = new IPHostsBindings();
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();
    private static final String CLASS_NAME = IPHostsBindings.class.getCanonicalName();
    /**
     * The logger is named after the canonical class name, so FINE output from this class can be
     * enabled on its own.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    static {
    	methodClosures.put("getIPHostMappings", new MethodClosure(thisBindings, "getIPHostMappings"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        super.addVariables(variables);
        variables.putAll(IPHostsBindings.methodClosures);
    }

    public Object getIPHostMappings() throws FileNotFoundException, NoSuchMethodException {
        String methodName="getIPHostMappings";
        LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "entry ");
        List list = IPHostsOperations.getInstance().getIPHostMappings();
        // The list is returned as obtained, so the caller receives the same object that the exit
        // log prints.
        LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "exit with:"+list);
        return list;
    }
}
