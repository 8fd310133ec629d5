// Stand-in for the web host's native process API: the process is gone.
package zero.management.nativ.process.exception;

public class ProcessHasExitedException extends ProcessOpException {
    private static final long serialVersionUID = 1L;

    public ProcessHasExitedException(String message) {
        super(message);
    }
}
