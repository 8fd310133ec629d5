// Stand-in for the web runtime's well-known global context paths (the zero.* host, which can't be had).
package zero.core.context;

public class GlobalContextURIs {
    public static class Request {
        public static class Headers {
            public static final String IN = "/request/headers/in";
            public static final String IN_AUTHORIZATION = IN + "/Authorization";
        }
    }
}
