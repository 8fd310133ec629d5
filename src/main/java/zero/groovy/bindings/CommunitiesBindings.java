/*
 * Makes community operations callable from scripts: at class load a map of MethodClosures bound to
 * one shared instance is built, and addVariables copies it into the variable map a script runs
 * with. createCommunity and deleteCommunity put their arguments into an array and hand it, with
 * the Communities.groovy path and the same method name, to the inherited invokeMethod.
 * getCommunities instead returns the SNMP community list from the CommunityOperations singleton.
 */
package zero.groovy.bindings;

import com.ibm.ws.xsa.snmp.CommunityOperations;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;
import zero.core.logging.LogHelper;

/**
*   This class represents the bindings for the Communities GroovyScript class.
*/

public class CommunitiesBindings extends InvokeBindings {
    /**
     * This must stay declared above the static block, because static initializers run in textual
     * order; placed below it, every MethodClosure would be bound to null.
     */
    private static final CommunitiesBindings thisBindings = new CommunitiesBindings();
    /**
     * Keys are the names scripts call, and each closure dispatches by that name to the public
     * method of the same name on thisBindings.
     */
    private static final Map<String, Object>  methodClosures = new HashMap<String, Object>();
    private static final String CLASS_NAME = CommunitiesBindings.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    static {
    	methodClosures.put("createCommunity", new MethodClosure(thisBindings, "createCommunity"));
    	methodClosures.put("deleteCommunity", new MethodClosure(thisBindings, "deleteCommunity"));
    	methodClosures.put("getCommunities", new MethodClosure(thisBindings, "getCommunities"));
    }

    @Override
    public void addVariables(Map<String,Object> variables) {
        // super runs first, so on a key clash these closures replace what the parent added.
        super.addVariables(variables);
        variables.putAll(CommunitiesBindings.methodClosures);
    }

    public void createCommunity(Object arg, Object... varargs) throws FileNotFoundException, NoSuchMethodException {
        String methodName = "createCommunity";
        LogHelper.log(logger,Level.FINE,CLASS_NAME,methodName,"entry " + Arrays.toString(new Object[]{arg, new Object[]{varargs}}));
        
        // Puts arg in front of the varargs: arg "a" with varargs {"b","c"} gives {"a","b","c"},
        // and with no extra arguments the array has length 1.
        Object[] args = new Object[1+varargs.length];
        args[0] = arg;
        System.arraycopy(varargs, 0, args, 1, varargs.length);
        // The script's return value is discarded, because this method is void.
        invokeMethod("groovy/rainmaker/appliance/Communities.groovy", "createCommunity", args);
        LogHelper.log(logger,Level.FINE,CLASS_NAME,methodName,"exit args[]:"+Arrays.toString(new Object[]{args}));
    }

    public Object deleteCommunity(Object arg) throws FileNotFoundException, NoSuchMethodException {
        return invokeMethod("groovy/rainmaker/appliance/Communities.groovy", "deleteCommunity", new Object[]{arg});
    }

    public Object getCommunities(Object arg, Object... varargs) throws FileNotFoundException, NoSuchMethodException {
        String methodName = "getCommunities";
        LogHelper.log(logger,Level.FINE,CLASS_NAME,methodName,"entry " + Arrays.toString(new Object[]{arg, new Object[]{varargs}}));
        
        Object[] args = new Object[1+varargs.length];

        args[0] = arg;

        System.arraycopy(varargs, 0, args, 1, varargs.length);
        CommunityOperations cO = CommunityOperations.getInstance();
        LogHelper.log(logger,Level.FINE,CLASS_NAME,methodName,"exit args[]:"+Arrays.toString(new Object[]{args}));

        // The result comes from CommunityOperations, not from Communities.groovy, and false is
        // passed through as is.
        return cO.getSNMPCommunities(false);
    }
}
