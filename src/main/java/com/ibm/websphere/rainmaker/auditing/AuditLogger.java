/*
 * Writes audit records through java.util.logging and mirrors them to syslog. Each instance uses a
 * logger named "audit" or "audit.<name>", whose handlers are replaced by the shared
 * AuditFileHandler with parent handlers turned off. Both audit methods log at AUDIT level with
 * seven values (address, requester, event, action, object, name/value pairs, result) and then call
 * logToSyslog. logToSyslog sends the same values through the root logger's syslog handler only
 * when the syslog configuration's state is "enabled".
 */
package com.ibm.websphere.rainmaker.auditing;

import com.ibm.websphere.rainmaker.logging.syslog.SyslogHandler;

import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Audit logger writing to the audit file handler and, when enabled, to syslog.
 */

public class AuditLogger {
	
	private static final String CLASSNAME = AuditLogger.class.getCanonicalName();
	
	public static final String AUDIT_PREFIX = "audit";
	private static final String AUDIT_RESOURCE_BUNDLE = null;

	/**
	 * Passed as the record message to tell apart records from the two audit overloads.
	 */
	public static final String AUDIT_TYPE_GROOVY = "GroovyAudit";
	public static final String AUDIT_TYPE_JAVA = "JavaAudit";

	
    private Logger logger = null;
    
	/**
	 * Logger for this class's own diagnostics, separate from the audit logger.
	 */
	private static final Logger auditLogger = Logger.getLogger(AuditLogger.class.getCanonicalName());
    
    private AuditLogger(String name) {
    	String sfx;
    	
        if (name == null || name.length() == 0) {
            sfx = AUDIT_PREFIX;
        }
        else {
            sfx = AUDIT_PREFIX + "." + name;
        }
        
        // Logger.getLogger returns the same logger for the same name, so instances created with
        // one name share it.
        logger = Logger.getLogger(sfx, AUDIT_RESOURCE_BUNDLE);
        
        updateFileHandler();
    }
    
    public static AuditLogger getAuditLogger(String name) {
        // Each call builds a new instance and runs updateFileHandler again on the shared named
        // logger.
        return (new AuditLogger(name));
    }
    
    private synchronized void updateFileHandler() {
        try {
            // Removing every handler first stops repeated creation from attaching the file handler
            // twice. Turning off parent handlers keeps audit records away from the root logger's
            // handlers.
            Handler handlers[] = logger.getHandlers();
            
            for (Handler h : handlers) {
                logger.removeHandler(h);
            }
            
            AuditFileHandler handler = null;
            
            handler = AuditFileHandler.getHandler();
            
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
        }
        
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------

    /**
     * Used by java classes wishing to audit
     * 
     */
    public void audit(String action, String object, String result, Map<String,String> nvPairs) {

        // Context fallbacks are "local" for the address, the session username and then "system"
        // for the requester, and the string "null" for the event.
        String remoteIp = (String)GlobalContext.zget("/request/remoteAddress", "local");
    	String requestor = (String) GlobalContext.zget("/request/subject/remoteUser");
    	
    	if (requestor==null) {
    		requestor = (String)GlobalContext.zget("/event/session/username", "system");
    	}
    	
    	String event = (String)GlobalContext.zget("/event/_name","null");

    	logger.log(AuditLevel.AUDIT, AUDIT_TYPE_JAVA, new Object[] {remoteIp, requestor, event, action, object, nvPairs, result});
    	logToSyslog(remoteIp, requestor, event, action, object, nvPairs, result);
    }
    
    /**
     * Audit with request details supplied by the caller
     * 
     */
    public void audit(String remoteIp, String requestor, String event, String action, String object, Map<?,?> parameters, String comment) {

    	// The values are logged exactly as given, with no context lookup.
    	logger.log(AuditLevel.AUDIT, AUDIT_TYPE_GROOVY, new Object[] {remoteIp, requestor, event, action, object, parameters, comment});
    	
    	logToSyslog(remoteIp, requestor, event, action, object, parameters, comment);
    }
    
    private static final String SYSLOG_CONFIGURATION_KEY = "/config/logging/remote/syslog";
    private static final String SYSLOG_APPLIANCE_KEY = "/appliance/logging/remote/syslog";

    /**
     * Log this message to Syslog handler
     *
     */
    private void logToSyslog(final String ipAddress, final String user, final String event, final String action, final String object, final Map<?,?> nvPairs, String result) {

    	final String methodName = "logToSyslog";

    	SyslogHandler amh = null;

    	// The first root handler whose class name contains "SyslogHandler" is used; if none is
    	// found, nothing is sent.
    	Logger rootLogger = Logger.getLogger("");
    	Handler[] handlers = rootLogger.getHandlers();
    	String sclass;
    	
        for (Handler h : handlers) {
            sclass = h.getClass().getName();
            
            if (sclass.contains("SyslogHandler")) {
            	amh = (SyslogHandler)h;
            	
                if (auditLogger.isLoggable(Level.FINE)) {
                	LogHelper.log(auditLogger, Level.FINE, CLASSNAME, methodName, "Found matching handler: " + sclass + ": " + h);
                }
            	
            	break;
            }
        }

        if (amh != null)
        {
        	Map<String, String> config = null;
        	
        	// get configuration
        	try {
        		// The configuration is looked up under the config key first, then the appliance
        		// key. If the first lookup throws, the catch logs it and the finally returns
        		// without trying the second key.
        		config = (Map<String, String>) GlobalContext.zget(SYSLOG_CONFIGURATION_KEY);
        		
                if (config == null) {
                	config = (Map<String, String>) GlobalContext.zget(SYSLOG_APPLIANCE_KEY);
                }
        	}
        	
        	catch (Exception e) {
            	LogHelper.log(auditLogger, Level.FINE, CLASSNAME, methodName, "Failed to find Syslog configuration: " + SYSLOG_APPLIANCE_KEY + " : " + e);
        	}
        	
        	finally {
        		if (config == null) {
                	if (auditLogger.isLoggable(Level.WARNING)) {
                		LogHelper.log(auditLogger, Level.FINE, CLASSNAME, methodName, "Syslog config failure");
                	}

                	return;
        		}
        	}

        	// check status
        	if (!"enabled".equalsIgnoreCase(config.get("state"))) {
        		return;
        	}

        	// try to log
        	try {
            	// The syslog line joins the seven values with " | " in the same order as the file
            	// record, with the map shown by its toString. Any Throwable from publishing is
            	// logged at WARNING and not rethrown.
            	if (auditLogger.isLoggable(Level.FINE)) {
                	LogHelper.log(auditLogger, Level.FINE, CLASSNAME, methodName, "Attempt logging through: " + amh + " >> " + result);
            	}

        		// format at handler
        		amh.publishAuditMessage(new LogRecord(Level.WARNING,
            	ipAddress + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	user + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	event + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	action + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	object + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	nvPairs + AuditConstant.STRING_FIELD_SEPARATOR_WITH_SPACE +
            	result));
        	}
        	
        	catch (Throwable e) {
            	LogHelper.log(auditLogger, Level.WARNING, CLASSNAME, methodName, "Syslog failed to invoke", new String[] { e.toString() });
        	}
        }
    }

}
