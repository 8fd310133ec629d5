// Stand-in for the web host's log-out (zero.core.security): GET or POST /logout ends the session
// and sends the client to /.
package zero.core.security;

import zero.core.context.GlobalContext;

public class LogoutHandler {
    public void onGET() {
        TokenService.setCacheControlHeader();
        LoginService.logout();
        GlobalContext.zput("/request/status", 302);
        GlobalContext.zput("/request/headers/out/Location", "/");
    }

    public void onPOST() {
        onGET();
    }
}
