/*
 * Puts two variables into a binding map, handleOnUpdateHasMany and handleOnUpdateManyMany. Each is
 * a MethodClosure on a shared instance that passes its four arguments to the function of the same
 * name in a single Groovy script and returns that result.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class RESTUtilsBindings extends InvokeBindings {

  private static final RESTUtilsBindings SINGLETON = new RESTUtilsBindings();

  private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

  static {
    // When the variable is invoked, the MethodClosure calls the named method on SINGLETON, so each
    // key's method name must match a public method of this class.
    METHOD_CLOSURES.put("handleOnUpdateHasMany",
        new MethodClosure(SINGLETON, "handleOnUpdateHasMany"));
    METHOD_CLOSURES.put("handleOnUpdateManyMany",
        new MethodClosure(SINGLETON, "handleOnUpdateManyMany"));
  }

  @Override
  public void addVariables(Map<String, Object> bindingVariables) {
    super.addVariables(bindingVariables);
    bindingVariables.putAll(METHOD_CLOSURES);
  }

  /**
   * The owner, property, oldVal and newVal arguments go into the array in that order, and checked
   * exceptions from invokeMethod pass straight to the caller.
   */
  public Object handleOnUpdateHasMany(Object owner, Object property, Object oldVal, Object newVal)
      throws FileNotFoundException, NoSuchMethodException {
    return invokeMethod("groovy/rainmaker/rest/RESTUtils.groovy", "handleOnUpdateHasMany",
        new Object[] { owner, property, oldVal, newVal });
  }

  public Object handleOnUpdateManyMany(Object owner, Object property, Object oldVal, Object newVal)
      throws FileNotFoundException, NoSuchMethodException {
    return invokeMethod("groovy/rainmaker/rest/RESTUtils.groovy", "handleOnUpdateManyMany",
        new Object[] { owner, property, oldVal, newVal });
  }

}
