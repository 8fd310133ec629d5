// Stand-in for the web host's secret key generator (zero.core.security.encryption): a new
// random 256-bit AES key as Base64 text.
package zero.core.security.encryption;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

public class SecretKeyGenerator {
    public static String generateSecretKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }
}
