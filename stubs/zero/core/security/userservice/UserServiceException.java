// Stand-in for the web host's user service exception (zero.core.security.userservice).
package zero.core.security.userservice;

public class UserServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserServiceException() {
        super();
    }

    public UserServiceException(Throwable cause) {
        super(cause);
    }
}
