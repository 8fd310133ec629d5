// Stand-in for the web host's form log-in (zero.core.security): POST /login with the form fields
// username and password. The log-in itself happens in the authenticate event of the secured
// route; on success the client is sent on to postLoginTargetURI (or /).
package zero.core.security;

import zero.core.context.GlobalContext;

public class FormLoginHandler {
    public void onPOST() {
        String target = (String) GlobalContext.zget("/request/params/postLoginTargetURI");
        GlobalContext.zput("/request/status", 302);
        GlobalContext.zput("/request/headers/out/Location", target == null || target.isEmpty() ? "/" : target);
    }
}
