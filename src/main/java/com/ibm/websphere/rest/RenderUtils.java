/*
 * Picks a response view from the Accept header, renders error pages through the global context,
 * and orders per-method configuration maps. The shorter renderError overloads fill in no
 * exception, an empty argument list and "text/html", then call the five-argument form. That form
 * writes status, view, content type, exception and message under /request, and only then calls
 * render(). sortByRelevance copies a map into a TreeMap ordered by RelevanceComparator.
 */
package com.ibm.websphere.rest;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.core.logging.LogHelper.log;
import static zero.core.views.ViewEngine.render;

public class RenderUtils {
    private static final String CLASS_NAME = RenderUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    public static String getRequestedView() {
        return getRequestedView((String)zget("/request/headers/in/Accept"));
    }
    
    @SuppressWarnings({ "unchecked" })
    public static String getRequestedView(String accept) {
        // The map at /config/rainmaker/views turns Accept values into view names. The lookup is by
        // exact string, so a value with no entry, such as "text/plain" when only
        // "application/json" is listed, falls back to "JSON".
        String view = (String)((Map<String,String>)zget("/config/rainmaker/views")).get(accept);
        if (view != null) {
            return view;
        } else {
            return "JSON";
        }
    }
    
    public static boolean renderError(int statusCode, String msgCode) {
        return renderError(statusCode, msgCode, null);
    }
    
    public static boolean renderError(int statusCode, String msgCode, Throwable e) {
        return renderError(statusCode, msgCode, e, new ArrayList<String>());
    }
    
    public static boolean renderError(int statusCode, String msgCode, Throwable e, List<String> args) {
        return renderError(statusCode, msgCode, e, args, "text/html");
    }
    
    public static boolean renderError(int statusCode, String msgCode, Throwable e, List<String> args, String contentType) {
        String methodName = "renderError";
        zput("/request/status", statusCode);
        zput("/request/view", "error");
        zput("/request/headers/out/Content-Type", contentType);
        if (e != null) {
            zput("/request/error/exception", e);
        }
        String errorMessage = null;
        // Only the text after the first colon is kept, so "E1: Disk full" becomes " Disk full"
        // with its leading space. A message with no colon gives indexOf -1, and substring(0) keeps
        // the whole message.
        if (e != null && e.getMessage() != null) {
            String exceptionMessage = e.getMessage();
            errorMessage = exceptionMessage.substring(exceptionMessage.indexOf(':') + 1);
        } else {
            // Without an exception message, the text comes from msgCode in the user's language
            // with args filled in. Any failure here is rethrown unchecked, so no error page is
            // rendered.
            try {
                errorMessage = MessageUtils.message((String)zget("/user/lang"), msgCode, args);
                if (logger.isLoggable(Level.INFO)) {
                    log(logger, Level.INFO, CLASS_NAME, methodName, "{0}", new Object[]{errorMessage});
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        zput("/request/error/message", errorMessage);
        if (e != null) {
            log(logger, Level.SEVERE, CLASS_NAME, "renderError", "", e);
        }
        render();
        // Always true once render() returns, so callers can return the result directly.
        return true;
    }
    
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> sortByRelevance(Map<String, Map<String, String>> methodMap, String path, String method) {
        method = method.toUpperCase();
        // Entries come out with the key equal to method, ignoring case, first and the rest in
        // String order. For keys DELETE, GET and POST with method "post", the order is POST,
        // DELETE, GET.
        Map<String, Map<String, String>> sortedMap = new TreeMap<String, Map<String, String>>(new RelevanceComparator(method));
        for (String key : methodMap.keySet()) {
            sortedMap.put(key, methodMap.get(key));
        }
        return sortedMap;
    }
    
    @SuppressWarnings("rawtypes")
    private static class RelevanceComparator implements Comparator {
        
        private String value;
        
        public RelevanceComparator(String value) {
            this.value = value;
        }
    
        @Override
        public int hashCode() {
            return super.hashCode();
        }
    
        @Override
        public int compare(Object m1, Object m2) {
            // a key matching the requested method ranks first; other keys keep their natural order
            String k1 = (String) m1;
            String k2 = (String) m2;
            boolean r1 = value.equalsIgnoreCase(k1);
            boolean r2 = value.equalsIgnoreCase(k2);
            if (r1 != r2) {
                return r1 ? -1 : 1;
            }
            // Ties only when the two keys are identical, so the TreeMap merges no distinct keys.
            return k1.compareTo(k2);
        }
    }
}
