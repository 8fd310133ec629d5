// Stand-in for the web host's login service (zero.core.security): checks a user/password pair
// through the configured user service, and logs the current session out.
package zero.core.security;

import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

public class LoginService {

    public static boolean login(String username, String password) {
        try {
            return !UserServiceFactory.getUserService().login(username, password).isEmpty();
        } catch (UserServiceException e) {
            return false;
        }
    }

    public static void logout() {
        TokenService.invalidateToken();
    }
}
