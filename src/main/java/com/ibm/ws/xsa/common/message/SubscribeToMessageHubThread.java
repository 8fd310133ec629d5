/*
 * Runs as a background thread that connects to the catalog server over JMX, finds a
 * ManagementConcentrator MBean and registers one MessageHubNotificationListener on both the
 * connector and that MBean. The run method gets a connector, retrying once with the alternate
 * setting, and then subscribeNow blocks, polling every five seconds. Polling ends when
 * stopListener is called or the listener reports a lost connection; the MBean listener is then
 * removed and the thread ends. Failures are logged as a localized warning rather than thrown.
 */
package com.ibm.ws.xsa.common.message;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.objectgrid.util.ObjectGridUtil;
import com.ibm.ws.xsa.connections.MBeanHelper;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilterSupport;
import javax.management.ObjectName;
import javax.management.ServiceNotFoundException;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class SubscribeToMessageHubThread extends Thread
{
    private static final String CLASS_NAME = SubscribeToMessageHubThread.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Set by stopListener or when no concentrator MBean is found. The poll loop in subscribeNow
     * reads it every 5000 ms, so a stop request can take up to five seconds to take effect.
     */
    private boolean stop = false;
    
    public void stopListener()
    {
        this.stop = true;
    }
    
    public boolean isStopped()
    {
        return this.stop;
    }
    
    @Override
    public void run()
    {
        final String methodName = "run";
        LogHelper.log(logger,Level.FINE, CLASS_NAME, methodName, "Enter");
        JMXConnector jmxConnector = null;
        MBeanServerConnection mbsConnection = null;
        try
        {
            // Holds only the failure of the second, alternate attempt; the first attempt's
            // exception is dropped once the retry runs.
            Exception mbeanHelperEx = null;
            try {
				jmxConnector = MBeanHelper.getCatalogServerConnector(null,null,false);
				mbsConnection = jmxConnector.getMBeanServerConnection();
			} catch (Exception ex) {
				// Reached when either getting the connector or opening its MBean connection threw.
				// If the alternate connector comes back null, mbsConnection stays null and no
				// exception is recorded.
				try {
					// retry with the alternate connector setting
					jmxConnector = MBeanHelper.getCatalogServerConnector(null,null,true);
					if (jmxConnector != null) {
						mbsConnection = jmxConnector.getMBeanServerConnection();
					}
				} catch (Exception ex2) {
					mbeanHelperEx = ex2;
				}
			} 

			// if both connection attempts failed, throw exception from the second attempt
			if (mbsConnection == null) {
				// With a null connection and no recorded exception, run exits quietly, leaving
				// only the Exit trace.
				if (mbeanHelperEx != null) {
					throw mbeanHelperEx;
				}
			} else {
				subscribeNow(mbsConnection, jmxConnector);
			}            
        }
        catch (Exception ex)
        {
            // Exceptions from the connection attempts and from subscribeNow land here. The warning
            // is translated for the locale at /user/lang, with a fixed English text used when the
            // lookup throws.
            String locale = (String)GlobalContext.zget("/user/lang");
            String message = "";
            try
            {
                message = MessageUtils.message(locale, "messageCenter_subscribe_failure");
            }
            catch (Exception e)
            {
                message = "The message center is unable to recieve notifications from the catalog server domain.";
                LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Failed to translate key: messageCenter_subscribe_failure", e);
            }
		    LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, message, ex);
        }

		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit");
    }
    
    private void subscribeNow( MBeanServerConnection catalogServerConnection, JMXConnector jmxc ) throws MalformedObjectNameException, InstanceNotFoundException, IOException, ServiceNotFoundException, InterruptedException
    {
        final String methodName = "subscribeNow";
        LogHelper.log(logger,Level.FINER, CLASS_NAME, methodName, "Enter");
        // One instance serves both connection events and hub notifications, so a loss reported on
        // the connector also ends the poll loop below.
        MessageHubNotificationListener messageHubNotificationListener = new MessageHubNotificationListener();
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType(JMXConnectionNotification.OPENED);
        filter.enableType(JMXConnectionNotification.CLOSED);
        filter.enableType(JMXConnectionNotification.FAILED);
        filter.enableType(JMXConnectionNotification.NOTIFS_LOST);
        jmxc.addConnectionNotificationListener(messageHubNotificationListener, filter, null);
        ObjectName hubObjectName = null;
        Set<ObjectName> set = catalogServerConnection.queryNames(new ObjectName("com.ibm.websphere.objectgrid:*,type=ManagementConcentrator"), null);
        // If several MBeans match, the last one the loop visits is kept.
        for (ObjectName hub : set) {
            if(hub == null) {
                throw new javax.management.ServiceNotFoundException("Service not found");
            }
            hubObjectName = hub;
        }
        LogHelper.log(logger,Level.FINER, CLASS_NAME, methodName, "hubObjectName: " + hubObjectName);
        if (hubObjectName == null)
        {
            stop = true;
        } else {
            NotificationFilterSupport messageHubFilter = new NotificationFilterSupport();
            Set<String> messageHubNotificationTypes = ObjectGridUtil.primeMessageCenterFilter();
            for (String notificationType : messageHubNotificationTypes) {
                messageHubFilter.enableType(notificationType);
            }
            // The listener doubles as handback, and removal below passes the same listener, filter
            // and handback so JMX matches this exact registration.
            catalogServerConnection.addNotificationListener(hubObjectName, messageHubNotificationListener, messageHubFilter, messageHubNotificationListener );
            // Leaves the loop when stop is set or the listener's state becomes notConnected. An
            // interrupt during sleep propagates to run's catch and skips the removal below.
            while (stop == false && messageHubNotificationListener.getState().equals(MessageHubNotificationListener.STATE_CONNECTED) )
            {
                Thread.sleep(5000);
            }
            // Removal failures are only traced at FINER, so subscribeNow still returns normally
            // and run logs no warning.
            try {
                LogHelper.log(logger,Level.FINER, CLASS_NAME, methodName, "Removing listener because the thread is stopping.");
                catalogServerConnection.removeNotificationListener(hubObjectName, messageHubNotificationListener, messageHubFilter, messageHubNotificationListener);
            } catch (Exception e) {
                LogHelper.log(logger,Level.FINER, CLASS_NAME, methodName, "Exception while removing listener:", e);
            }
        }
        LogHelper.log(logger,Level.FINER, CLASS_NAME, methodName, "Exit");
        return;
    }
    
}
