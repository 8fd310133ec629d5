/*
 * Makes a sortByRelevance variable available to scripts. Calling it hands searchResults, query and
 * apx to the function of that name in a Groovy script through invokeMethod and returns whatever
 * that function yields.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class RenderUtilsBindings extends InvokeBindings {

  private static final RenderUtilsBindings SINGLETON = new RenderUtilsBindings();

  private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();

  static {
    METHOD_CLOSURES.put("sortByRelevance", new MethodClosure(SINGLETON, "sortByRelevance"));
  }

  @Override
  public void addVariables(Map<String, Object> bindingVariables) {
    // Because the parent's variables are added first, the closure entry added here replaces any
    // parent variable with the same name.
    super.addVariables(bindingVariables);
    bindingVariables.putAll(METHOD_CLOSURES);
  }

  public Object sortByRelevance(Object searchResults, Object query, Object apx)
      throws FileNotFoundException, NoSuchMethodException {
    return invokeMethod("groovy/rainmaker/rest/RenderUtils.groovy", "sortByRelevance",
        new Object[] { searchResults, query, apx });
  }

}
