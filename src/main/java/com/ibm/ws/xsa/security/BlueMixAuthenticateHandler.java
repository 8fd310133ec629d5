/*
 * Runs an OAuth authorization-code login for request handlers. On the first pass onAuthenticate
 * sends the browser to the provider's authorize endpoint with a random state stored for the
 * username. On the return trip it checks that state, trades the code for a bearer token and asks
 * the provider whether that token has the developers role on the space named in the username.
 * Success attaches a login token for the user's Subject, stores the bearer token and space ID on
 * the user context and redirects to the dashboard, while every failure redirects to the configured
 * form login page. The authorization endpoint is found from the API host's /info document and
 * cached in a static field shared by all instances; the other settings are read from collective
 * properties when the class loads.
 */
package com.ibm.ws.xsa.security;

import com.ibm.websphere.objectgrid.server.ServerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.eclipse.emf.ecore.xml.type.internal.DataValue;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.PrincipalImpl;
import zero.core.security.TokenService;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;
import zero.json.Json;
import zero.wxs.og.WXSConfig;

public class BlueMixAuthenticateHandler {
    private final static String CLASS_NAME = BlueMixAuthenticateHandler.class.getCanonicalName();    
    private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Property names looked up in the collective properties; the static fields below hold the
     * values read once when the class loads.
     */
    private final static String OAUTH_ID_KEY = "OAUTH_ID";
    private final static String OAUTH_PASSWORD_KEY = "OAUTH_PASSWORD";
    private final static String BLUE_MIX_API_HOST_KEY = "BLUE_MIX_API_HOST";
    // Optional; when empty no region is passed to the info request
    private final static String REGION_CODE_KEY = "BLUE_MIX_LOCATION";
    private static String OAUTH_ID;  
    private static String OAUTH_PASSWORD;  
    private static String BLUE_MIX_API_HOST; 
    private static String REGION_CODE; 

    /**
     * Authorization endpoint cached after the first successful /info lookup; it stays null after a
     * failed lookup, so the next call tries again.
     */
    private static String oauth_url;
    
    static {
        // Without collective properties every setting stays null, which makes onAuthenticate
        // reject every login at its API host check.
        if (WXSConfig.getCollectiveProperties() != null){
            OAUTH_ID = WXSConfig.getCollectiveProperties().getProperty(OAUTH_ID_KEY);
            OAUTH_PASSWORD = WXSConfig.getCollectiveProperties().getProperty(OAUTH_PASSWORD_KEY);
            BLUE_MIX_API_HOST = WXSConfig.getCollectiveProperties().getProperty(BLUE_MIX_API_HOST_KEY);
            REGION_CODE = WXSConfig.getCollectiveProperties().getProperty(REGION_CODE_KEY);

            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "BlueMix SSO properties: host="+BLUE_MIX_API_HOST+" id="+OAUTH_ID+" region="+REGION_CODE);
            }
        } else {
            OAUTH_ID = null;
            OAUTH_PASSWORD = null;
            BLUE_MIX_API_HOST = null;
            REGION_CODE = null;
        }
        
        oauth_url = null;
    }

    /**
     * Any GET is answered with the dashboard redirect; no login step runs here.
     */
    public void onGET() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "onGET");
        redirectToWelcome();
        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "onGET");
    }

    /**
     * Builds the info address from the API host and the optional region, so host H with region R
     * gives H/info?region=R. It fetches that address and takes authorization_endpoint from the
     * JSON reply. Any failure, including a missing field, is logged and leaves oauth_url null.
     */
    private static void initUAAURLs() {
        if (oauth_url == null) {  
            try {  
                String infoURLString = BLUE_MIX_API_HOST + "/info";
                if (REGION_CODE!=null && !"".equals(REGION_CODE)){
                    infoURLString+="?"+"region="+REGION_CODE;
                }
                String responseStRes = Connection.doGET(infoURLString).getResponseBodyAsString();

                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "get info request result: " + responseStRes.toString());
                }

                Map respA = (Map) Json.decode(responseStRes);
                oauth_url = (String) respA.get("authorization_endpoint");
                if (oauth_url.indexOf("http:") == 0) {  // Ensure that we use https on BlueMix
                    oauth_url = "https:" + oauth_url.substring(5);
                }

                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "oauth_url: "+oauth_url);
                }    
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error oauth url: ", e);
            }  
        }
    }
    
    /**
     * The single accessor for the cached endpoint; it can still return null when discovery failed,
     * and callers build their URLs from whatever it returns.
     */
    private static String getOauthURL() {
        if (oauth_url == null) {
            initUAAURLs();
        }
        return oauth_url;
    }

    /**
     * Exchanges an authorization code for an access token by POSTing a form body to the endpoint's
     * /oauth/token with HTTP Basic credentials from the configured ID and password. Returns
     * access_token from the JSON reply, or null on any failure or when that field is absent.
     */
    private String getBearerToken(String authCode){
        String oauthURL = getOauthURL();

        // BlueMix OAuth parameters
        String token = null;    

        String collectiveAuth = null;
        try {
            // Basic credentials are "id:password" turned into ISO-8859-1 bytes and then
            // Base64-encoded.
            collectiveAuth = Base64.getEncoder().encodeToString((OAUTH_ID+":"+OAUTH_PASSWORD).getBytes("ISO8859_1")); 

        } catch (UnsupportedEncodingException e) { 
            logger.log(Level.SEVERE, "Error getting bearer token: ", e);
            return null;
        }

        // The authorization-code grant expects the same redirect URI that went to the authorize
        // endpoint; redirectToCF and this method both take it from the current requested URI.
        String redirectUri = URIUtils.getRequestedUri(true);

        try { 
            Connection connection = new Connection(oauthURL + "/oauth/token",Connection.Operation.POST);  
            connection.addRequestHeader("Authorization", "Basic "+collectiveAuth);
            connection.addRequestHeader("content-type", "application/x-www-form-urlencoded");

            StringBuffer requestBody = new StringBuffer("client_id="+OAUTH_ID);
            requestBody.append("&grant_type=authorization_code");
            requestBody.append("&redirect_uri="+DataValue.URI.encode(redirectUri));
            requestBody.append("&code="+authCode);

            connection.setRequestBody(requestBody.toString());  

            String responseStRes = connection.send().getResponseBodyAsString();

            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "auth token request result received.");
            }

            Map respA = (Map) Json.decode(responseStRes);
            token = (String) respA.get("access_token");
            return token;  

        } catch(Exception e) {  
            logger.log(Level.SEVERE, "Error getting bearer token: ", e);
        }  
        return null;
    }

    /**
     * Calls the provider's /rolecheck endpoint for the space and the developers role and returns
     * its hasaccess flag. Returns false when the body is null, the JSON decodes to null, hasaccess
     * is missing, or any step throws (logged at INFO), for example a null endpoint or a null
     * spaceID given to URLEncoder.
     */
    public static boolean hasDeveloperAccessToSpace(String token, String spaceID) {
        boolean hasAccess = false;

        try {
            String oauthURL = getOauthURL();

            // On a catalog or container server JVM the endpoint is forced to https in the same way
            // as in initUAAURLs.
            if (ServerFactory.getCatalogProperties().isCatalogServer() || ServerFactory.getServerProperties().isServer()){
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER,"JVM running on the cat server.");
                }

                // On catalog and container servers the role check also goes over https
                if (oauthURL.indexOf("http:") == 0) {  
                    oauthURL = "https:" + oauthURL.substring(5); 
                }
            }

            String urlString = oauthURL + "/rolecheck?space_guid=" + URLEncoder.encode(spaceID, "UTF-8") + "&role=developers";  
            Connection connection = new Connection(urlString,Connection.Operation.GET);  
            connection.addRequestHeader("Authorization", "bearer "+token); 

            String responseStRes= connection.send().getResponseBodyAsString();
            if (responseStRes == null){
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER,"developer access info result is null.");
                }
                return false;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,"developer access info result returned is: "+responseStRes.toString());
            }

            Map respA = (Map) Json.decode(responseStRes);
            if (respA == null){
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER,"developer access info result returned null from bluemix.");
                }
                return false;
            }

            // The cast needs hasaccess to be a JSON boolean; any other type throws
            // ClassCastException, which the catch turns into false.
            Boolean accessCheck = (Boolean) respA.get("hasaccess");
            if (accessCheck==null) return false;
            hasAccess = accessCheck.booleanValue();
        } catch(Exception e) {  
            logger.log(Level.INFO,"Error getting developer access info: ",e);
        }
        return hasAccess;
    }

    /**
     * Called when the user posts back the authentication code from Single Sign On
     */
    public void onAuthenticate() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "onAuthenticate");

        // Three outcomes follow. A missing host setting or username is rejected. With no code yet,
        // the user is sent to the provider. With a code present, the state is checked, the code is
        // exchanged and the role is checked.
        String userName = (String) GlobalContext.zget("/request/params/username", null);
        String authCode = (String) GlobalContext.zget("/request/params/code", null);

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINE, CLASS_NAME, "onAuthenticate","No valid token, using userid: " + userName + " and authCode=" + authCode);
        }

        if (BLUE_MIX_API_HOST==null) { // Misconfigured.
            handleFailedTokenValidation();

        }else if (userName==null) { // invalid entry
            handleFailedTokenValidation();

        }else if (authCode==null) {
            // no authorization code yet, redirect to the OAuth provider
            redirectToCF();

        }else {
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINE, CLASS_NAME, "onAuthenticate","provided oauth state=" + GlobalContext.zget("/request/params/state", null)+", expected state="+GlobalContext.zget("/tmp/" + userName + "/oauth_state"));
            }

            // The returned state must equal the number redirectToCF stored for this username, and
            // a missing stored or returned value fails. The stored value is a Long and the
            // parameter is text, so the parameter is parsed before comparing: stored 42 with
            // state=42 passes, and state=43 fails.
            if ((GlobalContext.zget("/tmp/" + userName + "/oauth_state") == null || GlobalContext.zget("/request/params/state", null) == null ) ||
                !((Long) GlobalContext.zget("/tmp/" + userName + "/oauth_state")).equals(Long.valueOf((String) GlobalContext.zget("/request/params/state",null)))) {
                handleFailedTokenValidation();
                return;
            }
            String bearerToken = getBearerToken(authCode);
            // The space ID is the second '$'-separated part of the username, so "dev$space1" gives
            // "space1"; a username without '$' makes this index throw.
            String spaceID = userName.split("\\$")[1];

            // Only a positive role check leads to a login; every other answer sends the user to
            // the login page.
            if (hasDeveloperAccessToSpace(bearerToken,spaceID)) {
                Subject subject =  getSubject(userName);
                try {
                    // The Subject comes from the user registry entry for the full username, and
                    // the bearer token and space ID are stored on the user context only after the
                    // token attaches without a LoginException.
                    TokenService.attachToken(subject);

                    GlobalContext.zput("/user/oauth_token", bearerToken);
                    GlobalContext.zput("/user/oauth_spaceid", spaceID);
                } catch (LoginException e) {
                    logger.log(Level.SEVERE, "Login error", e);
                    handleFailedTokenValidation();
                }
                redirectToWelcome();

            }else {
                handleFailedTokenValidation();
            }
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "onAuthenticate");        
    }
    // handles the failed oauth token. redirects to the login page with a 302
    private void handleFailedTokenValidation() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "handleFailedTokenValidation");

        //if the session is established invalidate it
        TokenService.invalidateToken();

        GlobalContext.zput("/request/status", 302);

        //figure out the original URI sent by the client and prepare response URL in the format: <login_page_url>?postLoginTargetURI=<original_uri_generated_here>
        String postloginURI = CSRFProtectorInternals.preparePostSuccessAuthURI();       
        try{
            // If encoding fails, the unencoded URI is put into the Location header.
            postloginURI = URLEncoder.encode(postloginURI, "UTF-8");
        }catch(UnsupportedEncodingException e){
            LogHelper.log(logger,Level.SEVERE,CLASS_NAME, "handleFailedTokenValidation", "cannot.encode.original.uri.error", e);
        }

        String loginPage= (String) GlobalContext.zget("/config/security/formLoginPage");
        // A missing or blank formLoginPage is thrown as a RuntimeException, after the token has
        // already been invalidated and the 302 status set.
        if (loginPage!=null && !"".equals(loginPage.trim())) {
            // With login page /login and original target /a?b=1, the Location becomes the absolute
            // /login address plus ?postLoginTargetURI=%2Fa%3Fb%3D1.
            GlobalContext.zput("/request/headers/out/Location", URIUtils.getAbsoluteUri(loginPage)+"?postLoginTargetURI="+postloginURI);  
            GlobalContext.zput("/request/view", "error");// prepare to display 'error' view
            ViewEngine.render();
        }else {
            //throw exception
            throw new RuntimeException("Missing required configuration parameter formLoginPage");
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "handleFailedTokenValidation");        
    }

    /*
     * Redirect the user to CF oauth_url
     */
    private void redirectToCF() {
        // Starts the first leg of the login. It stores a fresh state number under
        // /tmp/<username>/oauth_state for onAuthenticate to check and invalidates the current user
        // session. It then redirects to /oauth/authorize with that state, this client ID, the
        // openid scope and the current requested URI as the return address.
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "redirectToCF");

        String oauthURL = getOauthURL();

        GlobalContext.zput("/request/status", 302);

        String redirect_uri = URIUtils.getRequestedUri(true);

        // Masking with Long.MAX_VALUE clears the sign bit, so the state is never negative; for
        // example -5 becomes 9223372036854775803.
        long l = new SecureRandom().nextLong() & Long.MAX_VALUE;
        String userName = (String) GlobalContext.zget("/request/params/username", null);
        // Keyed by username, so each user has one pending state; a second login for the same
        // username overwrites it and only the newest redirect can pass the check.
        GlobalContext.zput("/tmp/" + userName + "/oauth_state", l);
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINE, CLASS_NAME, "redirectToCF","invalidate the current user session.");
        }
        GlobalContext.zpost("/user#invalidate", true);
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINE, CLASS_NAME, "redirectToCF","The current user session is invalidated: "+ GlobalContext.zget("/user/session#username"));
        }

        GlobalContext.zput("/request/headers/out/Location", oauthURL+"/oauth/authorize?state="+l+"&response_type=code&client_id="+OAUTH_ID+"&scope=openid&redirect_uri="+redirect_uri);  
        GlobalContext.zput("/request/view", "error");// a view must be set even though the response is a redirect
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "redirectToCF");        
    }

    /**
     * Sends a 302 to the fixed dashboard path; called by onGET and by the return leg of
     * onAuthenticate.
     */
    private void redirectToWelcome() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "redirectToWelcome");

        GlobalContext.zput("/request/status", 302);
        GlobalContext.zput("/request/headers/out/Location", "/dashboard/monitor/ecaas/");  // Go to root dasboard
        GlobalContext.zput("/request/view", "error");// Redirect to welcome better have some view.
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "redirectToWelcome");        
    }

    /**
     * Builds a Subject holding every principal the user registry returns for the name, plus the
     * first PrincipalImpl among them as a public credential. Returns an empty Subject for a null
     * name or when the user service throws UserServiceException.
     */
    public static Subject getSubject(String userName) {
        Subject aSubject = new Subject();

        if (userName != null) {
            UserService us = UserServiceFactory.getUserService();

            Set<Principal> principalSet = null;
            try {
                principalSet = us.getUser(userName);
                Principal mainPrincipal = null;
                for (Principal p : principalSet) {  // Place the custom principal instance from the user registry into the public credentials set
                    if (p instanceof PrincipalImpl) {
                        mainPrincipal = p;
                        break;
                    }
                }
                // All principals are added even when none of them is a PrincipalImpl, and the
                // credential step is then skipped.
                aSubject.getPrincipals().addAll(principalSet);
                if (mainPrincipal != null)
                    aSubject.getPublicCredentials().add(mainPrincipal);
            } catch (UserServiceException e) {
                LogHelper.log(logger, Level.SEVERE,CLASS_NAME, "validateToken", "unexpected.user.service.exception.error",e);
            }
        }
        return aSubject;
    }
}
