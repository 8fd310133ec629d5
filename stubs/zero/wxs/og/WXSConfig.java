// Stand-in for the web host's data grid configuration (only the members the project calls).
// The collective properties are read from the file named by the system property
// "xs.collective.properties" (default config/collective.properties); without that file there are none.
package zero.wxs.og;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class WXSConfig {
    private static volatile boolean superUserGridAccess = true;

    public static Properties getCollectiveProperties() {
        File file = new File(System.getProperty("xs.collective.properties", "config/collective.properties"));
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        return props;
    }

    /** The addresses of this machine's interfaces that are up, non-loopback ones first. */
    public static List<String> getLocalIPs() {
        List<String> ips = new ArrayList<String>();
        List<String> loopback = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    (address.isLoopbackAddress() ? loopback : ips).add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed; loopback only
        }
        ips.addAll(loopback);
        if (ips.isEmpty()) {
            ips.add("127.0.0.1");
        }
        return ips;
    }

    public static boolean allowSuperUserGridAccess() {
        return superUserGridAccess;
    }

    public static void enableSuperUserGridAccess() {
        superUserGridAccess = true;
    }

    public static void disableSuperUserGridAccess() {
        superUserGridAccess = false;
    }
}
