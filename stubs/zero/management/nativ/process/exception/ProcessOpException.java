// Stand-in for the web host's native process API: an operation on a process failed.
package zero.management.nativ.process.exception;

public class ProcessOpException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessOpException(String message) {
        super(message);
    }

    public ProcessOpException(String message, Throwable cause) {
        super(message, cause);
    }
}
