/*
 * Lets only JMX connection notifications through to a listener, handed out as one lazily created
 * shared instance; MBeanHelper registers it together with JMXConnectionsMonitor on each connector
 * it opens.
 */
package com.ibm.ws.xsa.connections;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.remote.JMXConnectionNotification;

public class JMXNotificationFilter implements NotificationFilter {

	private static final long serialVersionUID = 1L;
	
	private static JMXNotificationFilter instance = null;
	
	public static JMXNotificationFilter getNotificationFilter(){
		if(instance == null){
			instance = new JMXNotificationFilter();
		}
		return instance;
	}
	
	private JMXNotificationFilter() {
	}
	
	@Override
	public boolean isNotificationEnabled(Notification notification) {
		
		// Any other notification class gives false, and so does null, since instanceof is false
		// for null.
		return notification instanceof JMXConnectionNotification;
	}
}
