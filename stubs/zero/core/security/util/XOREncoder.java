// Stand-in for the web host's XOR password encoder (zero.core.security.util): "{xor}" followed
// by the Base64 of the UTF-8 bytes each XORed with '_'. decode accepts plain text unchanged.
package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class XOREncoder {
    private static final String PREFIX = "{xor}";

    public static String encode(String plain) {
        return PREFIX + Base64.getEncoder().encodeToString(xor(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            return encoded;
        }
        return new String(xor(Base64.getDecoder().decode(encoded.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= '_';
        }
        return bytes;
    }
}
