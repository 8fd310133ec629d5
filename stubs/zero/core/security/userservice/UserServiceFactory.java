// Stand-in for the web host's user service factory: builds the class named at
// /config/security/userservice/class once and hands out that instance.
package zero.core.security.userservice;

import zero.core.context.GlobalContext;

public class UserServiceFactory {
    private static UserService service;

    public static synchronized UserService getUserService() {
        if (service == null) {
            String cls = (String) GlobalContext.zget("/config/security/userservice/class");
            if (cls == null) {
                throw new IllegalStateException("/config/security/userservice/class is not set");
            }
            try {
                service = (UserService) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create user service " + cls, e);
            }
        }
        return service;
    }
}
