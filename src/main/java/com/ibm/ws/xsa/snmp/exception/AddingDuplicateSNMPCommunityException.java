package com.ibm.ws.xsa.snmp.exception;

/**
 * This class is used as an exception when a user tries to add a SNMP community the system already has.
 */
public class AddingDuplicateSNMPCommunityException extends Exception {

    /**
     * Checked exception thrown by CommunityOperations.addSNMPCommunity with the localised RM08087
     * message naming the rejected community.
     */
    public AddingDuplicateSNMPCommunityException() {
        super();
    }

    public AddingDuplicateSNMPCommunityException(String message) {
        super(message);
    }

    public AddingDuplicateSNMPCommunityException(Throwable cause) {
        super(cause);
    }

    public AddingDuplicateSNMPCommunityException(String message, Throwable cause) {
        super(message, cause);
    }

}
