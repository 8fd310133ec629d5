import com.ibm.ws.xsa.snmp.CommunityOperations

/** Adds a community; one whose name is taken is refused with AddingDuplicateSNMPCommunityException. */
def createCommunity(name, permissions, version, network, publicCommunity = false) {
    CommunityOperations.getInstance().addSNMPCommunity(name, permissions, version, network, publicCommunity as boolean)
}

def deleteCommunity(name) {
    return CommunityOperations.getInstance().deleteSNMPCommunity(name, false)
}
