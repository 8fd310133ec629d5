// Stand-in for the grid's address entry: a host name, an IP address, or an IP/prefix subnet
// (e.g. 10.0.0.0/8), matched against an address.
package com.ibm.ws.objectgrid.security.block;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressEntry {
    private final byte[] network;
    private final int prefix;
    private final String text;

    public AddressEntry(String entry) throws UnknownHostException {
        text = entry.trim();
        int slash = text.indexOf('/');
        network = InetAddress.getByName(slash < 0 ? text : text.substring(0, slash)).getAddress();
        prefix = slash < 0 ? network.length * 8 : Integer.parseInt(text.substring(slash + 1));
        if (prefix < 0 || prefix > network.length * 8) {
            throw new IllegalArgumentException("bad prefix in " + entry);
        }
    }

    public boolean matches(InetAddress address) {
        byte[] a = address.getAddress();
        if (a.length != network.length) {
            return false;
        }
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}
