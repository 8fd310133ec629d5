/*
 * Authorization hook for REST resources. A request passes when it carries a Basic Authorization
 * header or CSRF protection is disabled. Otherwise it must present a valid CSRF token, and a
 * rejection is handled by the failure routine inherited from CSRFSecurityHandler.
 */
package com.ibm.ws.xsa.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ResourceAuthorizaionHandler extends CSRFSecurityHandler {
    static final String CLASS_NAME = ResourceAuthorizaionHandler.class.getCanonicalName();
    static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    public void onAuthorize() {
      String headerValue = (String) GlobalContext.zget(zero.core.context.GlobalContextURIs.Request.Headers.IN_AUTHORIZATION, null);
       
      // The checks run in this order, so a Basic header lets the request through before the CSRF
      // setting or token is consulted.
      if ((headerValue != null) && (headerValue.startsWith("Basic "))) {
          if (logger.isLoggable(Level.FINE)) {
              LogHelper.log(logger, Level.FINE, CLASS_NAME, "onAuthorize", "current request has authorization header");
          }
      } else if (!isCSRFEnabled(logger)) {
          if (logger.isLoggable(Level.FINE)) {
              LogHelper.log(logger, Level.FINE, CLASS_NAME, "onAuthorize", "currently CSRF protection is disabled on REST API, let it pass.");
          }
      } else if (!SecurityUtils.validateToken()) {
          if (logger.isLoggable(Level.FINE)) {
              LogHelper.log(logger, Level.FINE, CLASS_NAME, "onAuthorize", "current request doen't provide authorization header nor CSRF token, it\'s denied.");
          }
 
          super.handleFailedTokenValidation(logger, CLASS_NAME);
      }
    }
}
