// Stand-in for the grid's password encoder: the same "{xor}" encoding as the web host's
// XOREncoder; decode leaves plain text unchanged.
package com.ibm.ws.objectgrid.security.util;

import zero.core.security.util.XOREncoder;

public class PasswordUtil {
    public static String encode(String plain) {
        return XOREncoder.encode(plain);
    }

    public static String decode(String encoded) {
        return XOREncoder.decode(encoded);
    }
}
