// Stand-in for the web host's session id creator: 32 random bytes, URL-safe Base64.
package zero.core.context.zones.support;

import java.security.SecureRandom;
import java.util.Base64;

public class SessionIdCreator {
    private final SecureRandom random = new SecureRandom();

    public String getSessionID() {
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }
}
