package com.ibm.ws.xsa.connections;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

import zero.core.logging.LogHelper;

/**
 * JMXConnectionsMonitor is a (singleton) class which implements a JMX Connection listener allowing connection events to be logged.  Use JMXConnectionsMonitor.getInstance() to get the object. 
 * 
 *
 */
public class JMXConnectionsMonitor implements NotificationListener {

	private static final String CLASS_NAME = JMXConnectionsMonitor.class.getSimpleName();
	private static final Logger logger = Logger.getLogger("STATUS_POLLER");
	private long openConnectionsCount = 0;
	/**
	 * Open connection counts per source, keyed by the handback object passed with each
	 * notification. MBeanHelper passes "MBeanHelper.<method>" strings.
	 */
	private Map<Object, Integer> counts = new HashMap<Object, Integer>();
	private static JMXConnectionsMonitor instance = null;
	
	/**
	 * Get the singleton instance
	 * @return
	 */
	public static JMXConnectionsMonitor getInstance(){
		if(instance == null){
			instance = new JMXConnectionsMonitor();
		}
		return instance;
	}
	
	/**
	 * Private constructor (class implemented as a singleton)
	 */
	private JMXConnectionsMonitor() {
	}	
	
	@Override
	public void handleNotification(Notification notification, Object arg1) {
		// The guard skips building the String values when FINE is off.
		if(logger.isLoggable(Level.FINE)){			
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "notification class =",  notification.getClass().getSimpleName());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "notification message =",  notification.getMessage());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "notification type =", notification.getType());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "notification sequence # =", String.valueOf(notification.getSequenceNumber()));
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "notification timestamp =", String.valueOf(notification.getTimeStamp()));
		}
		
		// Example notifications:
		// notification type = jmx.remote.connection.notifs.lost - jmx.remote.connection.notifs.lost is a String constant (same as javax.management.remote.JMXConnectionNotification.NOTIFS_LOST)
		// notification type = jmx.remote.connection.closed - jmx.remote.connection.closed is a String constant (same as javax.management.remote.JMXConnectionNotification.CLOSED)
		// notification type = jmx.remote.connection.opened - jmx.remote.connection.opened is a String constant (same as javax.management.remote.JMXConnectionNotification.OPENED)
		
		if (notification instanceof JMXConnectionNotification) {
			// A CLOSED event for a source with no entry records 0 rather than -1, while the total
			// is still decremented. The total and the per-source sum can therefore differ.
			if(JMXConnectionNotification.CLOSED.equals(notification.getType())){
				openConnectionsCount--;
				Integer integer = counts.get(arg1);
				int active = integer != null ? integer.intValue() - 1 : 0;
				counts.put(arg1, new Integer(active));
			} else if (JMXConnectionNotification.OPENED.equals(notification.getType())){
				openConnectionsCount++;
				Integer integer = counts.get(arg1);
				int active = integer != null ? integer.intValue() + 1 : 1;
				counts.put(arg1, new Integer(active));
			}
		}

	}
	
	/**
	 * This method should be called to log connection stats (such as # of open connections).  This method can be called by a scheduler in order to log at a time specified.
	 */
	public void logConnectionStats(){
		final String METHOD_NAME = "logConnectionStats";
		
		// Both stats lines are logged at FINE, so they appear only when FINE is enabled on the
		// STATUS_POLLER logger.
		LogHelper.log(logger, Level.FINE, CLASS_NAME, "Currently open connections: ",String.valueOf(openConnectionsCount));
		// toString() is called on each key, so every handback passed to handleNotification must be
		// non-null.
		for(Object key : counts.keySet()){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "SOURCE = {0}, OPEN_CONNECTIONS = {1}", new Object[]{key.toString(), counts.get(key)});
		}
	}

}
