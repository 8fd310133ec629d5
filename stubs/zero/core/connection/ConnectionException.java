// Stand-in for the web runtime's connection error (the zero.* host, which can't be had).
package zero.core.connection;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
