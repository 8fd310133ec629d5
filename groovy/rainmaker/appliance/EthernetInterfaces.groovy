import com.ibm.bedrock.appliance.EthernetInterfaces as Eth
import groovy.transform.Field
import zero.json.Json

// The console's keys of an ethernet interface and the device's keys they stand for.
@Field static final Map KEYS = [name: "name", enabled: "enabled", ipaddress: Eth.KEY_IPADDRESS,
        ipv4_default_gateway: Eth.KEY_DEFAULTGATEWAY, mtu: Eth.KEY_MTU,
        use_dhcp: Eth.KEY_USEDHCP, mode: Eth.KEY_MODE,
        ipv6address: Eth.KEY_IPV6ADDRESS, ipv6_default_gateway: Eth.KEY_DEFAULTIPV6GATEWAY,
        userdata: Eth.KEY_USERDATA]

/** The names of the ethernet interfaces. */
def getEthernetInterfaces() {
    return new ArrayList(Eth.getInterfaceNames() as List)
}

/** The interface's settings under the console's keys (all strings), and its address without the prefix as address; null for no such interface. */
def getEthernetInterface(name) {
    Map device = Eth.getEthernetInterface(name)
    if (device == null) {
        return null
    }
    Map result = [:]
    KEYS.each { k, d -> if (device[d] != null) result[k] = device[d] }
    if (result.ipaddress) {
        result.address = result.ipaddress.split("/")[0]
    }
    return result
}

/**
 * Sets the interface named in data (a map or its JSON) to the values given under the console's keys;
 * a netmask (a.b.c.d) goes with ipaddress as its prefix length. True when the device took them.
 */
def updateEthernetInterface(data) {
    Map map = data instanceof String ? Json.decode(data) : data
    Map device = [:]
    KEYS.each { k, d -> if (map[k] != null) device[d] = map[k].toString() }
    if (map.netmask && device[Eth.KEY_IPADDRESS]) {
        int bits = map.netmask.split("\\.").sum { Integer.bitCount(it as int) }
        device[Eth.KEY_IPADDRESS] = device[Eth.KEY_IPADDRESS].split("/")[0] + "/" + bits
    }
    return Eth.setEthernetInterface(device) == Eth.NWCONF_SUCCESS
}
