/*
 * Records whether the trap for one OID is sent.
 */
package com.ibm.ws.xsa.snmp.traps.datamodel;

/**
 * Whether the trap of one OID is sent; messageId names the message that describes the trap.
 */
public class TrapSubscription {
    private String oid;
    private String messageId;
    /**
     * The only field with a setter; the OID and message id are fixed by the constructor.
     */
    private boolean enabled;

    public TrapSubscription(String oid, String messageId, boolean enabled) {
        this.oid = oid;
        this.messageId = messageId;
        this.enabled = enabled;
    }

    public String getOid() {
        return oid;
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "TrapSubscription [oid=" + oid + ", messageId=" + messageId + ", enabled=" + enabled + "]";
    }
}
