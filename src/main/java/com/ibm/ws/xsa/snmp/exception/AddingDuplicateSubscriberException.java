package com.ibm.ws.xsa.snmp.exception;

/**
 * This class is used as an exception when a user tries to add a SNMP Trap subscriber the system already has.
 */
public class AddingDuplicateSubscriberException extends Exception {

    /**
     * Checked exception thrown by CommunityOperations.addSNMPTrapSubscribers with the localised
     * RM08090 message naming the subscriber host.
     */
    public AddingDuplicateSubscriberException() {
        super();
    }

    public AddingDuplicateSubscriberException(String message) {
        super(message);
    }

    public AddingDuplicateSubscriberException(Throwable cause) {
        super(cause);
    }

    public AddingDuplicateSubscriberException(String message, Throwable cause) {
        super(message, cause);
    }

}
