/*
 * Holds the message keys the disconnect task passes to its messages, grouped by message type into
 * nested classes, some of them empty.
 */
package com.ibm.ws.xsa.tasks.collective;

/**
 * Message keys for the disconnect task.
 */
public class DisconnectTasksConstants {
    /**
     * Action messages
     */
    public static class actions {

    }

    /**
     * Keys for the message added when a disconnect starts and the one added when it succeeds.
     */
    public static class Info {
        final public static String started = "tasks.disconnect.info.started";
        final public static String success = "tasks.disconnect.info.success";
    }

    public static class warning {

    }

    /**
     * Error messages
     */
    public static class error {
        /**
         * Used with a warning-type message when the appliance is still listed after polling.
         */
        final public static String notRemoved = "tasks.disconnect.error.notRemoved";
    }

}
