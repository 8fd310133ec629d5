/*
 * Holds global-context path constants for task and message records, kept as parallel sets under
 * the "/storage" and "/appliance" roots, with each nested class building its paths from its own
 * _self value.
 */
package com.ibm.ws.xsa.common;

public class GlobalContextURIs extends xsa.wxs.context.GlobalContextURIs {
    public static class StorageTasks extends xsa.wxs.context.GlobalContextURIs.Storage {
        public static final String _self       = "/storage/tasks";
        public static final String lastId      = _self + "/lastId";
        /**
         * Paths are joined by string concatenation when the class loads, so task_root resolves to
         * "/storage/tasks/tasks" and task to "/storage/tasks/tasks/{0}".
         */
        public static final String task_root   = _self + "/tasks";
        /**
         * The {0} is a positional placeholder that a caller fills with one task id before the path
         * is used; the Appliance variants differ only in their root.
         */
        public static final String task        = _self + "/tasks/{0}"; // TODO: make sure there's no leading zeros
        public static final String taskInfo    = _self + "/taskInfo";
    }

    public static class ApplianceTasks extends xsa.wxs.context.GlobalContextURIs.Storage {
        public static final String _self       = "/appliance/tasks";
        public static final String lastId      = _self + "/lastId";
        public static final String task_root   = _self + "/tasks";
        public static final String task        = _self + "/tasks/{0}"; // TODO: make sure there's no leading zeros
        public static final String taskInfo    = _self + "/taskInfo";
    }

    public static class StorageMessages extends xsa.wxs.context.GlobalContextURIs.Storage {
        public static final String _self          = "/storage/messages";
        public static final String message_root      = _self + "/messages";
        public static final String message        = _self + "/messages/{0}"; // TODO: make sure there's no leading zeros
    }

    public static class ApplianceMessages extends xsa.wxs.context.GlobalContextURIs.Storage {
        public static final String _self          = "/appliance/messages";
        public static final String message_root      = _self + "/messages";
        public static final String message        = _self + "/messages/{0}"; // TODO: make sure there's no leading zeros
    }

    /**
     * Appliance extends nothing, unlike the other nested classes, so it carries only its own two
     * paths.
     */
    public static class Appliance {
        public static final String _self = "/appliance";
        public static final String zones = _self + "/zones";
    }
}
