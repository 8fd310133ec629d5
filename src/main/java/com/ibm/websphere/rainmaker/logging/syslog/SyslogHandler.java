/*
 * Bridges java.util.logging records to syslog through two log4j 1.x SyslogAppenders, one for
 * ordinary records and one for audit records tagged XC10AUDIT. The constructor reads a prefix
 * property and a remote-syslog config map, and updateConfiguration applies host:port (bracketing
 * IPv6 literals), facility and threshold to both appenders. publish and publishAuditMessage screen
 * a record through isNullRecord, getLogSource and isValidRecord, then logRecord or logAuditRecord
 * convert it with preparingLog4jRecord into a timestamped log4j event. julThreshold is shared
 * state read by the filtering; it starts at OFF and only a non-disabled config lowers it.
 */
package com.ibm.websphere.rainmaker.logging.syslog;

import com.ibm.ejs.ras.TraceNLS;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import zero.core.context.GlobalContext;

/**
 * Custom handler that implements the logging of log records to syslog.
 * Expects the following properties
 * 
 * com.ibm.websphere.rainmaker.logging.syslog.SyslogHandler.prefix
 *
 * @see Logger
 */

@SuppressWarnings("deprecation")
public class SyslogHandler extends Handler {

  /**
   * Appender for ordinary records; its layout carries the prefix property as the syslog tag.
   */
  private SyslogAppender log4jAppender = null;
  /**
   * Appender for audit records; only logAuditRecord feeds it.
   */
  private SyslogAppender auditlog4jAppender = null;
  /**
   * Supplies only the logger reference and name for each LoggingEvent built in
   * preparingLog4jRecord.
   */
  private org.apache.log4j.Logger log4jRootLogger = null;
  /**
   * Used only to expand messages whose record has a resource bundle.
   */
  private SimpleFormatter sf = null;
  /**
   * Static and so shared by every instance; SimpleDateFormat is not thread-safe, hence the lock in
   * getFullyFormattedTimestamp. SSSS zero-pads milliseconds to four digits, so 7 ms prints as
   * 0007.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss.SSSS");
  
  // Default logging level is OFF
  private java.util.logging.Level julThreshold = java.util.logging.Level.OFF;
  
  /**
   * The diagnostics logger is named after this class, so its own records contain the syslog
   * package name and isValidRecord rejects them if they reach this handler.
   */
  private static final String CLASS_NAME = SyslogHandler.class.getName();
  private static final java.util.logging.Logger logger =
            java.util.logging.Logger.getLogger(CLASS_NAME);

  /**
   * Read once in the constructor; if the property is absent it stays null and the layout becomes
   * "null:%m" by string concatenation.
   */
  private String processName = null;

  public SyslogHandler() {
      sf = new SimpleFormatter();
      
      String className = this.getClass().getName();
      // The key uses the runtime class name, so a subclass reads its own "<subclass>.prefix"
      // property.
      processName = LogManager.getLogManager().getProperty(className +".prefix");

      // The appenders are never added to this logger here; events are handed to them directly by
      // append.
      log4jRootLogger = org.apache.log4j.Logger.getRootLogger();
      log4jAppender = new SyslogAppender();
      auditlog4jAppender = new SyslogAppender();
      // Both appenders carry the same name; nothing in this class looks them up by name.
      log4jAppender.setName("syslog_appender");
      auditlog4jAppender.setName("syslog_appender");
      
      // The map is expected to hold host, port, facility, state and threshold; the true flag
      // suppresses FINE diagnostics during construction.
      @SuppressWarnings("unchecked")
      Map<String, String> configmap = (Map<String, String>) GlobalContext.zget("/config/logging/remote/syslog");
      if (configmap != null) {
          updateConfiguration(configmap, true);
      } else {
          // Without a config map the appenders target localhost:514 with threshold OFF, so nothing
          // is sent until updateConfiguration or setLevel opens them.
          log4jAppender.setSyslogHost("localhost:514");
          auditlog4jAppender.setSyslogHost("localhost:514");
          log4jAppender.setFacility("USER");
          auditlog4jAppender.setFacility("USER");
          log4jAppender.setThreshold(org.apache.log4j.Level.OFF);
          auditlog4jAppender.setThreshold(org.apache.log4j.Level.OFF);
      }
      // These settings apply on both paths, after any configuration; the header makes log4j
      // prepend its own syslog header before the layout output.
      log4jAppender.setFacilityPrinting(false);
      log4jAppender.setHeader(true);
      auditlog4jAppender.setFacilityPrinting(false);
      auditlog4jAppender.setHeader(true);    
      // log4j 1.x has no tag setter: the tag leads the layout, giving "TAG: |timestamp| message".
      log4jAppender.setLayout(new PatternLayout(processName + ":%m"));
      // Audit records always use the fixed XC10AUDIT tag, independent of the prefix property.
      auditlog4jAppender.setLayout(new PatternLayout("XC10AUDIT:%m"));
  }
  


/**
   * displayRecordFor debugging before NLS message formatting
   * @param record
   *          Contains the message to be displayed.
   */
  private void displayRecordForDebugBefore(LogRecord record, 
                                    String strRecord,
                                    String formattedTimestamp) {
    String methodName = "displayRecordForDebugBefore";

    // Builds "{text: [p1]-[p2]-}"; for text "Started" with parameters a and b it gives "{Started:
    // [a]-[b]-}". The string is built even when FINER is off.
    StringBuffer sb = new StringBuffer("{" + strRecord); 
    sb.append(": ");

    if (record.getParameters() != null) {
        for (Object obj : record.getParameters())
            sb.append("[").append(obj).append("]-");
    }

    String message = sb.toString() + "}";

    // Only at FINER; the caller passes the raw, untranslated message text.
    if (logger.isLoggable(java.util.logging.Level.FINER)) {
      logger.logp(java.util.logging.Level.FINER, CLASS_NAME, methodName, 
                  message + 
                  " <Before translation>" +
                  " threadID: " + Integer.toString(record.getThreadID()) + 
                  ", millis: " + record.getMillis() + 
                  ", formattedTimestamp: " + formattedTimestamp + 
                  ", resource bundle name: " + record.getResourceBundleName() 
                  );
    }
  }
  
    /**
     * displayRecordFor debugging After NLS message formatting
     * @param record
     *          Contains the message to be displayed.
     */
    private void displayRecordForDebugAfter(LogRecord record, 
                                            String strRecord,
                                            String formattedTimestamp) {
        String methodName = "displayRecordForDebugAfter";

        // Same shape as the before-translation dump, but the caller passes the already formatted
        // message.
        StringBuffer sb = new StringBuffer("{" + strRecord); 
        sb.append(": ");

        if (record.getParameters() != null) {
            for (Object obj : record.getParameters())
                sb.append("[").append(obj).append("]-");
        }

        String message = sb.toString() + "}";

        // Written only at FINEST, so turning on FINER alone shows just the before-translation
        // dump.
        if (logger.isLoggable(java.util.logging.Level.FINEST)) {
            logger.logp(java.util.logging.Level.FINEST, CLASS_NAME, methodName, 
                  message + 
                  " <After translation>" +
                  " threadID: " + Integer.toString(record.getThreadID()) + 
                  ", millis: " + record.getMillis() + 
                  ", formattedTimestamp: " + formattedTimestamp + 
                  ", resource bundle name: " + record.getResourceBundleName() 
                  );
        }
    }
    
    public void close() throws SecurityException {
        // Throws SecurityException when a security manager denies logging control, before either
        // appender is closed.
        LogManager.getLogManager().checkAccess();
        // close the underlying syslog appenders
        log4jAppender.close();
        auditlog4jAppender.close();
    }
    
    /**
     * This class holds no buffer of its own; each event goes straight to an appender in logRecord
     * or logAuditRecord.
     */
    public void flush() {
    }

    /**
     * Changes the handler level and both appender thresholds but not julThreshold, so
     * isValidRecord still filters by the configured threshold. setLevel(FINE) gives DEBUG;
     * setLevel(OFF) gives ERROR, because OFF's value exceeds 1000.
     */
    public void setLevel(java.util.logging.Level newLevel) {
        super.setLevel(newLevel);
        log4jAppender.setThreshold(toLog4JLevel(newLevel));
        auditlog4jAppender.setThreshold(toLog4JLevel(newLevel));
    }
    
    /**
     * Runtime updates pass false so each applied setting is logged at FINE, unlike the silent
     * constructor call.
     */
    public void updateConfiguration(Map<String, String> configmap) {
        updateConfiguration(configmap, false);
    }

    public void updateConfiguration(Map<String, String> configmap, boolean setFieldsFlag) {
            String strHostNamePort = "";
            // True only when the host resolves to a 16-byte address; unknown hosts and IPv4 yield
            // false.
            boolean isIPv6LiteralAddress = checkIPv6LiteralAddress(configmap.get("host"), setFieldsFlag);
            // Only an IPv6 literal containing colons is bracketed, so a literal H with port 514
            // becomes "[H]:514"; a host name resolving to IPv6 has no colon and stays "name:514".
            if (isIPv6LiteralAddress
                && null != configmap
                && null != configmap.get("host")
                && configmap.get("host").contains(":")) {
                strHostNamePort = "[" + configmap.get("host") + "]" + ":" + configmap.get("port");
             } else {
                strHostNamePort = configmap.get("host") + ":" + configmap.get("port");
             }
            log4jAppender.setSyslogHost(strHostNamePort);
            auditlog4jAppender.setSyslogHost(strHostNamePort);
                
            // Logs both the requested value and what the appender reports back after accepting it.
            if (!setFieldsFlag)
                if (logger.isLoggable(java.util.logging.Level.FINE))
                    logger.logp(java.util.logging.Level.FINE, CLASS_NAME,
                            "updateConfiguration", "Set syslog appender host to: "
                                    + strHostNamePort + ". Accepted as: "
                                    + log4jAppender.getSyslogHost());

            log4jAppender.setFacility(configmap.get("facility"));
            auditlog4jAppender.setFacility(configmap.get("facility"));        
            if (!setFieldsFlag)
                if (logger.isLoggable(java.util.logging.Level.FINE))
                        logger.logp(java.util.logging.Level.FINE, CLASS_NAME,
                                "updateConfiguration", "Set syslog appender facility to: " + 
                                log4jAppender.getFacility());
    
            // "disabled" in any case closes both appenders and returns before threshold parsing;
            // julThreshold keeps its earlier value, so records still pass isValidRecord but the
            // appenders drop them.
            if (configmap.get("state").equalsIgnoreCase("disabled")) {
                log4jAppender.setThreshold(org.apache.log4j.Level.OFF);
                auditlog4jAppender.setThreshold(org.apache.log4j.Level.OFF);
                if (!setFieldsFlag)
                    if (logger.isLoggable(java.util.logging.Level.FINE))
                        logger.logp(java.util.logging.Level.FINE, CLASS_NAME,
                                "updateConfiguration",
                            "configuration updated. Turned off syslog handler.");
                return;
            } 
            else {    
                // Threshold names are upper-cased before parsing, so "warning" becomes WARNING and
                // maps to log4j WARN; an unrecognised name makes Level.parse throw
                // IllegalArgumentException after host and facility are already applied.
                log4jAppender.setThreshold(toLog4JLevel(java.util.logging.Level.parse(configmap.get("threshold").toUpperCase())));                
                auditlog4jAppender.setThreshold(toLog4JLevel(java.util.logging.Level.parse(configmap.get("threshold").toUpperCase())));
                // Keeps the same level in java.util.logging form so isValidRecord can compare
                // record levels against it.
                julThreshold = java.util.logging.Level.parse(configmap.get("threshold").toUpperCase());
                if (!setFieldsFlag)
                        if (logger.isLoggable(java.util.logging.Level.FINE))
                            logger.logp(java.util.logging.Level.FINE, CLASS_NAME,
                                    "updateConfiguration", "Set syslog appender threshold to: " + 
                                    log4jAppender.getThreshold());
        
               if (!setFieldsFlag)
                    if (logger.isLoggable(java.util.logging.Level.FINE))
                            logger.logp(java.util.logging.Level.FINE, CLASS_NAME,
                                    "updateConfiguration", "configuration updated.");          
            }
    }
    
/**
 * Resolution may need a name-service lookup, so the call can block on an unresolved host name.
 */
private boolean checkIPv6LiteralAddress(final String host, final boolean setFieldsFlag) {
     InetAddress inetaddr = null;
     boolean returnCode = false;
     final String methodName = "checkIPv6LiteralAddress";
     try{
                // Only the part before the first slash is resolved, so "name/extra" resolves
                // "name".
                String[] hostParts = host.split("/");
                inetaddr = InetAddress.getByName(hostParts[0]);
                // A 4-byte address is IPv4 and a 16-byte one is IPv6; only the IPv6 branch sets
                // the result true.
                if (inetaddr.getAddress().length == 4) {
                    if (!setFieldsFlag)
                        if (logger.isLoggable(java.util.logging.Level.FINE))
                            logger.logp(java.util.logging.Level.FINE, CLASS_NAME, methodName, hostParts[0] + " resolves to " + inetaddr.getHostAddress() + " and is an IPv4 Address");
                } else if (inetaddr.getAddress().length == 16) {
                    if (!setFieldsFlag)
                        if (logger.isLoggable(java.util.logging.Level.FINE))
                            logger.logp(java.util.logging.Level.FINE, CLASS_NAME, methodName, hostParts[0] + " resolves to " + inetaddr.getHostAddress() + " and is an IPv6 Address");
                    returnCode=true;
                } else {
                    if (!setFieldsFlag)
                        if (logger.isLoggable(java.util.logging.Level.FINE))
                            logger.logp(java.util.logging.Level.FINE, CLASS_NAME, methodName, hostParts[0] + " resolves to " + inetaddr.getHostAddress() + " and is neither an IPv4 Address, nor an IPv6 Address");
                }
                if (!setFieldsFlag)
                    if (logger.isLoggable(java.util.logging.Level.FINE))
                        logger.logp(java.util.logging.Level.FINE, CLASS_NAME, methodName, "resolved host name is: " + inetaddr.getHostName());
     } catch (java.net.UnknownHostException e){
         if (!setFieldsFlag)
             if (logger.isLoggable(java.util.logging.Level.FINE))
                 logger.logp(java.util.logging.Level.FINE, CLASS_NAME, methodName, "Host: " + host + " is not a known host");
     }
     
     return returnCode;

}

   


  /**
   * Formats and publishes a Log Record
   * 
   * @param record
   *          Contains the message to be logged.
   */
  public void publish(LogRecord record) {
      // A null record ends processing here, before getLogSource would need its fields.
      if ( isNullRecord(record) )
          return;
      
      String logSource = getLogSource(record);
      // Records failing the threshold or source filters are dropped silently.
      if (isValidRecord(record, logSource))
          logRecord(record);
      
      // The exit trace appears only for records at or above the threshold, matching the entry
      // trace in isNullRecord.
      if (logger.isLoggable(java.util.logging.Level.FINE))
          if (record.getLevel().intValue() >= julThreshold.intValue())
              logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "publish", "< exiting");
  } 

    /**
     * Passes a record only at or above julThreshold; with threshold WARNING (900), SEVERE (1000)
     * and WARNING pass and INFO (800) fails. The source checks are substring matches on the logger
     * name or the inferred class and method text.
     */
    private boolean isValidRecord(LogRecord record, String strLoggerName) {
        return (record != null 
            && record.getLevel() != null
            && record.getLevel().intValue() >= julThreshold.intValue()
            && strLoggerName.indexOf("com.ibm.ws.ffdc") == -1
            && strLoggerName.indexOf("com.ibm.ws.logging.WsLogger") == -1
            && strLoggerName.indexOf("com.ibm.websphere.rainmaker.logging.syslog") == -1 // do not want to recursively log from syslog itself
            && !"MISSING_KEY_ERROR_CWOBJ0010".equalsIgnoreCase(record.getMessage())
            );
    }



    /**
     * Returns a non-blank logger name unchanged; otherwise infers "class.method(..)", so class
     * com.x.Worker with method run gives "com.x.Worker.run(..)", a missing class gives "run(..)",
     * and both missing give "".
     */
    private String getLogSource(LogRecord record) {
        String className = record.getSourceClassName();
        String methodName = record.getSourceMethodName();
        String loggerName = (record.getLoggerName() == null) ? "" : record.getLoggerName();            

        // Always prefer the logger source name if it is set.
        if (loggerName.trim().length() > 0)
            return loggerName.toString();
        
        // If the logger source name is not set, try to infer the source from the
        // class/method name.
        StringBuffer sb = new StringBuffer();
        if (className == null) {
            sb.append("");
            sb.append((methodName == null) ? "" : methodName + "(..)");
        } else {
            sb.append(className);
            sb.append((methodName == null) ? "" : "." + methodName + "(..)");
        }
        return sb.toString();
    }

    /**
     * Returns true only for a null record; for any other record it writes trace output and returns
     * false.
     */
    private boolean isNullRecord(LogRecord record) {
        if (logger.isLoggable(java.util.logging.Level.FINE))
            if (record.getLevel().intValue() >= julThreshold.intValue())
                logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "publish", "> entering."
                        + " logging record: " + (record == null ? "null log record"
                               : (record.getSourceClassName() != null) 
                                    ? "className: " + record.getSourceClassName() 
                                    : "className null. loggerName: " + record.getLoggerName()));       
        
        // A null record is reported at FINE and tells the caller to stop.
        if (record == null) {
            if (logger.isLoggable(java.util.logging.Level.FINE))
              logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "publish", 
                        "< log record was null. Nothing to syslog. exiting.");
            return true;
        }
        
        // Dumps every record field at FINER, but only for records that would pass the threshold.
        if (logger.isLoggable(java.util.logging.Level.FINER))
            if (record.getLevel().intValue() >= julThreshold.intValue())
                logger.logp(java.util.logging.Level.FINER, CLASS_NAME, "publish", 
                            "logging record.level: " + record.getLevel() + 
                            ", logging record.level.int: " + ((record.getLevel() == null) 
                                                                      ? "null" 
                                                                      : record.getLevel().intValue()) +
                            ", logging record.sourceClassName: " + record.getSourceClassName() + 
                            ", logging record.sourceMethodName: " + record.getSourceMethodName() + 
                            ", logging record.loggerName: " + record.getLoggerName() + 
                            ", logging record.resourceBundleName: " + record.getResourceBundleName() + 
                            ", logging record.resoureBundle: " + record.getResourceBundle() + 
                            ", logging record.message: " + record.getMessage()
                        );
        // A non-null record is not checked further here; level and source filtering happen in
        // isValidRecord.
        return false;
    }

    

/**
 * Same screening as publish, but valid records go to the XC10AUDIT appender.
 */
public void publishAuditMessage(LogRecord record) {
   
    if ( isNullRecord(record) )
        return;
      
    String logSource = getLogSource(record);
    if (isValidRecord(record, logSource))
        logAuditRecord(record);
    
    if (logger.isLoggable(java.util.logging.Level.FINE))
        if (record.getLevel().intValue() >= julThreshold.intValue())
            logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "publishAuditMessage", "< exiting");
} 

/**
 * Public and unfiltered: callers reaching this directly bypass the threshold and source checks
 * that publishAuditMessage applies.
 */
public void logAuditRecord(LogRecord record) {

    if (logger.isLoggable(java.util.logging.Level.FINE))
        logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "logAuditRecord", "> entering. logAuditRecord: "
                    + record);
    LoggingEvent log4JRecord = preparingLog4jRecord(record);

    // The appender's own threshold can still drop the event after this point.
    auditlog4jAppender.append(log4JRecord);

    if (logger.isLoggable(java.util.logging.Level.FINE))
        logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "logAuditRecord", "< exiting");
}

/**
 * Like logAuditRecord, this skips isValidRecord, so direct callers get no threshold or source
 * filtering.
 */
public void logRecord(LogRecord record) {
   
    
    if (logger.isLoggable(java.util.logging.Level.FINE))
        logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "logRecord", "> entering. logging record: "
                    + record);
    LoggingEvent log4JRecord = preparingLog4jRecord(record);

    log4jAppender.append(log4JRecord);

    if (logger.isLoggable(java.util.logging.Level.FINE))
        logger.logp(java.util.logging.Level.FINE, CLASS_NAME, "logRecord", "< exiting");
}


/**
 * Builds the event in three steps: resolve a resource bundle, produce the message text, then wrap
 * " |timestamp| message" into a LoggingEvent at the mapped level.
 */
private LoggingEvent preparingLog4jRecord(LogRecord record) {
     String SEPARATOR = "||";
       String methodName = "defaultSyslogMessage";

        // A bundle already on the record wins; a lookup by name through TraceNLS is tried only
        // when none is attached.
        ResourceBundle resourceBundle = record.getResourceBundle();
        if (resourceBundle == null) {
            String resourceBundleName = record.getResourceBundleName();
            if (resourceBundleName != null) {
                try {
                    // A missing bundle is logged and processing continues with a null bundle,
                    // falling to the MessageUtils path below.
                    resourceBundle = TraceNLS.getResourceBundle(resourceBundleName, null);
                } catch (MissingResourceException exc) {
                    if (logger.isLoggable(java.util.logging.Level.FINER))
                        logger.logp(java.util.logging.Level.FINER, CLASS_NAME, "publish", 
                                        "Could not find resource bundle for resource bundle name: " 
                                + resourceBundleName + ". Continuing with processing");
                }
                if (logger.isLoggable(java.util.logging.Level.FINER))
                    logger.logp(java.util.logging.Level.FINER, CLASS_NAME, "publish",
                                    "Found resource bundle: "
                            + resourceBundle + ", using resource bundle name: " + resourceBundleName);
                    // The lookup result is stored back on the caller's record, so later formatting
                    // of the same record sees it.
                    record.setResourceBundle(resourceBundle);
            }
        }

        // format the record's timestamp
        String timestampAsString = getFullyFormattedTimestamp(record.getMillis());
        
        // get exception info
        ThrowableInformation logThrowableInfo =
            new ThrowableInformation(record.getThrown()); 
        
        // get class location info
        LocationInfo logLocationInfo =
            new LocationInfo(record.getThrown(), record.getSourceClassName()); 

        // get thread ID as a string
        String threadIdAsString = Integer.toString(record.getThreadID());

        String message = null;

        if (logger.isLoggable(java.util.logging.Level.FINER))
            if (record.getLevel().intValue() >= julThreshold.intValue())
                displayRecordForDebugBefore(record, record.getMessage(), timestampAsString);

        // With a bundle, SimpleFormatter.formatMessage looks the message up as a key and fills its
        // parameters, sending the full localized text.
        if (resourceBundle != null) {
            /*
             * We want the complete message to be sent to syslog not just
             * the message
             */
            message = sf.formatMessage(record);
        } else {
            /*
             * This is to handle messages with no message catalog associated with it.
             * The resource bundle is null.
             * 
             * Convert the parameter array into a List of strings so the
             * MessageUtils.message API can be used.
             */
            Object[] parameters = null;
            List<String> parametersList = null;

            // Null parameters become an empty list, so MessageUtils always receives a list.
            if (record.getParameters() == null) {
                parametersList = new ArrayList<String>(0);
            }
            else {
                parameters = record.getParameters();
                parametersList = new ArrayList<String>();

                for (int i = 0; i < parameters.length; i++) {
                    // Null elements become the text "null" rather than failing on toString.
                    String t = (parameters[i] == null) ? "null" : parameters[i].toString();
                    parametersList.add(t);
                }
            }

            // Uses the language stored under /user/lang in GlobalContext together with the raw
            // message text and the string parameters.
            try {
                // format the message with its parameters
                message = MessageUtils.message((String) GlobalContext.zget("/user/lang"),
                                               record.getMessage(),
                                               parametersList);
            } catch (Exception e) {
                // Any failure falls back to the raw text plus the parameters, e.g. message "Disk
                // full" with parameters sda and null gives "Disk full, [sda, null]".
                logger.logp(java.util.logging.Level.WARNING, CLASS_NAME, "publish", "Failed to extract record's user message: ", e);
                Object[] eparameters = parametersList.toArray();
                message = record.getMessage() + ", " + Arrays.toString(eparameters);
            }
        }        

        // This FINEST check has no threshold test, unlike the before-translation dump.
        if (logger.isLoggable(java.util.logging.Level.FINEST))
            displayRecordForDebugAfter(record, message, timestampAsString);

        // The leading space separates the tag written by the layout from the first bar.
        String syslogMessage = " |" 
                        + timestampAsString 
                        + "| " 
                        + message; 

        // Event time comes from the record's own millis, not the current time; ndc and properties
        // stay null.
        LoggingEvent log4JRecord = 
            new LoggingEvent(log4jRootLogger.getName(),
                            log4jRootLogger,
                            record.getMillis(),
                            toLog4JLevel(record.getLevel()),
                            syslogMessage,
                            threadIdAsString,
                            logThrowableInfo,
                            null, //ndc
                            logLocationInfo,
                            null); //properties

        return log4JRecord;        
}
    
   /**
    * Formats in the JVM default time zone, as Calendar.getInstance uses it.
    */
   private String getFullyFormattedTimestamp(long millis){
        String timeStamp = "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Serialises access to the shared formatter across threads and instances.
        synchronized (sdf) {
            timeStamp = sdf.format(cal.getTime());
        }
    
        return timeStamp;
   }
   /**
    * Matches level names ignoring case. Any value above 1000 maps to ERROR, and CONFIG and a
    * value of 850 map to INFO.
    */
   private org.apache.log4j.Level toLog4JLevel(java.util.logging.Level level) {
        // SEVERE > WARNING > INFO > CONFIG > FINE > FINER > FINEST
        // fatal > error > warn > info          > debug > trace > all
        
        if (level.getName().equalsIgnoreCase("SEVERE") 
            || level.intValue() > 1000
            ) 
            return org.apache.log4j.Level.ERROR;
        else if (level.getName().equalsIgnoreCase("WARNING")) 
            return org.apache.log4j.Level.WARN;
        else if (level.getName().equalsIgnoreCase("INFO") 
            || level.getName().equalsIgnoreCase("CONFIG") //CONFIG level
            || level.intValue() == 850)
            return org.apache.log4j.Level.INFO;
        else if (level.getName().equalsIgnoreCase("FINE")) 
            return org.apache.log4j.Level.DEBUG;
        else if (level.getName().equalsIgnoreCase("FINER")) 
            return org.apache.log4j.Level.TRACE;
        else if (level.getName().equalsIgnoreCase("FINEST")) 
            return org.apache.log4j.Level.ALL;
        else if (level.getName().equalsIgnoreCase("ALL")) 
            return org.apache.log4j.Level.ALL;
        
        // Reached by levels not matched above, so a custom level valued 950 maps to WARN while one
        // valued 1100 maps to ERROR.
        return org.apache.log4j.Level.WARN;  //the default
    } 
}
