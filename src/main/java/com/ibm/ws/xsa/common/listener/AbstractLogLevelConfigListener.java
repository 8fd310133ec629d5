package com.ibm.ws.xsa.common.listener;

import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.ws.xsa.common.XSAThreadDumper;
import com.ibm.ws.xsa.config.notification.Listener;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.wxs.context.ServerPropsUtils;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.wxs.context.logging.LoggingUtils;

/**
 * Applies a map of logger name to level to the ObjectGrid trace specification and the JDK loggers,
 * records it under getGlobalContextKey(), and can persist it to a file.
 */
public abstract class AbstractLogLevelConfigListener implements Listener {

    /** CLASS_NAME for logging. */
    private static final String CLASS_NAME = AbstractLogLevelConfigListener.class.getName();

    /** logger */
    private static final Logger logger = Logger.getLogger("ObjectGridLogHandler");
    
    /**
     * Added, updated and deleted keys all take the same path through updateRuntimeTrace.
     */
    @Override
    public void keyAdded(String changedKey) {
        logger.logp(Level.FINE, CLASS_NAME, "keyAdded", "{0} {1}", new Object[] { changedKey, GlobalContext.zget(changedKey) });
        updateRuntimeTrace(changedKey);
    }

    @Override
    public void valueUpdated(String changedKey) {
        logger.logp(Level.FINE, CLASS_NAME, "valueUpdated", "{0} {1}", new Object[] { changedKey, GlobalContext.zget(changedKey) });
        updateRuntimeTrace(changedKey);
    }

    @Override
    public void keyDeleted(String changedKey) {
        logger.logp(Level.FINE, CLASS_NAME, "keyDeleted", "{0} {1}", new Object[] { changedKey, GlobalContext.zget(changedKey) });
        updateRuntimeTrace(changedKey);
    }
    
    /**
     * Get the global context key to point to the recorded log/trace levels.  These key values are maps
     * of String, String pairs containing the logger name/trace level set.
     * 
     * @return String key for this log level config type
     */
    public abstract String getGlobalContextKey();
    
    /**
     * Additional processing requirements after event may have occurred.
     * 
     * @param changedKey
     */
    public abstract void postProcessEvent(String changedKey);
    
    /**
     * Get the pathname to which we will persist what is on the key via getGlobalContextKey()
     * This needs to be set by impl listeners
     * 
     * @return pathname for use in writeToDisk
     */
    public abstract String getPersistFilePath();
    
    /**
     * Update the WXS processes with this level
     * 
     * @return true to invoke ServerPropsUtils
     */
    public abstract boolean updateWXSProcesses();
    
    /**
     * updateRuntimeTrace gets the value out of the GlobalContext.
     * 
     * @param changedKey the GlobalContext updated with a trace specification
     */
    @SuppressWarnings("unchecked") 
    protected void updateRuntimeTrace(String changedKey) {
        final String methodName = "updateRuntimeTrace";
        try {
            // A key absent from the GlobalContext is ignored. Errors, including a value that is
            // not a Map, are logged here and not rethrown.
            if(GlobalContext.zcontains(changedKey)) {
                updateRuntimeTrace((Map<String, String>) GlobalContext.zget(changedKey));
                
                // Components with constraints on uniqueness can cleanup here.
                postProcessEvent(changedKey);
            }
        } catch (Throwable e) {
            logger.logp(Level.SEVERE, CLASS_NAME, methodName, "Exception {0} encounted while attempting to get  {1}", new Object[]{e, changedKey});
        }
    }
    
    /**
     * updateRuntimeTrace uses the Map for the trcspec value.
     * 
     * @param traceSpecifications Maps the trcspec into a String, String pair.
     */
    protected void updateRuntimeTrace(Map<String, String> traceSpecifications) {
        updateRuntimeTrace(traceSpecifications, true);
    }
    
    /**
     * With persist false the specification is applied and stored but the file is not written.
     */
    protected void updateRuntimeTrace(Map<String, String> traceSpecifications, boolean persist) { 
        final String methodName = "updateRuntimeTrace"; 
        
        if(traceSpecifications == null) {
            if (logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, methodName, "Exit without changes because trace specification is null.");
            }
            return;
        }
        
        // Call LoggingUtils to create the trace string using the trace specifications Map.
        String convertedTraceString = LoggingUtils.convertToRASLogging(traceSpecifications);
        if (logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, methodName, "convertedTraceString {0}", convertedTraceString);
        }
        
        //Ensure that tracing is turned on before we update it
        ObjectGridManager ogManager = ObjectGridManagerFactory.getObjectGridManager();
        ogManager.setTraceEnabled(true);
        // A specification equal to the current one, ignoring case, ends here without touching
        // loggers, the stored map, the file or the dumper.
        if (!ogManager.getTraceSpecification().equalsIgnoreCase(convertedTraceString)) {
            ogManager.setTraceSpecification(convertedTraceString);
            
            // Reset loggers that are no longer part of the specification
            Map<String, String> oldTraceSpecifcations = (Map<String, String>) GlobalContext.zget(getGlobalContextKey());
            if(oldTraceSpecifcations != null) {
                for(String loggerName : oldTraceSpecifcations.keySet()) {
                    if(!traceSpecifications.containsKey(loggerName)) {
                        if(loggerName.equals("*")) {
                            Logger logger = Logger.getLogger("");
                            logger.setLevel(null);
                        } else {
                            Logger logger = Logger.getLogger(loggerName);
                            logger.setLevel(null);
                        }
                    }
                }
            }
            
            // Must come before writeToDisk, which reads the map back from this key rather than
            // from the argument.
            GlobalContext.zput(getGlobalContextKey(), traceSpecifications);
            setLogLevel(traceSpecifications);
            
            if(updateWXSProcesses()) {
                Map<String, String> xsaServerProps = new HashMap<String, String>();
                xsaServerProps.put("traceSpec", convertedTraceString);
                // Only the converted string is passed on, under "traceSpec".
                ServerPropsUtils.updateCatalogProps(xsaServerProps);
                ServerPropsUtils.updateContainerProps(xsaServerProps);
            }
            
            if (persist) {
                writeToDisk();
            }
            
             
            // Wakes the thread dumper so it rechecks whether FINEST is now enabled.
            XSAThreadDumper.lock.lock();
            try {
    			XSAThreadDumper.levelChanged.signal();
    		} finally {
    			XSAThreadDumper.lock.unlock();
            }
        } else {
            if (logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, methodName, "Exit without changes because trace specification is already configured.");
            }
        }
    }
        
    /**
     * Synchronized so two updates through the same listener do not write the file at once.
     */
    private synchronized void writeToDisk() {
        if(logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "writeToDisk", "entry");
        }
       
        String pathname = getPersistFilePath();

        File f = new File(pathname);
        try {
            FileWriter fw = new FileWriter(f);
            // FileWriter has already created or emptied the file. If the stored value is not a
            // Map, nothing is written.
            if(GlobalContext.zget(getGlobalContextKey()) instanceof Map) {
                if(logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, CLASS_NAME, "writeToDisk", "Map " + getGlobalContextKey() + "=" + GlobalContext.zget(getGlobalContextKey()));
                }
                Map<String, String> logLevels = (Map<String, String>) GlobalContext.zget(getGlobalContextKey());
                
                Map<String, String> zeroizeMap = new HashMap<String, String>();
                if (logLevels != null && logLevels.size() > 0 ){
                    for(Map.Entry<String, String> logLevelMapEntry : logLevels.entrySet()) {
                    	// Keys and values are escaped before encoding. The file holds one line of
                    	// the form key=JSON.
                    	zeroizeMap.put(zeroizeTraceLevel(logLevelMapEntry.getKey()), 
                    			zeroizeTraceLevel(logLevelMapEntry.getValue()));
                    }
                }
                
                
                fw.write( getGlobalContextKey() + "=");
                String json = Json.encode(zeroizeMap);
                fw.write(json);
                fw.close();
            }
        }
        catch(Exception e) {
            logger.logp(Level.SEVERE, CLASS_NAME, "writeToDisk", "exception occured: ", e);
            // The finally block still runs after this, so the file is parsed and deleted if
            // unreadable before the exception leaves.
            throw new RuntimeException("failed to persist log setting");
        } finally {
            // The written file is parsed back, and any failure deletes it rather than leave a file
            // ConfigLoader cannot read.
            try {
                //verify the file is readable
                ConfigLoader.parseFile(new File(pathname));
                if(logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "writeToDisk", "Updated {0} to {1} ", new Object[] {f.getAbsolutePath(), (GlobalContext.zget(getGlobalContextKey()))});
                }
                
            } catch (Throwable e) {
                if(logger.isLoggable(Level.INFO)) {
                    logger.logp(Level.INFO, CLASS_NAME, "writeToDisk", "caught throwable: ", e);
                }
                new File(pathname).delete();  //delete unprocessable file
            }
        }   
        if(logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "writeToDisk", "exit {0} ", new Object[] {(GlobalContext.zget(getGlobalContextKey()))});
        }
    }


	// escape "$" so that values containing "${" are not treated as variables
	private String zeroizeTraceLevel(String traceLevel) {
		// For example, "a${b}" becomes "a$${b}".
		return traceLevel.replace("$", "$$");
	}
    
    /**
     * set the JDK logger level of the configured loggers
     */
    public static void setLogLevel(Map<String, String> logLevels) {

    	for (String key : logLevels.keySet()) {
    		
    		// For the global trace (root logger)
        	if (key.equals("*")) {
        		Logger logger = Logger.getLogger("");
                logger.setLevel(mapToLevel(logLevels.get(key)));
        	// For java loggers
        	} else {
            	Logger logger = Logger.getLogger(key);
                logger.setLevel(mapToLevel(logLevels.get(key)));
        	}
        }
    }  

    /**
     * Unknown level names give null instead of an exception.
     */
    private static Level mapToLevel(String levelName) {
        try {
            return Level.parse(levelName);
        } catch (IllegalArgumentException e) {

        }
        return null;
    }
}
