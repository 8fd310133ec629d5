// Stand-in for the web host's user service interface (zero.core.security.userservice).
package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

public interface UserService {
    Set<Principal> getUser(String user) throws UserServiceException;

    Set<Principal> login(String username, String password) throws UserServiceException;
}
