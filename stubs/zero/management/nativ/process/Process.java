// Stand-in for the web host's native process API: a handle on an OS process, started here or bound by pid.
package zero.management.nativ.process;

import java.util.concurrent.TimeUnit;

import zero.management.nativ.process.exception.ProcessOpException;

public class Process {
    private final ProcessHandle handle;
    /** Only set for a process started through ProcessFactory.create; a bound pid has no exit code. */
    private final java.lang.Process started;

    Process(ProcessHandle handle, java.lang.Process started) {
        this.handle = handle;
        this.started = started;
    }

    public boolean isAlive() throws ProcessOpException {
        return handle.isAlive();
    }

    /** Waits up to timeout ms for the process to end. */
    public void waitForTermination(long timeout) throws ProcessOpException {
        try {
            if (started != null) {
                started.waitFor(timeout, TimeUnit.MILLISECONDS);
            } else {
                handle.onExit().get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (java.util.concurrent.TimeoutException e) {
            // still running; the caller checks isAlive
        } catch (Exception e) {
            throw new ProcessOpException("waiting for process " + handle.pid() + " failed", e);
        }
    }

    public int getExitCode() throws ProcessOpException {
        if (started == null) {
            throw new ProcessOpException("exit code of bound process " + handle.pid() + " is not known");
        }
        if (started.isAlive()) {
            throw new ProcessOpException("process " + handle.pid() + " has not exited");
        }
        return started.exitValue();
    }

    public void stop() throws ProcessOpException {
        if (!handle.destroyForcibly() && handle.isAlive()) {
            throw new ProcessOpException("could not stop process " + handle.pid());
        }
    }

    /** Nothing is held open for a handle beyond the JDK's own objects. */
    public void release() throws ProcessOpException {
    }

    public String toString() {
        return "Process[pid=" + handle.pid() + "]";
    }
}
