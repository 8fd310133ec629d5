/*
 * Callbacks for key additions, value updates and deletions.
 */
package com.ibm.ws.xsa.config.notification;

public interface Listener {
    public void keyAdded(String key);
    
    public void valueUpdated(String key);

    public void keyDeleted(String key);

}
