/*
 * Exposes the functions of the Authentication.groovy script to Groovy code as named closures. A
 * shared instance is wrapped in MethodClosures keyed by function name, and addVariables copies
 * them into a caller's variable map after the inherited variables. Each call then forwards the
 * script path, the function name and its arguments as an array to the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class AuthenticationBindings extends InvokeBindings {
	
	private static final AuthenticationBindings SINGLETON = new AuthenticationBindings();
	/**
	 * This map is filled by the static block. Because SINGLETON is declared above it, SINGLETON is
	 * already set when the closures are created, so every binding map gets these same closures on
	 * the same instance.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static {
		METHOD_CLOSURES.put("changePassword", new MethodClosure(SINGLETON, "changePassword"));
		METHOD_CLOSURES.put("generatePassword", new MethodClosure(SINGLETON, "generatePassword"));
		METHOD_CLOSURES.put("generateSalt", new MethodClosure(SINGLETON, "generateSalt"));
		METHOD_CLOSURES.put("hashPassword", new MethodClosure(SINGLETON, "hashPassword"));
		METHOD_CLOSURES.put("login", new MethodClosure(SINGLETON, "login"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map) {
		super.addVariables(map);
		// This runs after the super call, so these closure names replace any inherited variable
		// with the same key.
		map.putAll(METHOD_CLOSURES);
	}
	public Object changePassword(Object user,Object password) throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Authentication.groovy","changePassword",new Object[]{user,password});
	}
	/**
	 * For example, generatePassword(12, a, b) builds the array [12, a, b], and with no extra
	 * arguments the array is just [12].
	 */
	public Object generatePassword(Object passwordLength,Object... hiddenMethodParameters) throws FileNotFoundException, NoSuchMethodException { 
		// Pass the length first, followed by any extra arguments
		Object[] newHiddenMethodParameters = new Object[1+hiddenMethodParameters.length];
		newHiddenMethodParameters[0] = passwordLength;
		for (int i=0;i<hiddenMethodParameters.length;i++) {
			newHiddenMethodParameters[i+1] = hiddenMethodParameters[i];
		}
		return invokeMethod("groovy/rainmaker/users/Authentication.groovy","generatePassword",newHiddenMethodParameters);
	}
	public Object generateSalt() throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Authentication.groovy","generateSalt",new Object[]{});
	}
	public Object hashPassword(Object password,Object salt) throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Authentication.groovy","hashPassword",new Object[]{password,salt});
	}
	public Object login(Object username,Object password) throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Authentication.groovy","login",new Object[]{username,password});
	}
}
