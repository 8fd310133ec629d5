import com.ibm.bedrock.appliance.SNMPUtils as Agent
import com.ibm.ws.xsa.snmp.CommunityOperations

/** The communities, trap subscribers and trap subscriptions of the SNMP configuration. */
def getSNMPSettings() {
    CommunityOperations snmp = CommunityOperations.getInstance()
    return [communities: snmp.getSNMPCommunities(false), trapSubscribers: snmp.getSNMPTrapSubscribers(),
            trapSubscriptions: snmp.getSNMPTrapSubscriptions()]
}

/** The settings with each bean as a map of its values. */
def convertSNMPSettings(settings) {
    return [communities: settings.communities.collect { [name: it.name, network: it.network, permissions: it.permissions, version: it.version] },
            trapSubscribers: settings.trapSubscribers.collect { [host: it.host, port: it.port, community: it.commName] },
            trapSubscriptions: settings.trapSubscriptions.collect { [oid: it.oid, messageId: it.messageId, enabled: it.enabled] }]
}

def startDP_SNMPagent() {
    return Agent.startSNMP()
}
