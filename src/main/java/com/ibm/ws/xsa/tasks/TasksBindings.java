/*
 * Exposes a Groovy closure, _tasksActions, that builds a task resource's action list: a single
 * delete action, enabled for administrators and for the task's owner, disabled for everyone else.
 */
package com.ibm.ws.xsa.tasks;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.InvokeBindings;

public class TasksBindings extends InvokeBindings {

	private static final TasksBindings SINGLETON = new TasksBindings();

	/**
	 * Closures are bound to one shared instance, so _tasksActions keeps all its state in locals.
	 */
	private static final Map<String, Object> METHOD_CLOSURES = new HashMap<String, Object>();
	static {
		METHOD_CLOSURES.put("_tasksActions", new MethodClosure(SINGLETON, "_tasksActions"));
	}

	/**
	 * The closures are added after the parent's variables, so one with the same name replaces the
	 * parent's.
	 */
	public void addVariables(Map<String, Object> bindingVariables) {
		super.addVariables(bindingVariables);

		//Add method closures to the bindings
		bindingVariables.putAll(METHOD_CLOSURES);
	}

	public Object _tasksActions(Object config, Object cfg) throws FileNotFoundException, NoSuchMethodException, IOException, Exception {
		//Create a list for the returned actions
		List<Object> actions = new ArrayList<Object>();

		//Build a list of the actions for this resource, based on the user and task owner
		int i = 1;
		Integer userId = (Integer)GlobalContext.zget("/user/session#id");
		// Non-admins start disabled; the owner check below runs only for them, and only when
		// config is a map.
		boolean isDisabled = !AccessControls.isAdmin(userId);
		if(isDisabled && (config instanceof Map)){
			Object taskUserIdObj = ((Map)config).get(Task.USER_ID);
			if(taskUserIdObj!=null){
				// The owner id may arrive as String, Long or Integer; String and Long become
				// Integer so equals() can match the session id, e.g. Long 7 becomes Integer 7 and
				// matches session id 7.
				if (taskUserIdObj instanceof String) {
					taskUserIdObj = Integer.parseInt((String) taskUserIdObj);
				}else if(taskUserIdObj instanceof Long){
					taskUserIdObj = (int) ((long) (Long)taskUserIdObj);
				}
				
				if(userId.equals(taskUserIdObj)){
					//user is the owner, thus the user can delete
					isDisabled = false;
				}
			}
		}
		{//destroy
			Map<String, Object> action = new HashMap<String, Object>();
			String lang = (String)GlobalContext.zget("/user/lang");
			// The action's name is the delete message looked up in the user's language.
			action.put("name", MessageUtils.message(lang, "datacaches.base.delete"));
			action.put("icon", "/images/delete-icon-large.gif");
			action.put("state", "deleteResource");
			action.put("disabled", isDisabled);
			actions.add(action);
		}
		return actions;
	}
}
