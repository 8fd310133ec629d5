/*
 * Reacts to JMX notifications for one catalog-server subscription. Closed, failed and
 * notifications-lost events switch the state field to notConnected, and
 * SubscribeToMessageHubThread polls that field to end its wait. Every other notification,
 * including connection-opened events, is passed to Utility.addNotificationMessageToCache.
 */
package com.ibm.ws.xsa.common.message;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

import zero.core.logging.LogHelper;

public class MessageHubNotificationListener implements NotificationListener
{
    private static final String CLASS_NAME = MessageHubNotificationListener.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    public static String STATE_CONNECTED    = "connected"; 
    public static String STATE_NOT_CONNECTED = "notConnected"; 
    /**
     * Starts as connected so the poller keeps waiting until a loss event arrives; nothing in this
     * class sets it back to connected.
     */
    private String state = STATE_CONNECTED;
    
    public void handleNotification(Notification notification, Object handback)
    {
        final String methodName = "handleNotification";
        LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Enter: " + notification);
        
        String type = notification.getType();
        if ( type.equals(JMXConnectionNotification.CLOSED)
            || type.equals(JMXConnectionNotification.FAILED)
            || type.equals(JMXConnectionNotification.NOTIFS_LOST)) {
            state = STATE_NOT_CONNECTED;
        } else {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, 
                    "Caching received notification [" + notification.getSequenceNumber() );
            // The hub's own notifications also arrive here, because the same instance is
            // registered on the concentrator MBean with the message-center filter.
            Utility.addNotificationMessageToCache(notification);
        }

		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Exit");
    }
    
    public String getState(){
        return state;
    }
}
