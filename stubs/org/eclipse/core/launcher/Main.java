// Stand-in for the Eclipse launcher (org.eclipse.core.launcher.Main), for the generator command
// that optionsProcessing/Help names. The Eclipse platform is not started here; this does only the
// host's part: it takes -application <id> and passes the remaining command-line arguments to that
// application's run method, as the platform does, and exits with the run's result.
package org.eclipse.core.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPlatformRunnable;

public class Main {

    /** The applications the product registers with the platform: id and class */
    private static final Map<String, String> APPLICATIONS = Map.of("com.ibm.pdq.tools.Generator", "com.ibm.pdq.tools.PDQGenerator");

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        int at = arguments.indexOf("-application");
        String application = (at >= 0 && at + 1 < arguments.size()) ? APPLICATIONS.get(arguments.get(at + 1)) : null;
        if (null == application) {
            System.err.println("Usage: org.eclipse.core.launcher.Main -application <id> <arguments>; known ids: " + APPLICATIONS.keySet());
            System.exit(13);
        }
        arguments.subList(at, at + 2).clear();
        IPlatformRunnable runnable = (IPlatformRunnable) Class.forName(application).getDeclaredConstructor().newInstance();
        Object result = runnable.run(arguments.toArray(new String[arguments.size()]));
        System.exit(result instanceof Integer ? (Integer) result : 0);
    }
}
