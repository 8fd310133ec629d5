/*
 * A WXSStore whose successful stores and deletes also queue Generator events for the zone-prefixed
 * key. This propagates local changes to the other appliances. Loading the class registers
 * serialization info for RestValue and runs Generator's static start-up.
 */
package com.ibm.ws.xsa.config.notification;

import com.ibm.websphere.xsa.RestValue;
import com.ibm.ws.objectgrid.plugins.GenericSerializationInfo;
import com.ibm.ws.objectgrid.plugins.SerializationInfoCacheImpl;

import java.io.ObjectStreamClass;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.PersistentZoneHandler;
import zero.wxs.context.zones.WXSStore;

public class WXSNotificationStore extends WXSStore {

    static Logger log = Logger.getLogger(WXSNotificationStore.class.getName());
    
    static {
        SerializationInfoCacheImpl.addAdditionalBuiltinSerializationInfo(new GenericSerializationInfo(
                ObjectStreamClass.lookup(RestValue.class), (short) 35));
        
        // Runs Generator's static initializer, which starts the delivery thread, and queues the
        // initial appliances update.
        Generator.initialize();
    }

    public WXSNotificationStore(PersistentZoneHandler config,GCSerializer serializer) {
        super(config, serializer);
        log.info("WXSNotficationStore initialized for " + config.getName());
        // For zone "Z" and key "k", events carry "Z/k". The field's null initializer runs before
        // this body, so this assignment is the value that remains.
        zonePrefix = config.getName() + "/";
        // Each new store adds another root listener that logs every key event at fine level.
        Factory.addKeyListener("/", new DebugKeyListener());
    }

    private String zonePrefix = null;

    static class DebugKeyListener implements Listener {
        public void keyAdded(String key) {
            log.fine("keyAdded: "+ key);
        }
        public void keyDeleted(String key) {
            log.fine("keyDeleted: " + key);
        }
        public void valueUpdated(String key) {
            log.fine("valueUpdated: " + key);
        }
    }
    

    @Override
    public boolean delete(String key) {
        boolean b = super.delete(key);

        // Only a delete that returned true queues an event.
        if (b) {
            Generator.keyDeleted(zonePrefix + key);
        }

        return b;
    }

    @Override
    public boolean store(String key, Object value, Object oldvalue) throws IllegalStateException {
        boolean stored = false;
        try {
            boolean result = super.store(key, value, oldvalue);
            stored = true;
            return result;
        } finally {
            // only notify when the store did not throw
            if (stored) {
                // NO_VALUE as the old value means the key was new, so the event is an add rather
                // than an update.
                if (oldvalue == Context.NO_VALUE) {
                    Generator.keyAdded(zonePrefix + key);
                } else {
                    Generator.valueUpdated(zonePrefix + key);
                }
            }
        }

    }
}
