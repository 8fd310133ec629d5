package com.ibm.ws.xsa.security.og;

import com.ibm.ws.objectgrid.locks.RWLock;
import com.ibm.ws.objectgrid.locks.WriterPriorityMultipleReaderLock;

import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches positive authorization results keyed by principal name, grid name and permission. Entries
 * expire after a timeout, and the earliest inserted entry is evicted once the size limit is
 * passed.
 */
public class AuthCache {
    
    // This is an internal cache to reduce repeated access checking calls.
    
    static long currentTime = System.currentTimeMillis();
    static int CACHE_TIMEOUT = 1000 * 60 * 5; // 5 minutes
    static int MAX_ENTRIES = 1024;
    
    
    /**
     * Insertion-ordered, so re-adding an existing key keeps its old position, and eviction drops
     * the earliest inserted key rather than the least recently used one.
     */
    private LinkedHashMap<String, Long> cacheEntries = new LinkedHashMap<String, Long>() { 
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> me) {
            // Evicts one entry per put once the map reaches 1025 entries.
            return size() > MAX_ENTRIES; 
        }
    };
    
    private RWLock rwlock = WriterPriorityMultipleReaderLock.createRWLock("AuthCacheLock");
    
    static {
        // optimization periodically query system performance counter instead of querying every request
        // this is only approximate but in our case this is good enough
        // the magic number 5000 is to check every 5 seconds
        Thread time = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {}
                    currentTime = System.currentTimeMillis();
                }
            } 
        };
        time.setName("approximate time");
        time.setDaemon(true);
        time.start();        
    }
    
    /**
     * Add a new entry into the authorization cache.
     * 
     * @param principal
     * @param ogName 
     * @param perm
     */
    public void addAuthEntry(Principal principal, String ogName, int perm)
    {
        rwlock.startWriting();
        try {
            // Expiry is the approximate time plus 300000 ms. Re-adding a key replaces and so
            // extends its expiry.
            cacheEntries.put(getKey(principal, ogName, perm), currentTime + CACHE_TIMEOUT);
        } finally {
            rwlock.stopWriting();
        }
        
    }
    
    /**
     * Example key: principal "user1", grid "grid1", perm 2 gives "user1:grid1:2".
     */
    private String getKey(Principal principal, String ogName, int perm) {
        
        StringBuffer sb = new StringBuffer();        
        sb.append(principal.getName());
        sb.append(":");
        sb.append(ogName);
        sb.append(":");
        sb.append(perm);
        return sb.toString();
        
    }
    
    /**
     * Get this permission from the cache.
     * 
     * @param principal
     * @param ogName
     * @param perm
     * @return true if user has this permission for the given ogName
     */
    public boolean isAuthorized(Principal principal, String ogName, int perm) {
        // check entry in authCache
        // check if expired
        Long expiry = null;
        
        rwlock.startReading();
        try {
            expiry = cacheEntries.get(getKey(principal, ogName, perm));
        } finally {
            rwlock.stopReading();
        }
        
        if (expiry == null)
            return false;
        // An entry still counts up to and including its expiry instant.
        if (expiry >= currentTime)
            return true;        
        
        // expired so remove from cache
        try {
            rwlock.startWriting();
            cacheEntries.remove(getKey(principal, ogName, perm));
        } finally {
            rwlock.stopWriting();
        }
        
        return false;
    }

}
