// Stand-in for the web host's zero.management.appconfig.ManagedApplication: an application home and
// its pid files (.zero/private/instance/.../zero.pid, .zero/private/zso/zso.pid).
package zero.management.appconfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManagedApplication {
    protected File appHome;

    public ManagedApplication(File zeroHome) {
        this.appHome = zeroHome;
    }

    public File getAppHome() {
        return appHome;
    }

    /** The application's name is its home directory's name. */
    public String getName() {
        return appHome.getName();
    }

    public File getZSOPIDFile() {
        return new File(appHome, ".zero/private/zso/zso.pid");
    }

    public List<File> getZeroPIDFiles() {
        List<File> files = new ArrayList<File>();
        File[] entries = new File(appHome, ".zero/private/instance").listFiles();
        if (entries != null) {
            for (File f : entries) {
                File pid = f.isDirectory() ? new File(f, "zero.pid") : f;
                if (pid.isFile() && pid.getName().equals("zero.pid")) {
                    files.add(pid);
                }
            }
        }
        return files;
    }
}
