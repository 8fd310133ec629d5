/*
 * Receives a batch of configuration events posted by a Generator, applies each one locally through
 * Factory and, for one app name, forwards the batch to a local endpoint. onPOST reads the JSON
 * array from the request body and, when the first entry is a sync point, waits until the local
 * counter catches up before dispatching. Forwarding goes through a single lazily started
 * DeliveryThread, which drains a static queue under its own monitor.
 */
package com.ibm.ws.xsa.config.notification;

import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.json.Json;

public class Handler {

    static Logger log = Logger.getLogger(Handler.class.getName());

    /**
     * The target used for proxied batches.
     */
    private final static String RESOURCE_EVENTS = "http://localhost:9080/resources/notification/events";
    
    @SuppressWarnings("unchecked")
    public void onPOST() throws IOException {

    	String appName = (String)GlobalContext.zget("/config/name");
    	String remoteUser = (String)GlobalContext.zget("/request/subject/remoteUser");
    	
    	// The request is processed only for the admin identity, or in apps whose name lacks
    	// "xsa.app"; otherwise it returns without reading the body.
    	if ( (remoteUser != null && remoteUser.equals(AdminCredential.ADMIN_IDENTITY)) || ( ! appName.contains("xsa.app") )) {
    	
	        InputStream is = (InputStream) GlobalContext.zget("/request/input");
	
	        DataInputStream jsonDataInputStream = new DataInputStream(is);
	
	        // DataInputStream.readUTF expects a two-byte length prefix followed by modified UTF-8,
	        // so the body must use that framing.
	        String jsonStringInput = jsonDataInputStream.readUTF();
	        ArrayList<String> alist = ((ArrayList<String>) Json.decode(jsonStringInput));
	
	        String events[] = alist.toArray(new String[0]);
	
	        // the first event is the sync point, so wait for it to catch up
	        if (events[0].startsWith("!/appliance/gcsyncpoint")) {
	            String syncpoint = events[0].substring(1);
	
	            waitForGCSync(syncpoint);
	                        
	            String[] nevents = new String[events.length - 1];
	            System.arraycopy(events, 1, nevents, 0, events.length - 1);
	            events = nevents;
	        }
	
	        for (int i = 0; i < events.length; i++) {
	            log.fine("notification: " + events[i]);
	            // The first character selects the operation and the rest is the key.
	            String key = events[i].substring(1);
	
	            if (events[i].charAt(0) == '+') {
	                Factory.keyAdded(key);
	            } else if (events[i].charAt(0) == '-') {
	                Factory.keyDeleted(key);
	            } else if (events[i].charAt(0) == '!') {
	                Factory.valueUpdated(key);
	            } else {
	                log.severe("unknown operation: " + events[i]);
	            }
	        }
	
	        
	        // Only an app with exactly this name forwards, and the forwarded array no longer
	        // contains the sync point.
	        if ( appName.equals("ibm:xsa.app")) {
	            proxyNotificationAsync(events);
	        } else {
	            log.fine ( "not proxying events app name=" + appName);
	        }
	    }
    }

    /**
     * Created once, under the class lock in proxyNotificationAsync.
     */
    static DeliveryThread dt = null;
    
	static synchronized void proxyNotificationAsync(String[] events) {
		
		if ( dt == null ) {
			dt = new DeliveryThread();
			dt.start();
		}
		
		dt.addEvents(events);
		
        log.fine ("proxying events to xsa.admin");
        for ( int i=0; i<events.length; i++ ) log.fine ("  key: "+events[i]);

	}
	
	static class DeliveryThread extends Thread {		
		/**
		 * Static, but always guarded by the monitor of the one DeliveryThread instance, via
		 * synchronized(this) in run and the synchronized addEvents.
		 */
		static ArrayList<String> events = new ArrayList<String>();

		public void run() {
			Map<String,String> cookies = new HashMap<String,String>();											

			for ( ;; ) {
				try {	
					String data = null;
					synchronized (this) {
						if ( events.size() == 0 ) {
							// Waits with no timeout until addEvents notifies; an interrupt
							// restarts the loop.
							try { wait(); } catch ( InterruptedException e ) { continue; }
						}
						try {
							if ( events.size() != 0 ) {
								// Encoded and cleared under the lock and posted outside it, so
								// addEvents is not blocked during network I/O.
								data = Json.encode(events.toArray());
								events.clear();
							}
						} catch ( Exception e ) { continue; }
					}
					if ( data != null ) {
						ConnectionUtils.postData(RESOURCE_EVENTS, data, cookies);
					}					
				} catch ( Throwable t ) { 
				    //clear the cookies cache
				    cookies.clear();
					// A failed post resets the cookies; its batch was already cleared, so it is
					// lost.
					log.throwing("DeliveryThread", "run failed @86", t);
				}
			}
		}
		public synchronized void addEvents(String[] events) {
			for ( String s : events ) {
				DeliveryThread.events.add(s);
			}
			notify();
		}
	}
	
    /**
     * Splits at the last slash; "/appliance/gcsyncpoint/H/42" gives the key
     * "/appliance/gcsyncpoint/H" and the target 42. It then polls every 100ms for up to 5s. A
     * timeout is only logged and dispatch proceeds anyway.
     */
    private void waitForGCSync(String pathWithSyncpoint) {
        // wait up to 5s for the key to reach the syncpoint value; the value
        // is an integer that rolls over (1, 2, ... 10000, 1, 2, ...)

        // the version follows the last / of the string
        
        log.fine ( "waiting on syncpoint " + pathWithSyncpoint );
        
        int lastslash = pathWithSyncpoint.lastIndexOf('/');
        
        if ( lastslash <= 0 || lastslash == pathWithSyncpoint.length() )
            return; // not an updatable key -- sorry
        
        String key = pathWithSyncpoint.substring(0, lastslash);
        String rvstr = pathWithSyncpoint.substring(lastslash+1);
        
        int targetrv = 0;
        
        try {
            targetrv = Integer.parseInt(rvstr);
        } catch ( NumberFormatException e ) { return; } // bad version sorry
        
        long start = System.currentTimeMillis();
        
        boolean timeout = true;
        do {
            Object rv = GlobalContext.zget(key);
            if ( rv != null && rv instanceof Integer ) {
                int irv = (Integer)rv;
                // A lower value counts as reached only when it is more than 5000 below the target,
                // meaning the counter wrapped: target 9999 with current 3 stops. Target 42 with
                // current 40 keeps polling.
                if (irv < targetrv) {
                    // its wrapped
                    if ( targetrv - irv > 5000 ) {
                        timeout = false;
                        break;
                    }
                } else {
                    // A value at or above the target, by less than 5000, means the target has been
                    // reached.
                    if ( irv - targetrv < 5000 ) {
                        timeout = false;
                        break;  
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch ( Exception e ) { /* ignore */ }
            
        } while ( System.currentTimeMillis() < start + 5000 );
        
        if ( timeout ) log.fine( "Notification handler timed out waiting for syncpoint "+pathWithSyncpoint);
    }
}
