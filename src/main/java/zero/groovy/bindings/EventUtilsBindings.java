/*
 * Lets scripts fire named events, either on the calling thread or on a new one.
 */
package zero.groovy.bindings;

import java.util.Map;

import zero.core.events.EventEngine;
import zero.core.groovysupport.bindings.InvokeBindings;

/**
 * Fires application events (user_created, group_deleted, ...) at the registered handlers.
 */
public class EventUtilsBindings extends InvokeBindings {

	/**
	 * Fires name with data as the event values. With async the event is fired on a new thread and
	 * null is returned; otherwise the handlers run now and the event's values are returned.
	 */
	public Object fire(final String name, final Map data, boolean async) {
		if (async) {
			// name and data are final so the new thread can use them; the thread is named after
			// the event.
			Thread t = new Thread(new Runnable() {
				public void run() {
					EventEngine.fire(name, data);
				}
			}, "event " + name);
			// A daemon thread, so a pending event never keeps the JVM running.
			t.setDaemon(true);
			t.start();
			return null;
		}
		// Runs the handlers on the caller's thread and returns what the engine returns.
		return EventEngine.fire(name, data);
	}
}
