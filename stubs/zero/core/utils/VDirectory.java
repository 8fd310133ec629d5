// Stand-in for the web runtime's virtual directory (the zero.* host, which can't be had): resolves a
// relative file name against the app root (system property zero.app.root, else the working directory).
package zero.core.utils;

import java.io.File;

public class VDirectory {

    public static File getAppRoot() {
        return new File(System.getProperty("zero.app.root", "."));
    }

    public static File getVFile(String name, Object unused) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(getAppRoot(), name);
    }
}
