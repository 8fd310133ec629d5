import com.ibm.ws.xsa.snmp.CommunityOperations
import groovy.transform.Field
import zero.core.context.GlobalContext

// The severities of the messages that are sent as traps, lowest first.
@Field static final List SEVERITIES = ["INFO", "WARNING", "SEVERE"]

/** The lowest severity sent as a trap (/config/xsa/snmp/trapSeverity). */
def getTrapSeverity() {
    return GlobalContext.zget("/config/xsa/snmp/trapSeverity", "WARNING")
}

def isValidSeverity(severity) {
    return severity in SEVERITIES
}

/** Adds the trap sink subscriber (host, port, community); a second one for a host is refused. */
def createTrapSubscriber(subscriber) {
    CommunityOperations.getInstance().addSNMPTrapSubscribers(subscriber.host, subscriber.port.toString(), subscriber.community)
}

/** Removes the trap subscriber of the host named (or of the one host in a list). */
def deleteTrapSubscriber(subscriber) {
    return CommunityOperations.getInstance().deleteSNMPTrapSubscribers(subscriber.toString())
}

/**
 * Sets the trap severity (severity) and enables or disables the traps listed in subscriptions
 * ([{oid, enabled}]); an invalid severity is refused. Returns the trap subscriptions.
 */
def updateTrapSubscriptions(update) {
    if (update.severity != null) {
        if (!isValidSeverity(update.severity)) {
            throw new IllegalArgumentException(String.valueOf(update.severity))
        }
        GlobalContext.zput("/config/xsa/snmp/trapSeverity", update.severity)
    }
    update.subscriptions.each { CommunityOperations.getInstance().updateSNMPTrapSubscriptions(it.oid, it.enabled as boolean) }
    return CommunityOperations.getInstance().getSNMPTrapSubscriptions()
}
