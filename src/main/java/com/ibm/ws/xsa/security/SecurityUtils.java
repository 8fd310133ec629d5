package com.ibm.ws.xsa.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Helpers that check a post-login redirect target and fall back to the dashboard welcome page when
 * the target does not match the expected scheme and host.
 */
public class SecurityUtils {
	
    static String CLASS_NAME = SecurityUtils.class.getName();
    
    public static final String SECURITY_LOGGER = "SECURITY";
    private static final Logger logger = Logger.getLogger(SECURITY_LOGGER);
    
	private static final String SCHEME_TAIL = "://";
	private static final String COLON=":";

	private static boolean test = false;

	/**
	 * Verify whether the uri has been corrupted (for example, by malicious usage)
     * @param uri The possibly corrupted URI. 
     * @param host The expected host.
     * @param scheme The expected scheme.
     * @param port The allowed host port.
     * @return If the URI is corrupt (for example, contains invalid characters) a 
	 * redirect URL to the default location is returned.  
	 * If the URI is valid the URI without the Pzcsrf parameter is returned.
     */
    public static String cleansePostLoginTargetURI(String uri, String host,
                                                   String scheme, long port) {

        // Pzcsrf is stripped before the check. The character rule rejects "?", "&", "=" and "#",
        // so a target whose only query parameter is Pzcsrf passes once that parameter and its "?"
        // are gone. Any other query string still counts as corrupt.
        String cleanedUri = SecurityUtils.removeParamFromURI(uri, "Pzcsrf=");
        boolean corruption = detectCorruptionInURI(cleanedUri, host, scheme);
        if (logger.isLoggable(Level.FINE)) {
            String method = "cleansePostLoginTargetURI";
            LogHelper.log(logger, Level.FINE, CLASS_NAME, method,"corruption="+corruption);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "URI=" + cleanedUri);
        }
        if (corruption) {
            StringBuffer uriBuf = new StringBuffer();
            uriBuf.append(scheme);
            uriBuf.append(SCHEME_TAIL);
            uriBuf.append(host);
            uriBuf.append(COLON);
            uriBuf.append(String.valueOf(port));
            uriBuf.append("/dashboard/welcome/");
            return uriBuf.toString();
        }
        return cleanedUri;
    }


    
    /**
     * The port comes from the URI only when host has no colon. If none is found, the fallback has
     * no port.
     */
    public static String cleansePostLoginTargetURI(String uri, String host,
                                                   String scheme) {
        
        String cleanedUri = SecurityUtils.removeParamFromURI(uri, "Pzcsrf=");
        boolean corruption = detectCorruptionInURI(cleanedUri,host, scheme);
        if (logger.isLoggable(Level.FINE)) {
            String method = "cleansePostLoginTargetURI";
            LogHelper.log(logger, Level.FINE, CLASS_NAME, method,"corruption="+corruption);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, method, "URI=" + cleanedUri);
        }
        if (corruption) {
            String port = null;
            if (host.indexOf(":") == -1) {
                port = getPortFromURI(cleanedUri);
            }
            StringBuffer uriBuf = new StringBuffer();
            uriBuf.append(scheme);
            uriBuf.append(SCHEME_TAIL);
            uriBuf.append(host);
            if (port != null) {
                uriBuf.append(COLON);
                uriBuf.append(port);
            }
            
            uriBuf.append("/dashboard/welcome/");
            return uriBuf.toString();
        }
        return cleanedUri;
    }
    


	/**
	 * Removes every occurrence of the given query parameter (and its value) from the URI,
	 * for example the Pzcsrf parameter.
	 * @param uri A URI such as: /spaces/admin/index.html?displayType=0&displayId=0&Pzcsrf=XXXX-XXXX#/spaces/admin/index.html
	 * @param param The parameter prefix to remove, such as "Pzcsrf="
	 * @return The URI without the parameter.
	 */
	public static String removeParamFromURI(String uri, String param) {
		// Each pass removes one occurrence, so the loop ends once the parameter no longer appears.
		while (uri.contains(param)) {
			String m = "removeParamFromURI";
			LogHelper.log(logger, Level.FINER, CLASS_NAME, m, "Removing " + param + " from URI: " + uri);
			int csrfIndex = uri.indexOf(param);
			String pre = uri.substring(0, csrfIndex);
			String post = uri.substring(csrfIndex + param.length(), uri.length());
			
			// For "/a?Pzcsrf=abc&x=1", the value up to and including the next "&" is dropped,
			// giving "/a?x=1".
			if (post.contains("&") && post.indexOf("&") + 1 < post.length()) {
				uri = pre + post.substring(post.indexOf("&") + 1, post.length());
			} else {
				// With no later parameter, the value runs to the end and the separator before the
				// parameter is cut. "/a?x=1&Pzcsrf=abc" gives "/a?x=1", and "/a?Pzcsrf=abc" gives
				// "/a".
				uri = pre.substring(0, pre.length() - 1); // Remove "?" (when there's no "&" after Pzcsrf)
			}
			LogHelper.log(logger, Level.FINER, CLASS_NAME, m, "New URI is: " + uri);
		}
		
		return uri;

	}


    /**
     * Get the port that follows a ':' or an encoded ':' (%3A) in the URI,
     * for example http%3A%2F%2Fhost%3A8080%2Foidc.r3%23%2Fspaces. 
     *  
     * @param uri
     * @return The port digits, or null if none were found.
     */
    private static String getPortFromURI(String uri) {
        int hostIndex;
        // Scans left to right and returns the first run of digits that follows a ":" or "%3A".
        // Separators followed by a non-digit, such as "://", are skipped. For
        // "http%3A%2F%2Fhost%3A8080%2Foidc" the result is "8080".
        if (uri.indexOf("%3A") > -1 || uri.indexOf(":") > -1) {
            StringBuffer portBuf = new StringBuffer();
            int i = 0;
            while (i < uri.length()) {
                int temp1, temp2;
                temp1 = uri.indexOf("%3A", i); // ':' --> %3A
                temp2 = uri.indexOf(":", i);

                if ( temp1 > -1 && (temp2 == -1 || temp1 < temp2) )
                    hostIndex = temp1 + 3;  //follow its hex
                else if ( temp2 > -1 )
                    hostIndex = temp2 + 1;  //follow the colon
                else
                    break;  // no further separator
                i = hostIndex;
                // A separator at the very end of the URI has no port after it.
                if (hostIndex >= uri.length())
                    break;
                
                char portChar = uri.charAt(hostIndex);
                if (String.valueOf(portChar).matches("[0-9]")) {
                    portBuf.append(portChar);
                    int j = hostIndex + 1;
                    while (j < uri.length()) {
                        char c = uri.charAt(j);
                        if (String.valueOf(c).matches("[0-9]")) {
                            portBuf.append(c);
                            j++;
                        } else {
                            return portBuf.toString();
                        }
                    }
                    return portBuf.toString();
                }
            }
        }

        return null;
    }
	
	
	/**
	 * Detect whether a URI has been corrupted. 
	 * RULE: The URI should contain only word characters, ".", "-", "%", "/" or ":"
	 * RULE: The URI should not contain encoded quotes or angle brackets
	 * RULE: The URI should start with scheme://host
	 * @param uri
	 * @param host The host, for example, localhost:8080
	 * @param scheme 
	 * @return Whether the URI is corrupt.
	 */
	public static boolean detectCorruptionInURI(String uri, String host, String scheme) 
	{
		boolean corrupt = false;		
		
		// Only word characters, ".", "-", "%", "/" and ":" are allowed. Any "?", "&", "=", "#" or
		// space makes the URI corrupt.
		if (! uri.matches("[\\w[.][-][%][/][:]]+")) {
			// In test mode every rule is checked and reported instead of returning at the first
			// failure.
			if (test) {
				System.out.println("test1 failed");
				corrupt = true;
			} else {
			    return true;
			}
		}
		// %22 and %27 contain no letters, so only the angle brackets need both hex cases.
		if (uri.contains("%22") || uri.contains("%27")
		|| uri.contains("%3C")  || uri.contains("%3c")
		|| uri.contains("%3E")  || uri.contains("%3e")) {
			if (test) {
				System.out.println("test2 failed");
				corrupt = true;
			} else {
			    return true;
			}
		}
		// The encoded prefixes accept http and https whatever the scheme argument is. The plain
		// prefix uses the given scheme.
		String uriPrefix1 = scheme + SCHEME_TAIL + host;
		String uriPrefix2 = "http%3A%2F%2F" + host;
		String uriPrefix3 = "https%3A%2F%2F" + host;
		if (!startsWithHost(uri, uriPrefix1, "/", COLON) && !startsWithHost(uri, uriPrefix2, "%2F", "%3A") &&
			!startsWithHost(uri, uriPrefix3, "%2F", "%3A")) {
			if (test) {
				System.out.println("test3 failed");
				corrupt = true;
			} else {
			    return true;
			}
		}
		
    return corrupt;
	}

	/**
	 * Whether the URI starts with the prefix and the host ends there, at the end of the URI or at
	 * one of the given separators.
	 */
	private static boolean startsWithHost(String uri, String prefix, String... separators) {
		if (!uri.startsWith(prefix)) {
			return false;
		}
		int end = prefix.length();
		if (end == uri.length()) {
			return true;
		}
		for (String sep : separators) {
			if (uri.regionMatches(true, end, sep, 0, sep.length())) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Will set the test flag so as not to return but continue to do tests
	 * and print out 'test1 failed', 'test2 failed' or 'test3 failed'. You then
	 * need to call "detectCorruptionInURI" to do the tests.  
	 * @param test
	 */
	public static void enableTest(boolean test) {
		// The flag is static, so it affects every caller in the process until it is reset.
		SecurityUtils.test = test;
	}
	
}
