/*
 * Defines status codes as public static final strings made of RM followed by five digits, one
 * field per status, grouped by comments into basic, transfer, archive, capture, pause, reset,
 * deploy, service, snapshot, failure, warning and login statuses. The values are codes rather than
 * readable labels, so the field name is the only readable description here, and every code is
 * distinct. As compile-time constants, their values are inlined into the classes that read them,
 * so renumbering a code means recompiling those classes.
 */
package groovy.rainmaker.constants;

/**
 * Codes start at RM01000 and mostly rise with declaration order, but the exceptions below break
 * that, so the next free code cannot be read off the last field.
 */
public class Status
{
    // Basic Status
    public static final String INITIALIZING = "RM01000";
    public static final String DEFINED = "RM01001";
    public static final String PROCESSING = "RM01002";

    // Transfer related statuses
    public static final String TRANSFERING = "RM01003";
    public static final String TRANSFERED = "RM01004";

    // Basic Status
    public static final String STARTING = "RM01005";
    public static final String STARTED = "RM01006";
    public static final String PAUSED = "RM01007";
    public static final String QUIESCING = "RM01008";
    public static final String QUIESCED = "RM01009";
    public static final String STOPPING = "RM01010";
    public static final String STOPPED = "RM01011";
    public static final String COMPLETED = "RM01012";
    public static final String FAILED = "RM01013";
    public static final String TRANSFER_FAILED = "RM01014";
    public static final String TIMEOUT_FAILED = "RM01015";

    public static final String ACTIVE = "RM01016";
    public static final String INACTIVE = "RM01017";

    // Archive related statuses
    public static final String PACKAGING = "RM01018";
    public static final String UNPACKAGING = "RM01019";
    public static final String SNAPSHOT = "RM01020";
    /**
     * ARCHIVED is out of sequence: it takes RM01058 although its neighbours sit near RM01020, and
     * RM01021 is left unassigned.
     */
    public static final String ARCHIVED = "RM01058";

    public static final String REGISTERED = "RM01022";
    public static final String UNREGISTERED = "RM01023";

    // Deleting, Additional
    public static final String DELETING = "RM01024";
    public static final String MAINTENANCE = "RM01025";

    /**
     * RM01026 is skipped between MAINTENANCE and DRAFT.
     */
    public static final String DRAFT = "RM01027";
    public static final String PUBLISHED = "RM01028";

    // Capture related
    public static final String CAPTURING = "RM01029";
    public static final String CAPTURED = "RM01030";

    // Pausing related statuses
    public static final String PAUSING = "RM01031";
    public static final String RESUMING = "RM01032";

    // Reset related statuses
    public static final String RESETTING = "RM01033";
    public static final String RESET = "RM01034";

    // Deploy related statuses
    public static final String QUEUEING = "RM01035";
    public static final String QUEUED = "RM01036";
    public static final String DEPLOYING = "RM01037";
    public static final String DEPLOYED = "RM01038";

    // Service related statuses
    public static final String SERVICING = "RM01039";
    public static final String SERVICED = "RM01040";
    public static final String TRANSFERED_SERVICE = "RM01041";
    public static final String TRANSFERING_SERVICE = "RM01042";
    public static final String APPLIED_SERVICE = "RM01043";
    public static final String APPLYING_SERVICE = "RM01044";
    public static final String TRANSFER_APPLY_SERVICE = "RM01045";
    public static final String ROLLEDBACK_SERVICE = "RM01046";
    public static final String ROLLINGBACK_SERVICE = "RM01047";
    public static final String COMMIT_SERVICE = "RM01048";
    public static final String COMMITTING_SERVICE = "RM01049";
    public static final String COMMITTED = "RM01050";
    public static final String DORMANT = "RM01051";
    public static final String EXECUTING_SCRIPTS = "RM01052";
    public static final String TRANSFERING_APPLYING_SERVICE = "RM01053";

    // Snapshot related statuses
    public static final String SNAPSHOT_RESTORE = "RM01054";
    public static final String SNAPSHOT_DELETE = "RM01055";

    // Failure related statuses
    public static final String SERVICE_FAILED = "RM01056";

    /**
     * CAPTURE_STARTED takes RM01060, after WARNING's RM01059 below, and RM01057 is unassigned, so
     * codes above RM01056 do not follow declaration order.
     */
    public static final String CAPTURE_STARTED = "RM01060";

    // Warning related
    public static final String WARNING = "RM01059";

    // Logged in related
    public static final String LOGGED_IN = "RM01061";
    /**
     * LOGGED_OUT, at RM01062, holds the highest code in this class, so a new status should take a
     * value above it to stay distinct.
     */
    public static final String LOGGED_OUT = "RM01062";
}
