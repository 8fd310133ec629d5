import com.ibm.bedrock.appliance.DNSUtils

def getDnsServers() {
    return [name_servers: DNSUtils.getNameServers() as List, search_domains: DNSUtils.getSearchDomains() as List]
}

/** Sets the name servers and search domains given in servers (either may be left out). */
def updateDnsServers(servers) {
    boolean ok = true
    if (servers.name_servers != null) {
        ok = DNSUtils.setNameServers(servers.name_servers as String[])
    }
    if (servers.search_domains != null) {
        ok = DNSUtils.setSearchDomains(servers.search_domains as String[]) && ok
    }
    return ok
}
