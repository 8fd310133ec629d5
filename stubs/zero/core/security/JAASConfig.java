// Stand-in for the web host's JAAS set-up (zero.core.security): installs a JAAS configuration
// whose entries come from /config/security/jaas (entry name -> login module class name).
package zero.core.security;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import zero.core.context.GlobalContext;

public class JAASConfig {

    public static synchronized void initialize() {
        @SuppressWarnings("unchecked")
        final Map<String, Object> entries = (Map<String, Object>) GlobalContext.zget("/config/security/jaas");
        if (entries == null) {
            throw new IllegalStateException("/config/security/jaas is not set");
        }
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Object module = entries.get(name);
                if (module == null) {
                    return null;
                }
                return new AppConfigurationEntry[] {new AppConfigurationEntry(module.toString(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())};
            }
        });
    }
}
