/*
 * Adds an onPreauthenticate variable to a binding map, and calling it runs the function of that
 * name in a Groovy script through the inherited invokeMethod and returns its result.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class MaintenanceResourceHandlerBindings extends InvokeBindings {

  private static final MaintenanceResourceHandlerBindings SINGLETON =
      new MaintenanceResourceHandlerBindings();

  /**
   * Built once and shared by every instance, so its closure always targets SINGLETON and not the
   * instance whose addVariables runs.
   */
  private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

  static {
    METHOD_CLOSURES.put("onPreauthenticate", new MethodClosure(SINGLETON, "onPreauthenticate"));
  }

  @Override
  public void addVariables(Map<String, Object> bindingVariables) {
    super.addVariables(bindingVariables);
    bindingVariables.putAll(METHOD_CLOSURES);
  }

  /**
   * Nothing is forwarded, so the argument array is empty.
   */
  public Object onPreauthenticate() throws FileNotFoundException, NoSuchMethodException {
    return invokeMethod("groovy/rainmaker/rest/MaintenanceResourceHandler.groovy",
        "onPreauthenticate", new Object[] {});
  }

}
