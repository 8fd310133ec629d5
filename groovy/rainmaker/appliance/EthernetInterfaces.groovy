import com.ibm.bedrock.appliance.EthernetInterfaces
import groovy.transform.Field
import zero.json.Json

// The console's keys of an ethernet interface and the device's keys they stand for.
@Field static final Map KEYS = [name: "name", enabled: "enabled", ipaddress: EthernetInterfaces.KEY_IPADDRESS,
        ipv4_default_gateway: EthernetInterfaces.KEY_DEFAULTGATEWAY, mtu: EthernetInterfaces.KEY_MTU,
        use_dhcp: EthernetInterfaces.KEY_USEDHCP, mode: EthernetInterfaces.KEY_MODE,
        ipv6address: EthernetInterfaces.KEY_IPV6ADDRESS, ipv6_default_gateway: EthernetInterfaces.KEY_DEFAULTIPV6GATEWAY,
        userdata: EthernetInterfaces.KEY_USERDATA]

/** The names of the ethernet interfaces. */
def getEthernetInterfaces() {
    return new ArrayList(EthernetInterfaces.getInterfaceNames() as List)
}

/** The interface's settings under the console's keys (all strings), and its address without the prefix as address; null for no such interface. */
def getEthernetInterface(name) {
    Map device = EthernetInterfaces.getEthernetInterface(name)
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
    if (map.netmask && device[EthernetInterfaces.KEY_IPADDRESS]) {
        int bits = map.netmask.split("\\.").sum { Integer.bitCount(it as int) }
        device[EthernetInterfaces.KEY_IPADDRESS] = device[EthernetInterfaces.KEY_IPADDRESS].split("/")[0] + "/" + bits
    }
    return EthernetInterfaces.setEthernetInterface(device) == EthernetInterfaces.NWCONF_SUCCESS
}
