// Stand-in for the web host's native process API: starts OS processes through ProcessBuilder and
// binds to running ones through ProcessHandle.
package zero.management.nativ.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

public class ProcessFactory {

    /** ProcessHandle serves every platform the JDK runs on. */
    public static boolean isLibraryAvailable() {
        return true;
    }

    public static Process create(CreationParams cp) throws ProcessOpException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(cp.getExecutable());
        if (cp.getCommandLineArgs() != null) {
            cmd.addAll(Arrays.asList(cp.getCommandLineArgs()));
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (cp.getEnvironment() != null) {
            for (String entry : cp.getEnvironment()) {
                int eq = entry.indexOf('=');
                pb.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        if (cp.getWorkingDirectory() != null) {
            pb.directory(new File(cp.getWorkingDirectory()));
        }
        if (cp.isInheritParentStreams()) {
            pb.inheritIO();
        } else {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        try {
            java.lang.Process p = pb.start();
            return new Process(p.toHandle(), p);
        } catch (Exception e) {
            throw new ProcessOpException("could not start " + cp, e);
        }
    }

    public static Process bindTo(String pid) throws ProcessOpException {
        Optional<ProcessHandle> h;
        try {
            h = ProcessHandle.of(Long.parseLong(pid.trim()));
        } catch (NumberFormatException e) {
            throw new ProcessOpException("not a pid: " + pid, e);
        }
        if (!h.isPresent() || !h.get().isAlive()) {
            throw new ProcessHasExitedException("process " + pid + " has exited");
        }
        return new Process(h.get(), null);
    }
}
