/*
 * Reads this request's CSRF secret from an encrypted cookie and checks it against the token the
 * client sends back. getCsrfToken takes the secret from the incoming secure cookie. If there is
 * none, it takes it from the outgoing cookie when a token was generated during this request. It
 * then decrypts the value with the configured secret key and reads one field of the JSON inside.
 * validateToken compares that secret with a token found in a header, then in the Referer's query
 * (parsed by splitQuery), then in a request parameter. All state is read from the request-scoped
 * GlobalContext, none is kept in the class.
 */
package com.ibm.ws.xsa.common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.encryption.SecretToken;
import zero.json.Json;

public class SecurityUtils {

   static String CLASS_NAME = SecurityUtils.class.getName();
   public final static String SECURITY_LOGGER = "SECURITY";
   /**
    * The logger is named by the shared SECURITY_LOGGER name, not by the class name.
    */
   private final static Logger logger = Logger.getLogger(SECURITY_LOGGER);
   public static final String SECURE_COOKIE = "secured.cookie";
   public static final String CSRF_VALUE = "csrf.value";
   /**
    * Name of the cookie whose value is the encrypted JSON holding the token under CSRF_VALUE.
    */
   public static final String COOKIE_NAME_SECURE = "pzerocsrfprotectsec";
   /**
    * The two spellings are tried in this order as header names and as Referer query keys; only
    * this spelling is used as a request parameter name.
    */
   public static final String TOKEN_HEADER_NAME = "Pzcsrf";
   public static final String TOKEN_HEADER_NAME_ALTERNATE = "pzcsrf";

   /**
    * Returns the plaintext CSRF secret, or null when no cookie carries one or when decryption or
    * decoding fails.
    */
   public static String getCsrfToken() {
      String encryptedToken = null;
      String csrfValue = null;
      
      String SecretKey = (String)GlobalContext.zget("/config/security/secretKey", null);
      // The check sits outside the try, so this RuntimeException reaches the caller (and
      // validateToken's caller) instead of being turned into null below.
      if (SecretKey == null) {
         logger.logp(Level.SEVERE, CLASS_NAME, "getCsrfToken", "Cannot get CSRFToken since secret key has not been defined");
         throw new RuntimeException("Cannot get CSRFToken since secret key has not been defined");
      }
      
      try {
         // The "#" suffix selects cookies by name; with no such cookie the default is an empty
         // list.
         List<Cookie> inputCookieList = (List<Cookie>) GlobalContext.zget("/request/cookies/in"+"#"+COOKIE_NAME_SECURE, Collections.emptyList());
         
         if (inputCookieList == null || inputCookieList.size() == 0) {
            // A token generated earlier in this same request exists only in the outgoing cookies,
            // not yet in the incoming ones.
            Boolean generatedToken = (Boolean) GlobalContext.zget("/request/_csrfGeneratedToken", Boolean.valueOf(false));
            if (generatedToken) {
               // we didn't get an input CSRF cookie but we've generated a response to a new token being generated
               List<Cookie> outputCookie = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
               // The first outgoing cookie with the secure name wins; if none matches,
               // encryptedToken stays null.
               for(Cookie c : outputCookie) {
                  if(c.getName().equals(COOKIE_NAME_SECURE)) {
                     encryptedToken = c.getValue();
                     break;
                  }
               }
            }
         }
         else if (inputCookieList != null && inputCookieList.size() > 0) {
            // With duplicate incoming cookies only the first one is used.
            Cookie cookie = inputCookieList.get(0);
            encryptedToken = cookie.getValue();
         }
         
         // No cookie anywhere means no secret, and decryption is skipped.
         if (encryptedToken == null) {
            return null;
         }

         String decryptedString;
         // Any failure here (bad ciphertext, text that is not a JSON object, a non-string value)
         // is caught below and leaves csrfValue null.
         decryptedString = SecretToken.decryptString(SecretKey, encryptedToken);
         Map<String, String> tokenMap = (Map<String, String>) Json.decode(decryptedString);
         csrfValue= (String) tokenMap.get(CSRF_VALUE);
      } catch(Exception e) {
         //getting exception while decrypting the token from the cookie.
         if (logger.isLoggable(Level.FINER)) {
            // Logged only at FINER; the caller cannot tell a failed decryption from a missing
            // cookie.
            logger.logp(Level.FINER, CLASS_NAME, "getCSRFToken", "failed to decrypt token", e);
         }
      }
      return csrfValue;
   }
   
   /**
    * Method to validate CSRF token
    * 
    * @return true if the request carries the expected CSRF token
    */
   public static final boolean validateToken() {
      // Returns true only when CSRF protection is enabled, a secret is found and a client token
      // equals it exactly; in every other case the result is false.
      if (logger.isLoggable(Level.FINER))
         logger.entering(CLASS_NAME, "validateToken", GlobalContext.zget("/request/uri"));
      boolean isAuthorized = false;
      if (CSRFProtectorInternals.isCSRFEnabled()) {
         if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrf enabled");

         String sessionToken = getCsrfToken();
         if (sessionToken == null) {
            if (logger.isLoggable(Level.WARNING)) {
               logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "no.csrf.secret.stored.for.request.warning", GlobalContext.zget("/request/uri"));
            }
         } else {
            String responseToken = null;
            // Lookup order: Pzcsrf header, pzcsrf header, Referer query string, then the Pzcsrf
            // request parameter; the first non-null value stops the search.
            responseToken = (String)GlobalContext.zget("/request/headers/in/"+ TOKEN_HEADER_NAME);
            if (responseToken == null) {
               responseToken = (String)GlobalContext.zget("/request/headers/in/"+ TOKEN_HEADER_NAME_ALTERNATE);   
               if (responseToken == null) {
                  // The Referer header is read in both capitalizations.
                  String REF                  = (String)GlobalContext.zget("/request/headers/in/Referer");
                  if(REF == null){
                     REF = (String)GlobalContext.zget("/request/headers/in/referer");
                  }
                  if (null != REF && !REF.isEmpty()) {
                     Map<String, String> value;     //Map of name value pairs
                     try {
                        // For a Referer whose query is "x=1&pzcsrf=abc", the map is {x=1,
                        // pzcsrf=abc}, so Pzcsrf misses and the alternate gives "abc". An
                        // unparsable URL or a decoding error leaves the token null, and the
                        // parameter lookup runs next.
                        value = splitQuery((new URL(REF)));
                        if (null != value) {
                           if(null == (responseToken = value.get(TOKEN_HEADER_NAME))) {
                              responseToken = value.get(TOKEN_HEADER_NAME_ALTERNATE);
                           }
                           if (logger.isLoggable(Level.FINE)) {
                              // The token value is masked as "****" in every log record.
                              logger.logp(Level.FINE, CLASS_NAME, "validateToken", "getting csrf token from Referer", responseToken == null ? null : "****");
                           }
                        }
                     } catch (UnsupportedEncodingException e) {
                        
                     } catch (MalformedURLException e) {
                        
                     }
                  }
               }
            }  
            if (logger.isLoggable(Level.FINE)) {
               logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator header " + (responseToken == null ? null : "****"));
            }
            if (responseToken == null) {
               // "#*" returns every value of the parameter. Exactly one value is accepted. Two or
               // more leave the token null with a warning, so the request fails validation.
               List requestList = ((List) GlobalContext.zget(
                     "/request/params/"+TOKEN_HEADER_NAME+"#*", null));
               if (requestList != null)
                  if(requestList.size() == 1)
                     responseToken = (String) requestList.get(0);
                  else {
                     if (logger.isLoggable(Level.WARNING)) {
                        logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "request.contains.more.than.one.token.warning", GlobalContext.zget("/request/uri"));
                     }                    
                  }
               if (logger.isLoggable(Level.FINE)) {
                  logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator request param " + (responseToken == null ? null : "****"));
               }
            }
            
            if (responseToken == null) {  
               if (logger.isLoggable(Level.FINE)) {
                  logger.logp(Level.FINE, CLASS_NAME, "validateToken", "No CSRF token found");
               }
               // Fall through
            } else if (sessionToken.equals(responseToken)) {
               isAuthorized = true;
            } else {
               if (logger.isLoggable(Level.WARNING)) {
                  logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "csrf.token.mismatch.warning", GlobalContext.zget("/request/uri"));
               }
            }           
         }
      }
      if (logger.isLoggable(Level.FINER))
         logger.exiting(CLASS_NAME, "validateToken", isAuthorized);
      return isAuthorized;
   }  
   
   
   /**
    * splitQuery - splits the query of a URL into name value pairs
    * 
    * @param REF URL
    * @return a map of name value pairs, or null if the URL has no query.
    * @throws UnsupportedEncodingException
    */
   public static Map<String, String> splitQuery(URL REF) throws UnsupportedEncodingException{
      // LinkedHashMap keeps query order; a repeated name keeps only its last value.
      Map<String, String> query_pairs = new LinkedHashMap<String, String>();
      String query = REF.getQuery();
      if (null != query) {
         // Example: "a=1&b&c=x=y" gives {a=1, b="", c="x=y"}, because each pair is split at its
         // first "=" only and a name with no "=" maps to an empty string. A URL with no query
         // returns null rather than an empty map.
         String[] pairs = query.split("&");
         for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
               // parameter without a value
               query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
               continue;
            }
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
         }
         return query_pairs;
     }
     else
       return null;
   }      
}
