/*
 * Queues configuration-change events and delivers them in batches to every appliance's
 * notification endpoint. The keyAdded, keyDeleted and valueUpdated methods add an entry to the
 * shared events list under the Generator.class monitor and call notify. The single
 * NotificationDeliveryThread wakes on that notify, waits briefly so more events can collect, and
 * writes a fresh sync point counter. It then JSON-encodes the batch with the sync point first and
 * POSTs it to each URL from getApplianceUrls. Those URLs are rebuilt by ApplianceListener whenever
 * the appliances key changes.
 */
package com.ibm.ws.xsa.config.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.wxs.og.WXSConfig;

public class Generator {

    /**
     * Shared between the producer methods and the delivery thread, and always accessed while
     * holding the Generator.class monitor; each entry is a one-character operation ('+', '-' or
     * '!') followed by the key.
     */
    static ArrayList<String> events = new ArrayList<String>();
    static Logger log = Logger.getLogger(Generator.class.getName());
    final static String CLASS_NAME = Generator.class.getCanonicalName();

    /**
     * The only delivery thread; it is started once, from the static initializer.
     */
    static NotificationDeliveryThread ndt = new NotificationDeliveryThread();
    /**
     * The first local IP, or null when WXSConfig reports none; it is compared against appliance
     * entries and the 404 target to recognise this appliance.
     */
    static String mgntIP = null;
    /**
     * When false, batches are still drained, encoded and cleared, and a sync point is still
     * written, but nothing is posted, so those events are discarded.
     */
    public static boolean notificationEnabled = true;
    
    //Start the thread
    static {
    	// Computed before the thread starts so that the delivery loop and updateApplianceUrls see
    	// it.
    	mgntIP = getMgmtIP();
        ndt.start();
    }

    static public void initialize() {
        // Queues an update for the appliances key and wakes the thread, so the first batch is sent
        // soon after startup.
        valueUpdated("/appliance/appliances");
    }

    static class NotificationDeliveryThread extends Thread {

        public NotificationDeliveryThread() {
            super("NotificationDeliveryThread");
        }

        @SuppressWarnings("unchecked")
        public void run() {
            final String methodName = "run"; 

            log.info("ConfigNotificationDeliveryThread started");

            // Never exits; each pass waits for events, pauses, resolves URLs, writes a sync point,
            // drains the queue under the lock, then posts outside the lock.
            while (true) {
                try {
                    synchronized (Generator.class) {
                        // wait/notify gives up the lock while waiting, unlike sleep
                        if (events.size() == 0) {
                            try {
                                Generator.class.wait(5000);
                            } catch (InterruptedException e) {
                                log.throwing("NotificationDeliveryThread", "run failed @63", e);
                            }
                        }
                    }
                    
                    // batch for 250ms to collect updates
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        log.throwing("NotificationDeliveryThread", "run failed @69", e);
                    }

                    String json = null;
                    String syncPoint = null;

                    int evtcount = 0;
                    synchronized (Generator.class) {
                        // Only a snapshot used to decide whether to act; events added after this
                        // point are still sent, because the list is re-read when it is encoded.
                        evtcount = events.size();
                    }

                    String xsaAdminUrls[] = null;
                    if (evtcount > 0 && notificationEnabled) {
                        xsaAdminUrls = getApplianceUrls();
                        // Nothing has been cleared yet, so the events stay queued and are retried
                        // after up to 5s.
                        if (xsaAdminUrls == null) {
                            // appliance zone unavailable; keep the events queued and retry later
                            synchronized (Generator.class) {
                                Generator.class.wait(5000);
                            }
                            continue;
                        }
                    }

                    if (evtcount > 0) {
                        // The '!' prefix makes the sync point look like an update event; a
                        // receiving Handler looks for it only as the first element.
                        syncPoint = "!" + writeSyncPoint();
                    }

                    // don't hold the locks while sending messages
                    synchronized (Generator.class) {
                        if (syncPoint != null) {
                            // Must go at index 0, because the receiving Handler inspects only the
                            // first entry for the sync point.
                            events.add(0, syncPoint);
                        }

                        if (evtcount > 0) {
                            try {
                                // If encoding fails, json stays null but the list is still
                                // cleared, so that batch is dropped.
                                json = Json.encode(events.toArray(new String[events.size()]));
                            } catch (Exception e) {
                                log.throwing("NotificationDeliveryThread", "run failed @78", e);
                            }
                            events.clear();
                        }
                    }

                    if ( ! notificationEnabled ) {
                    	continue;
                    }
                    
                    HashMap<String, String> cookies;
                    if (json != null) {
                        log.fine("sending GC events for keys: " + json);
                    	
                        // Posts go to each URL in turn; the cookie map for a URL is reused across
                        // batches.
                        for ( int i = 0 ; i < xsaAdminUrls.length ; i++ ) {
                            cookies = getCookiesForUrl(xsaAdminUrls[i]);
                            log.log(Level.FINE, "sending events to " +xsaAdminUrls[i]);

                            int rc = ConnectionUtils.postData(xsaAdminUrls[i], json, cookies);
                        	LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "event with url {0}, send rc={1}", new Object[]{xsaAdminUrls[i], rc});
                        	if ( rc == 404 ) {
                        	    String lookFor = "https://";
                        	    int hostStart = xsaAdminUrls[i].indexOf(lookFor);
                        	    if ( hostStart > -1 ) {
                        	        String lookFor2 = ":443/";
                        	        int portEnd = xsaAdminUrls[i].indexOf(lookFor2, lookFor.length());
                        	        if ( portEnd > -1 ) {
                        	            String applianceIP = xsaAdminUrls[i].substring(hostStart+lookFor.length(), portEnd);
                        	            // Only a 404 from this appliance's own management IP gets
                        	            // further handling.
                        	            if ( applianceIP != null && mgntIP != null && applianceIP.equals(mgntIP) ) {
                                            String appName = (String)GlobalContext.zget("/config/name");
                                            // In an app whose name contains "xsa.app" with the
                                            // daemon STARTED, a recycle is requested; any other
                                            // case retries the same path on localhost.
                                            if ( appName.contains("xsa.app") && DaemonManager.getState().equals(DaemonManager.State.STARTED)) {
                                                LogHelper.log(log, Level.SEVERE, CLASS_NAME, methodName, "Unable to connect to self on {0}. Requesting recycle to cleanse JVM  ", new Object[]{xsaAdminUrls[i]});
                                                DaemonManager.requestRecycle();
                                            } else {
                        	                    // could we be on a sameJVM setting?  Try again with localhost, but treat errors as non fatal
                                                String url = "http://localhost:9080/" + xsaAdminUrls[i].substring(portEnd+lookFor2.length());
                                                try {
                                                    cookies = getCookiesForUrl(url);
                                                    int rc2 = ConnectionUtils.postData(url, json, cookies);
                                                    if (log.isLoggable(Level.FINE)) {
                                                        LogHelper.log(log, Level.FINE, CLASS_NAME, methodName, "event with url {0}, send rc={1}", new Object[]{url, rc2});
                                                    }
                                                } catch ( Exception e2 ) {
                                                    log.severe ( "error posting notification to "+url );
                                                }
                                            }
                        	            }
                        	        }
                        	    }
                        	}
                        }
                    }
                } catch (Exception e) {
                    // Any failure in a pass is logged and the loop continues; events not yet
                    // cleared remain queued for the next pass.
                    log.throwing("NotificationDeliveryThread", "run failed @128", e);
                }
            }
        }
    }
    
    /**
     * Stays null until updateApplianceUrls succeeds; each rebuild replaces the whole array rather
     * than changing it in place.
     */
    private static String appUrls[] = null;
    static HashMap<String,HashMap<String,String>> urlToCookieMap = new HashMap<String,HashMap<String,String>>();
    /**
     * On the first call, registers a listener and builds the list. While the appliance zone is
     * marked unavailable, appUrls stays null, and the delivery thread treats that as a signal to
     * retry.
     */
    static String[] getApplianceUrls() {
    	if ( appUrls == null ) {
    		Factory.addKeyListener("/appliance/appliances", new ApplianceListener(), false);
    		updateApplianceUrls();
    	}
    	return appUrls;
    }
    
    /**
     * Uses the same class monitor as the event queue. It returns the same mutable map for a URL on
     * every call, creating an empty one on first use, so whatever it holds persists.
     */
    static synchronized HashMap<String,String> getCookiesForUrl(String url ) {
    	HashMap<String,String> map = urlToCookieMap.get(url);
    	if ( map == null ) {
    		map = new HashMap<String,String>();
    		urlToCookieMap.put(url, map);
    	}
    	return map;
    }
    
    /**
     * Rebuilds the notification URLs from the appliances key, so they stay
     * current as appliances come online or are taken offline.
     */
    @SuppressWarnings("unchecked")
    static void updateApplianceUrls() {
    	
        // While the unavailable marker key exists, the previous URL array is kept unchanged.
        if ( ! GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable")) {        
	        List<String> e = (List<String>)GlobalContext.zget("/appliance/appliances");
	        List<String> al = new ArrayList<String>();
	        
	        if (e != null) {
	            boolean gotLocal = false;
	            // Other appliances are added first and this appliance last, so the local endpoint
	            // is posted to after the others.
	            for ( String ip : e) {
	                if ( ! ip.equals(mgntIP) ) 
	                    al.add("https://"+ip+":443/resources/notification/events");
	            	else 
	                	gotLocal = true;
	        	}

	            // If this appliance's IP is not listed, a localhost endpoint is used in its place.
	            if ( gotLocal ) 
	                al.add("https://"+mgntIP+":443/resources/notification/events");
	            else {
	                log.severe("Missing appliances key.  Defaulting to localhost");
	                al.add("https://localhost:443/resources/notification/events");
	            }
	        } else { 
	            log.severe("Missing appliances key.  Defaulting to localhost");
	        }
	        
	        // A missing appliances key leaves the list empty, so localhost is used; a built array
	        // is therefore never empty.
	        if ( al.size() == 0 ) {
	        	al.add("https://localhost:443/resources/notification/events");
	        }
	        
	        log.info("applianceURLs updated to "+al);
	        appUrls = (String[])al.toArray(new String[al.size()]);
        } else {
            log.fine ( "skip updateApplianceUrls since appliance zone is unavailable");
        }
    }
    
    /**
     * Rebuilds the URL array on every callback; the value is read only for logging, and a failed
     * read leaves a placeholder text in the log.
     */
    static class ApplianceListener implements Listener {
        @Override
        public void keyAdded(String key) {
            Object value = "unknown (appliance zone possibly down)";
            try {
                value = GlobalContext.zget(key);
            } catch ( Throwable t ) { // ok if the appliance zone is down
                } 
            log.info("Added new appliances key " + key + " with value " + value );
            updateApplianceUrls();
        }

        @Override
        public void keyDeleted(String key) {
            log.info("Deleted appliances key: " + key);
            updateApplianceUrls();
        }
        
        @Override
        public void valueUpdated(String key) {

            Object value = "unknown (appliance zone possibly down)";
            try {
                value = GlobalContext.zget(key);
            } catch ( Throwable t ) { // ok if the appliance zone is down
                }
            log.info("Updated new appliances key " + key + " with value " + value );
            updateApplianceUrls();
        }
    }

    public static void keyAdded(String k) {

        // Sync point keys are never queued, so writing a sync point cannot produce events of its
        // own.
        if (k.startsWith("/appliance/gcsyncpoint")) {
            return;
        }

        synchronized (Generator.class) {
            events.add("+" + k);
            log.fine("keyAdded: " + k);
            // Wakes the delivery thread if it is waiting on the class monitor.
            Generator.class.notify();
        }
    }

    public static void keyDeleted(String k) {

        if (k.startsWith("/appliance/gcsyncpoint")) {
            return;
        }

        synchronized (Generator.class) {
            events.add("-" + k);
            log.fine("keyDeleted: " + k);
            Generator.class.notify();
        }
    }

    public static void valueUpdated(String k) {
        if (k.startsWith("/appliance/gcsyncpoint")) {
            return;
        }
        synchronized (Generator.class) {
            events.add("!" + k);
            log.fine("valueUpdated: " + k);
            Generator.class.notify();
        }
    }

    /**
     * Increments this appliance's counter at "/appliance/gcsyncpoint/<mgntIP>", or at the bare
     * base when the IP is null or empty, and returns the key with the new value appended. A
     * missing or non-Integer value gives 1, and a stored 10000 becomes 10001, which wraps to 1. It
     * is called outside the class lock.
     */
    private static String writeSyncPoint() {
        String basesync = "/appliance/gcsyncpoint";
        if ( mgntIP != null && ! mgntIP.equals("")) 
            basesync += "/"+mgntIP;
        
        Object val = GlobalContext.zget(basesync);
        
        int iv = 1;
        if (val != null && val instanceof Integer) {
            iv = (Integer) val;
            iv++;
        }

        // wrap the counter to keep the values low

        if (iv > 10000) {
            iv = 1;
        }

        GlobalContext.zput(basesync, new Integer(iv));
        String syncPoint = basesync + "/" + String.valueOf(iv);

        log.fine("wrote syncpoint: " + syncPoint);
        return syncPoint;
    }
    

    /**
     * Returns null when the list is null or empty.
     */
    @SuppressWarnings("unchecked")
    public static String getMgmtIP() {
        String ip = null;
        // use the first local IP
        List<String> localIPs = WXSConfig.getLocalIPs();
        if ( localIPs != null && localIPs.size() > 0 ) {
            ip = (String)localIPs.get(0);        
        }
        return ip;
    }
}
