/*
 * Keeps an in-memory list of trap subscriptions, each pairing an OID string with a message key and
 * an enabled flag. The constructor seeds twelve entries, all enabled. The enable and disable
 * methods flip the flag on every entry whose OID matches, and toString prints the current state of
 * each entry on its own line.
 */
package com.ibm.ws.xsa.snmp.traps.util;

import com.ibm.ws.xsa.snmp.traps.datamodel.TrapSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the enabling and disabling of SNMP trap events.
 */
public class TrapSubscriptionManager {
    /**
     * The same list object is returned by getSubscriptions, so changes made through it by callers
     * and by the enable and disable methods are seen by both.
     */
    private List<TrapSubscription> subscriptions;
    /**
     * Read once per instance from the platform line separator and used by toString to end each
     * entry.
     */
    private String NL = System.getProperty("line.separator");

    private static final Logger logger = Logger.getLogger("SNMP");

    /**
     * Seeds the fixed set of twelve OIDs, four then eight, each with its message key and enabled
     * set to true, so the log line below reports a count of 12.
     */
    public TrapSubscriptionManager() {
        subscriptions = new ArrayList<TrapSubscription>();

        // initialize the list with the currently supported trap events
        subscriptions.add(new TrapSubscription(".1.3.6.1.6.3.1.1.5.3", "RM16097", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.6.3.1.1.5.4", "RM16098", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.6.3.1.1.5.1", "RM16099", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.8072.4.0.2", "RM17000", true));

        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.1", "RM16086", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.2", "RM16085", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.3", "RM16082", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.4", "RM16081", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.5", "RM16084", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.6", "RM16083", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.7", "RM16088", true));
        subscriptions.add(new TrapSubscription(".1.3.6.1.4.1.2.6.234.1.1.2.1.2.0.8", "RM16087", true));
        // The {0} placeholder is filled with the list size through the logger's parameter
        // formatting.
        logger.log(Level.FINE, "initialized trap subscription state to true for all {0} traps", new Object[] { subscriptions.size() });

    }

    public List<TrapSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Compares ignoring case and keeps looping after a hit, so every entry with that OID is
     * enabled. An unknown OID changes nothing, and a null oid throws because equalsIgnoreCase is
     * called on it.
     */
    public void enableTrapSubscription(final String oid) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (oid.equalsIgnoreCase(subscriptions.get(i).getOid())) {
                subscriptions.get(i).setEnabled(true);
            }
        }
    }

    /**
     * Mirrors enableTrapSubscription but sets the flag to false, with the same matching and null
     * rules.
     */
    public void disableTrapSubscription(final String oid) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (oid.equalsIgnoreCase(subscriptions.get(i).getOid())) {
                subscriptions.get(i).setEnabled(false);
            }
        }
    }

    /**
     * Each entry is followed by the line separator, so the closing bracket sits on its own line.
     * With two entries the result is "Trap Subscription state: [OID=a, enabled=true", then "OID=b,
     * enabled=false", then "]".
     */
    @Override
    public String toString() {
        String msg = "Trap Subscription state: [";
        for (int i = 0; i < subscriptions.size(); i++) {
            msg += "OID=" + subscriptions.get(i).getOid() + ", enabled=" + subscriptions.get(i).isEnabled() + NL;
        }
        msg += "]";
        return msg;
    }

}
