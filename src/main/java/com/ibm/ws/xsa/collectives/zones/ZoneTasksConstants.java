/*
 * Holds the message keys for the zone activation task, grouped as info and error; actions and
 * warning hold nothing.
 */
package com.ibm.ws.xsa.collectives.zones;

public class ZoneTasksConstants {

    public static class actions {

    }

    public static class warning {

    }

    /**
     * ZoneActivationTask passes these keys to Message when it starts and when the POST succeeds.
     */
    public static class Info {
        public static final String started = "collective.zone.tasks.info.started";
        public static final String success = "collective.zone.tasks.info.success";
    }

    public static class error {
        public static final String failedToLaunchTask = "collective.zone.tasks.error.failedToLaunchTask";
        public static final String exception = "collective.zone.tasks.error.exception";
        public static final String zoneActivationFailed = "collective.zone.tasks.error.zoneActivationFailed";
    }
}
