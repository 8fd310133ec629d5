/*
 * Exposes an invalidateSession variable to scripts through the binding map, and each call to it is
 * passed, with its argument unchanged, to the function of the same name in a Groovy script through
 * the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class InvalidSessionsBindings extends InvokeBindings {

  /**
   * Declared before the static block because static initializers run in text order, so this
   * instance already exists when the closure binds to it.
   */
  private static final InvalidSessionsBindings SINGLETON = new InvalidSessionsBindings();

  private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

  static {
    METHOD_CLOSURES.put("invalidateSession", new MethodClosure(SINGLETON, "invalidateSession"));
  }

  @Override
  public void addVariables(Map<String, Object> bindingVariables) {
    super.addVariables(bindingVariables);
    bindingVariables.putAll(METHOD_CLOSURES);
  }

  public Object invalidateSession(Object session)
      throws FileNotFoundException, NoSuchMethodException {
    return invokeMethod("groovy/rainmaker/rest/InvalidSessions.groovy", "invalidateSession",
        new Object[] { session });
  }

}
