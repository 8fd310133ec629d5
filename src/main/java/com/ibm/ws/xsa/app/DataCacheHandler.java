/*
 * Serves REST GET, POST and DELETE requests that read, store and remove byte values in a data
 * grid, where the request path names both the grid and its map, followed by the key. Each handler
 * parses the path first, then checks access against the grid's registered collection and resource
 * id, and only then calls the cache helper for its operation. Each helper connects to the grid
 * with the admin client security configuration. Results are reported only by writing a status code
 * and response headers into the global request context. Grid failures are logged and turned into
 * status 400.
 */
package com.ibm.ws.xsa.app;

import com.ibm.websphere.objectgrid.ConnectException;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridException;
import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.rest.RESTUtils;
import com.ibm.ws.xsa.security.og.AdminCredential;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class DataCacheHandler {
	private static final String CLASS_NAME = DataCacheHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final String CACHE_NAME = "cache_name";
	private static final String KEY = "key";
	/**
	 * Prefix that parseRequestPath strips before it splits the rest into cache name and key.
	 */
	private static final String uri = "/resources/datacaches/";
    
    /**
     * Sends the stored value as the raw response body. When getFromCache returns null, no body is
     * written, and the status stays whatever authorized or getFromCache set (400 or 404).
     * Content-Type is still set in that case.
     */
    public static void onGET() {
    	final String methodName = "onGET";
        Map<String, String> pathParams = parseRequestPath();
        if(authorized(pathParams)) {
        	byte[] value = getFromCache(pathParams.get(CACHE_NAME), pathParams.get(KEY));
    		GlobalContext.zput("/request/headers/out/Content-Type","application/octet-stream");
    		if(value != null) {
    			GlobalContext.zput("/request/headers/out/Content-Length",Integer.toString(value.length));
    			OutputStream os = (OutputStream)GlobalContext.zget("/request/outputStream");
    			try {
    				os.write(value);
					// Status 200 is set only after the whole value is written; if the write fails,
					// this method leaves the status unset.
					GlobalContext.zput("/request/status", 200);
				} catch (IOException e) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
				} finally {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
						
					}
				}
    		}
        }
    }
    
    /**
     * Reads the whole request body and stores it under the key from the path. An empty body is
     * never stored, but the request still gets status 200.
     */
    public static void onPOST() {
    	final String methodName = "onPOST";
        Map<String, String> pathParams = parseRequestPath();
        if(authorized(pathParams)) {
            InputStream input = (InputStream)GlobalContext.zget("/request/input");
            try {
            	// -1 means the length is unknown, and the body is then read until end of stream.
            	// The header may arrive as a Long, a String or an Integer.
            	Integer contentLength = -1;
            	Object contentLengthValue = GlobalContext.zget("/request/headers/in/Content-Length",null);
            	if(contentLengthValue instanceof Long) {
            		contentLength = ((Long)contentLengthValue).intValue();
            	} else if (contentLengthValue instanceof String) {
                	// Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and
                	// "010" gives 8. A malformed value throws, the outer catch logs it, and
                	// nothing is stored.
                	contentLength = Integer.decode(((String)contentLengthValue));
            	} else if (contentLengthValue instanceof Integer) {
            		contentLength = (Integer)contentLengthValue;
            	}
            	byte[] buffer = null;
            	try {
                	if(contentLength >= 0) {
                		// read no more than the declared length; the buffer grows with the data actually received
                		SimpleByteArrayOutputStream baos = new SimpleByteArrayOutputStream();
                		// Chunk size is the smaller of the length and 8192. For a length of 20000
                		// the reads are 8192, 8192 and 3616 bytes. For a length of 0 the chunk is
                		// empty, and the loop never runs because remaining starts at 0.
                		byte[] chunk = new byte[Math.min(contentLength, 8192)];
                		int remaining = contentLength;
                		int count;
                		// The loop stops once the declared count is read or the stream ends early,
                		// so a short body gives fewer bytes than declared.
                		while (remaining > 0 && (count = input.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                			baos.write(chunk, 0, count);
                			remaining -= count;
                		}
                		buffer = baos.toByteArray();
                	} else {
                		// No usable length header, so the body is copied one byte at a time until
                		// end of stream.
                		SimpleByteArrayOutputStream baos = new SimpleByteArrayOutputStream();
                		Integer b;
                		while((b = input.read()) != -1) {
                			baos.write(b.byteValue());
                		}
                		buffer = baos.toByteArray();
                	}
    				// 200 is set before the grid write; if putIntoCache fails it overwrites this
    				// with 400.
    				GlobalContext.zput("/request/status", 200);
            	} catch (IOException e) {
    				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            	} finally {
    				try {
    					input.close();
    				} catch (IOException e) {
    					
    				}
            	}
				if (buffer != null && buffer.length > 0){
					putIntoCache(pathParams.get(CACHE_NAME),pathParams.get(KEY),buffer);
				} 
            } catch (Exception e) {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, e.getMessage(), e);
            }
        }
    }
    
    /**
     * On success no status is set here; only authorized or removeFromCache write one, and only on
     * failure.
     */
    public static void onDELETE() {
    	final String methodName = "onDELETE";
        Map<String, String> pathParams = parseRequestPath();
        if(authorized(pathParams)) {
            removeFromCache(pathParams.get(CACHE_NAME),pathParams.get(KEY));
        }
    }
    
    /**
     * Example: "/resources/datacaches/orders/42/" loses its prefix to give "orders/42/", then its
     * trailing slash to give "orders/42", so cache_name is "orders" and key is "42".
     * StringTokenizer skips empty segments, and segments after the second are ignored. Missing
     * segments leave their entries absent, and authorized answers that with 400.
     */
    protected static Map<String, String> parseRequestPath() {
        String requestpath = (String)GlobalContext.zget("/request/path");
        Map<String, String> params = new HashMap<String, String>();
        if (requestpath.startsWith(uri)) {
            requestpath = requestpath.substring(uri.length());
        }
        if (requestpath.endsWith("/")) {
            requestpath = requestpath.substring(0, requestpath.length()-1);
        }
        StringTokenizer st = new StringTokenizer(requestpath, "/");
        if(st.hasMoreTokens()){
        	params.put(CACHE_NAME, st.nextToken());
        }
        if(st.hasMoreTokens()){
        	params.put(KEY, st.nextToken());
        }
        return params;
    }
    
    /**
     * Returns true only if both path parts are present, the grid is registered under
     * /appliance/grids, and RESTUtils grants access to its resource path. Otherwise it sets 400 or
     * 403 and returns false.
     */
    protected static boolean authorized(Map<String, String> pathParams) {
    	final String methodName = "authorized";
    	boolean authorized = false;
    	String user = (String)GlobalContext.zget("/user/session#name");
    	String cacheName = pathParams.get(CACHE_NAME);
    	String key = pathParams.get(KEY);
    	// Logged before validation, so cacheName may be null in this message.
    	LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "check to see if user {0} has access to data cache {1}", new Object[]{user, cacheName});

    	if ((cacheName == null) || (key == null)) {
            GlobalContext.zput("/request/status", 400);
            return authorized;
		}

    	// The registration must be a map holding a "collection" and an Integer "resourceId".
    	Map<String, Object> gridData = (Map<String, Object>)GlobalContext.zget("/appliance/grids/"+cacheName);
		if(gridData != null) {
			String collection = (String)gridData.get("collection");
			Integer id = (Integer)gridData.get("resourceId");
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "data cache {0} is template type {1} and id is {2}", new Object[]{cacheName, collection, id});
		} else {
			GlobalContext.zput("/request/status", 400);
			return authorized;
		}
		
		// With collection "x" and resourceId 7, access is checked on "/resources/x/7".
		if(RESTUtils.authorized("/resources/"+gridData.get("collection")+"/"+((Integer)gridData.get("resourceId")).toString())) {
			authorized = true;
		} else {
			GlobalContext.zput("/request/status", 403);
		}
		return authorized;
    }
    
    /**
     * Opens a new grid connection on every call, using the host from /config/xs/admin or
     * localhost, always on port 2809. The map has the same name as the grid. If no grid is found,
     * nothing is stored and no status is set.
     */
    protected static void putIntoCache(String cacheName, String key, byte[] value) {
    	final String methodName = "putIntoCache";
		ObjectGridManager grid = ObjectGridManagerFactory.getObjectGridManager();
		try {
			ClientSecurityConfiguration config = AdminCredential.getAdminClientConfig();
			String host = "localhost";
			Map<String, String> xsadmin = (Map<String,String>) GlobalContext.zget("/config/xs/admin");
			if(xsadmin != null) {
				host = xsadmin.get("host");
			}
			ObjectGrid myGrid = grid.getObjectGrid(grid.connect(host+":2809",config, null), cacheName);
			if(myGrid != null) {
				Session session = myGrid.getSession();
				ObjectMap map = session.getMap(cacheName);
			    // The put runs between begin and commit, so the write takes effect when the
			    // session commits.
			    session.begin();
				map.get(key);
				map.put(key, value);
			    session.commit();
			}
		} catch (ConnectException e1) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e1.getMessage(), e1);
            GlobalContext.zput("/request/status", 400);
		} catch (TransactionCallbackException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		} catch (ObjectGridException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		}
    }
    
    /**
     * Uses the same connection steps as putIntoCache, but removes the key inside a begin/commit
     * pair.
     */
    protected static void removeFromCache(String cacheName, String key) {
    	final String methodName = "removeFromCache";
		ObjectGridManager grid = ObjectGridManagerFactory.getObjectGridManager();
		try {
			ClientSecurityConfiguration config = AdminCredential.getAdminClientConfig();
			String host = "localhost";
			Map<String, String> xsadmin = (Map<String,String>) GlobalContext.zget("/config/xs/admin");
			if(xsadmin != null) {
				host = xsadmin.get("host");
			}
			ObjectGrid myGrid = grid.getObjectGrid(grid.connect(host+":2809",config, null), cacheName);
			if(myGrid != null) {
				Session session = myGrid.getSession();
				ObjectMap map = session.getMap(cacheName);
			    session.begin();
				map.remove(key);
			    session.commit();
			}
		} catch (ConnectException e1) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e1.getMessage(), e1);
            GlobalContext.zput("/request/status", 400);
		} catch (TransactionCallbackException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		} catch (ObjectGridException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		}
    }
    
    /**
     * Returns the stored bytes, or null in three cases: with 404 when the key is absent, with 400
     * on a grid error, and with no status when the grid is not found.
     */
    protected static byte[] getFromCache(String cacheName, String key) {
    	final String methodName = "getFromCache";
		ObjectGridManager grid = ObjectGridManagerFactory.getObjectGridManager();
		byte[] rc = null;
		try {
			ClientSecurityConfiguration config = AdminCredential.getAdminClientConfig();
			String host = "localhost";
			Map<String, String> xsadmin = (Map<String,String>) GlobalContext.zget("/config/xs/admin");
			if(xsadmin != null) {
				host = xsadmin.get("host");
			}
			ObjectGrid myGrid = grid.getObjectGrid(grid.connect(host+":2809",config, null), cacheName);
			if(myGrid != null) {
				Session session = myGrid.getSession();
				ObjectMap map = session.getMap(cacheName);
				// The value is cast to byte[]; putIntoCache only ever stores byte arrays.
				rc = (byte[])map.get(key);
				if(rc == null) {
					 GlobalContext.zput("/request/status", 404);
				}
			}
		} catch (ConnectException e1) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e1.getMessage(), e1);
            GlobalContext.zput("/request/status", 400);
		} catch (TransactionCallbackException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		} catch (ObjectGridException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, e.getMessage(), e);
            GlobalContext.zput("/request/status", 400);
		}
		return rc;
    }
    
}
