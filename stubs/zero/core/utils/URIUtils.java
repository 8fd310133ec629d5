// Stand-in for the web runtime's URI helpers (the zero.* host, which can't be had): builds URIs from the
// current request's scheme, Host header and path.
package zero.core.utils;

import zero.core.context.GlobalContext;

public class URIUtils {

    /** scheme://host[:port] of the current request followed by path. */
    public static String getAbsoluteUri(String path) {
        String scheme = (String) GlobalContext.zget("/request/scheme", "http");
        String host = (String) GlobalContext.zget("/request/headers/in/Host", "127.0.0.1");
        return scheme + "://" + host + (path.startsWith("/") ? path : "/" + path);
    }

    /** The requested URI, absolute or as the path only, with the query string. */
    public static String getRequestedUri(boolean absolute) {
        String path = (String) GlobalContext.zget("/request/path", "/");
        String query = (String) GlobalContext.zget("/request/queryString");
        String uri = query == null || query.isEmpty() ? path : path + "?" + query;
        return absolute ? getAbsoluteUri(uri) : uri;
    }
}
