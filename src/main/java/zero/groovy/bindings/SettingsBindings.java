/*
 * Exposes the getUserSettings and updateUserSetting functions of Settings.groovy as named closures
 * on a shared instance. addVariables adds them to a binding map after the inherited variables, and
 * each method forwards its arguments as an array to the inherited invokeMethod.
 */
package zero.groovy.bindings;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.bindings.InvokeBindings;

public class SettingsBindings extends InvokeBindings {
	
	private static final SettingsBindings SINGLETON = new SettingsBindings();
	/**
	 * The static block fills this map after SINGLETON exists, so each closure targets that one
	 * instance.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	
	static {
		METHOD_CLOSURES.put("getUserSettings", new MethodClosure(SINGLETON, "getUserSettings"));
		METHOD_CLOSURES.put("updateUserSetting", new MethodClosure(SINGLETON, "updateUserSetting"));
	}
	
	@Override
	public void addVariables(Map<String, Object> map) {
		super.addVariables(map);
		map.putAll(METHOD_CLOSURES);
	}
	public Object getUserSettings(Object user) throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Settings.groovy","getUserSettings",new Object[]{user});
	}
	public Object updateUserSetting(Object user,Object name,Object value) throws FileNotFoundException, NoSuchMethodException { 
		return invokeMethod("groovy/rainmaker/users/Settings.groovy","updateUserSetting",new Object[]{user,name,value});
	}
}
