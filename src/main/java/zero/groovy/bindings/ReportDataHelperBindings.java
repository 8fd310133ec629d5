package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

/**
 * Builds the Groovy bindings which call into the Groovy ReportDataHelper script.
 */
public class ReportDataHelperBindings
    extends InvokeBindings
{
    /**
     * The path of the Groovy script.
     */
    protected static final String SCRIPT_PATH = "groovy/rainmaker/auditing/ReportDataHelper.groovy";

    /**
     * The global static instance upon which access is made.
     */
    private static final ReportDataHelperBindings SINGLETON =
        new ReportDataHelperBindings();

    /**
     * The pre-built method closures.
     */
    private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

    /**
     * The closures capture SINGLETON, which works only because SINGLETON and METHOD_CLOSURES are
     * declared above this block; static initializers run in textual order.
     */
    static
    {
        METHOD_CLOSURES.put(
            "generateUtilizationData",
            new MethodClosure(SINGLETON, "generateUtilizationData") );

        METHOD_CLOSURES.put(
            "generateUsageData",
            new MethodClosure(SINGLETON, "generateUsageData") );
    }

    @Override
    public void addVariables(
        final Map<String, Object> variables)
    {
        super.addVariables(variables);

        // Added after the parent's variables, so these closure names overwrite any same-named
        // entries already in the map.
        variables.putAll(METHOD_CLOSURES);
    }

    /**
     * Calls the script method with the given argument values.
     *
     * @return  the method's return value.
     *
     * @throws FileNotFoundException  if the script can't be found.
     */
    public Object generateUtilizationData(
        final Object aKey,
        final Object aDate,
        final Object anInterval,
        final Object anUnits)
        throws FileNotFoundException,
               NoSuchMethodException
    {
        // Arguments go to the script by position, so this array order must match the script
        // method's parameters.
        return invokeMethod( SCRIPT_PATH,
                             "generateUtilizationData",
                             new Object[] { aKey, aDate, anInterval, anUnits } );
    }

    /**
     * Calls the script method with the given argument value.
     *
     * @return  the method's return value.
     *
     * @throws FileNotFoundException  if the script can't be found.
     */
    public Object generateUsageData(
        final Object aMap)
        throws FileNotFoundException,
               NoSuchMethodException
    {
        return invokeMethod( SCRIPT_PATH,
                             "generateUsageData",
                             new Object[] { aMap } );
    }
}
