package com.ibm.websphere.rainmaker.logging;

import com.ibm.websphere.rainmaker.auditing.AuditLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import zero.core.context.GlobalContext;
import zero.core.logging.LogFormatter;

/**
 * <p>
 * LooksLikeWasFormatter converts LogRecords into a format that looks like the format used by WAS trace. Here is an
 * example:
 * </p>
 * <pre>
 * [2006-07-07 17:01:13:438 EDT] 00000212 SOAPConnecto 3   ??     &lt;init&gt; SOAPHTTPConnection:  UNKNOWN
 *
 * 1. Timestamp -- always use the time zone so that the offset from GMT is present.
 * 2. Thread information -- 8 chars
 * 3. Class information -- 13 chars: the last part of the logger name, or in compact mode the last part
 *            of the source class name (for groovy, the filename of the .groovy file); if no source
 *            classname is set, then settle for the logger name
 * 4. trace level -- one char: O R E W I C A 1 2 3 &gt; &lt; Z
 * 5. source class name -- not shown in compact mode; the logger name if no source class name is set.
 * 6. method name
 * 
 * if the log record includes a Throwable, then the stack trace is printed after the message and parameters.
 * </pre> 
 */
public class LooksLikeWASFormatter extends LogFormatter {
    
    /**
     * The class name for this implementation.  Properties are looked up under this name
     * when the runtime class has none.
     */
    private static final String CLASS_NAME = LooksLikeWASFormatter.class.getName();

    /**
     * Line separator appended after each formatted message.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Property name override for format in which dates are represented.
     */
    private static final String DATEFMT_CHANGE_PROP = "dateFormat";

    /** WAS Date format thing. */
    private static final String DATEFMT_DEF = "yyyy-MM-dd HH:mm:ss:SSS zzz";

    /**
     * The property to determine if the default timezone should be used or not.
     */
    private static final String ZONE_CHANGE_PROP = "timezone";
    
    /**
     * Property name override for the number of characters allocated
     * to the class name.
     */
    private static final String CLASS_LEN_CHANGE_PROP = "classLen";

    /** Default number of characters allocated to the class name. */
    private static final int CLASS_LEN_DEF = 13;

    /** null class name format. */
    private static final String CLASS_NAME_FMT_NULL = "";

    /**
     * Property name override for the number of characters allocated
     * to the thread id.
     */
    private static final String THREAD_LEN_CHANGE_PROP = "threadLen";

    /** Default number of digits allocated to the thread id. */
    private static final int THREAD_LEN_DEF = 8;

    /** null thread name format. */
    private static final String THREAD_NAME_FMT_NULL = "";

    /**
     * The property to determine if the fake date should be used or not.
     * This is useful for debugging purposes of specific environments.
     */
    private static final String FAKE_DATE_CHANGE_PROP = "fakeDate";

    /** The default value for should we use the fake date. */
    private static final boolean FAKE_DATE_DEF = false;

    /**
     * The fake date to use: the epoch.
     */
    private static final Date FAKE_DATE = new Date(0);

    /**
     * The property to determine if the final message should be treated as a MessageFormat pattern or not.
     */
    private static final String FMT_MSG_CHANGE_PROP = "fmtMsg";

    /** The default value for should we format the message. */
    private static final boolean FMT_MSG_DEF = true;

    /**
     * When true, the message is used as a key into the record's resource bundle; a missing key
     * falls back to the raw message.
     */
    private static final String USE_RESOURCE_PROP = "useResource";

    private static final boolean USE_RESOURCE_DEF = true;

    /**
     * When true and the bundle lookup succeeds, the key and a space go in front of the localized
     * text.
     */
    private static final String SHOW_KEY_PROP = "showKey";

    private static final boolean SHOW_KEY_DEF = false;

    /**
     * The property to determine if the trace should be formatted as a compact or not.
     */
    private static final String COMPACT_PROP = "compact";

    /** The default value for should we use the compact format. */
    private static final boolean COMPACT_DEF = false;
    
    /** The system level to equate with stdout */
    private static Level fsStdout = null;

    /** The system level to equate with stderr */
    private static Level fsStderr = null;

    /**
     * Our DateFormatter.
     */
    private DateFormat dateFmt;
    /**
     * Built in the constructor; empty when the configured length is 0 or less, which drops that
     * column.
     */
    private String threadFmt;
    private String classFmt;
    private boolean useFakeDate;
    private boolean fmtMsgOrNot;
    
    private boolean useResource;
    private boolean showKey;
    private boolean compact;
    
    /** Items to write to the banner. */
    private static String bannerPrelude; // set in the static initializer; stays null if that fails.
    private static String bannerCoda ; // set in the static initializer; stays null if that fails.

    /**
     * Constructor.
     */
    public LooksLikeWASFormatter() {
        super();
        LogManager manager= LogManager.getLogManager();

        String dateFmtName = getProp(manager, DATEFMT_CHANGE_PROP);
        if (null == dateFmtName) {
            dateFmtName = DATEFMT_DEF;
        }
        // An empty dateFormat value gives an empty timestamp, and getLinePrefix then omits the
        // brackets.
        dateFmt = new SimpleDateFormat(dateFmtName);

        String timezone = getProp(manager,ZONE_CHANGE_PROP);
        if (null != timezone) {
            // Without a timezone property, SimpleDateFormat uses the JVM default zone.
            dateFmt.setTimeZone(TimeZone.getTimeZone(timezone));
        }

        int classLen = CLASS_LEN_DEF;
        String classLenStr = getProp(manager, CLASS_LEN_CHANGE_PROP);
        if (null != classLenStr) {
            // A non-numeric value keeps the default.
            try { classLen = Integer.parseInt(classLenStr); } catch (NumberFormatException e) { /* ignore */ }
        }
        // Example: classLen 13 gives %-13.13s, which pads short names and cuts SOAPConnection to
        // SOAPConnectio.
        if (classLen > 0) { classFmt = "%-" + classLen + "." + classLen + "s"; }
        else { classFmt = CLASS_NAME_FMT_NULL; }

        // nothing in front so that leading 0's are not clipped...
        int threadLen = THREAD_LEN_DEF;
        String threadLenStr = getProp(manager, THREAD_LEN_CHANGE_PROP);
        if (null != threadLenStr) {
            try { threadLen = Integer.parseInt(threadLenStr); } catch (NumberFormatException e) { /* ignore */ }
        }
        // Example: threadLen 8 gives %08d, so thread id 530 prints as 00000530.
        if (threadLen > 0) { threadFmt = "%0" + threadLen + "d"; }
        else { threadFmt = THREAD_NAME_FMT_NULL; }

        String fakeDateStr = getProp(manager, FAKE_DATE_CHANGE_PROP);
        if (null != fakeDateStr) {
            useFakeDate = Boolean.parseBoolean(fakeDateStr);
        } else {
            useFakeDate = FAKE_DATE_DEF;
        }

        String fmtMsgStr = getProp(manager, FMT_MSG_CHANGE_PROP);
        if (null != fmtMsgStr) { fmtMsgOrNot = Boolean.parseBoolean(fmtMsgStr); }
        else { fmtMsgOrNot = FMT_MSG_DEF; }
        
        String temp = getProp(manager, USE_RESOURCE_PROP);
        if (null != temp) { useResource = Boolean.parseBoolean(temp); }
        else { useResource = USE_RESOURCE_DEF; }
        
        temp = getProp(manager, SHOW_KEY_PROP);
        if (null != temp) { showKey = Boolean.parseBoolean(temp); }
        else { showKey = SHOW_KEY_DEF; } 
        
        
        temp = getProp(manager, COMPACT_PROP);
        if (null != temp) { compact = Boolean.parseBoolean(temp); }
        else { compact = false; } 
        
        
    } // constructor

    /**
     * Looks up the runtime class name first, then LooksLikeWASFormatter, so a subclass inherits
     * any setting it doesn't override.
     */
    private String getProp(LogManager manager, String propName) {
        String ret = manager.getProperty(getClass().getName()+"."+propName);
        if (null == ret) {
            ret = manager.getProperty(CLASS_NAME+"."+propName);
        }
        return ret;
    } // getProp

    /**
     * Return the date that should be used for logging.
     * @param rec The LogRecord from which we'd like the Date (time stamp.)
     * @return the Date.
     */
    private Date getDate(LogRecord rec) {
        // With fakeDate on, every line carries the epoch, so timestamps don't differ between runs.
        return ( useFakeDate ? FAKE_DATE : new Date(rec.getMillis()) );
    } // getDate

    /*
     * Given an input logrecord, calculate the line prefix, the timestamp and the thread id.
     */
    private String getLinePrefix(LogRecord rec) {

        String linePrefix = null;

        String tmStr = dateFmt.format(getDate(rec));
        if (tmStr.length() > 0) {
            linePrefix = "[" + tmStr +"] ";
        } else {
            linePrefix = "";
        } //  if there is a timestamp string

        // This is the id of the thread running format, not the LogRecord's thread ID; they differ
        // when records are formatted on another thread.
        Thread t = Thread.currentThread();
        String threadNumber = String.format(threadFmt, Long.valueOf(t.getId()));
        if (threadNumber.length() > 0) {
            linePrefix += threadNumber;
            linePrefix += " ";
        }
        return linePrefix;
    } // getLinePrefix

    /**
     * Setter for the formatOrNot.
     * @param format Whether or not to treat the message as a printf-type string and try to awkwardly format it.
     */
    public void setFmtOrNot(boolean format) {
        fmtMsgOrNot = format;
    } // setFmtOrNot

	/**
	 * Synchronized because the shared SimpleDateFormat is not thread-safe.
	 */
	@Override
    public synchronized String format(LogRecord rec) {
	    StringBuilder timestamp = new StringBuilder();

	    if (compact) { formatPrefixCompact(timestamp, rec); }
	    else { formatPrefixNotCompact(timestamp, rec); }
	    timestamp.append(formatMessage(rec));
	    timestamp.append(NEWLINE);
	    
	    Throwable t = rec.getThrown();
	    if ( null != t ) {
            StringWriter sw = new StringWriter();
            PrintWriter jpw = new PrintWriter(sw);
            // The full stack trace is appended after the message line, unfiltered.
            t.printStackTrace(jpw);
            jpw.flush();
            timestamp.append(sw.toString());
	    }
	    
	    return timestamp.toString();
	} // format

    /*
     * Format the compact prefix
     * compact is the old non-WAS style.
     */
    private void formatPrefixCompact(StringBuilder timestamp, LogRecord rec) {
        String token1 = mapLevelToType(rec);
        String token2 = rec.getSourceClassName();
        if (null == token2) { token2 = rec.getLoggerName(); }
        String token3 = rec.getSourceMethodName();
        if ( null == token3 ) { token3 = ""; }

        // just get the className without the package.
        // for groovy, get the filename if possible.
        String shortName = token2.substring(token2.lastIndexOf('.') + 1);
        if (shortName.length() == 0) { shortName = "?"; }

        // Groovy scripts report a file path whose last dot segment is groovy; the short name then
        // becomes the file name. Example: scripts/app/run.groovy gives run.groovy.
        if (shortName.equals("groovy")) {
            int indexA = token2.lastIndexOf('/');
            int indexB = token2.lastIndexOf('\\');
            // Whichever separator comes last wins, so both / and \ paths work.
            indexA = (indexA < indexB) ? indexB : indexA;
            shortName = (indexA >= 0 ) ? token2.substring(indexA+1) : token2;
        }

        String linePrefix = getLinePrefix(rec);
        timestamp.append(linePrefix);

        shortName = String.format(classFmt, shortName);
        // An empty classFmt yields an empty string, so the column and its space are both dropped.
        if (shortName.length() > 0) { timestamp.append(shortName).append(" "); }
        timestamp.append(token1);
        timestamp.append("  ");
        timestamp.append(token3);
        timestamp.append(" ");
        
    } // formatPrefixCompact


    /*
     * Format the non-compact prefix.
     * Non-compact is the WAS style.
     */
    private void formatPrefixNotCompact(StringBuilder timestamp, LogRecord rec) {
        String token1 = mapLevelToType(rec);

        String token2 = rec.getSourceClassName();
        String token3 = rec.getSourceMethodName();
        String token4 = rec.getLoggerName();

        // A missing source class falls back to the logger name, then to empty.
        if ( null == token2 ) {
            token2 = ( null == token4 ) ? "" : token4;
        }
        token3 = ( null == token3 ) ? "" : token3;
        token4 = ( (null == token4) || (token4.length() == 0) ) ?  "?" : token4;

        // Keeps only the last dot segment: a.b.Foo gives Foo; a name ending in a dot gives ?.
        token4 = token4.substring(token4.lastIndexOf('.') + 1);
        if (token4.length() == 0) { token4 = "?"; }

        String linePrefix = getLinePrefix(rec);
        timestamp.append(linePrefix);

        token4 = String.format(classFmt, token4);
        if (token4.length() > 0) {
            timestamp.append(token4).append(" ");
        }
        timestamp.append(token1);
        timestamp.append(" ");
        timestamp.append(token2);
        timestamp.append(" ");
        timestamp.append(token3);
        timestamp.append(" ");
    } // formatPrefixNotCompact

    /**
     * Converts the LogRecord level into WAS type levels (O=stdout, R=stderr, E=error, W=warn, I=info, C=config,
     * A=audit, 1=level_1, 2=level_2, 3=level3, >-entry, <-exit, Z=unknown)
     */
    private static String mapLevelToType(LogRecord rec){
    	String ret = null;
		
    	Level level = rec.getLevel();
    	
        // Lazily initialize the level that is used to determine if this is an error or
        // not.
        if (fsStderr == null) {
            fsStdout = Level.parse("STDOUT");
            fsStderr = Level.parse("STDERR");
        }
    	
    	// Levels are compared by identity, so a different Level object with the same value falls
    	// through to Z.
    	if (AuditLevel.AUDIT == level) { ret = "A"; }
    	else if (Level.SEVERE == level) { ret = "E"; }
    	else if (Level.WARNING == level) { ret = "W"; }
    	else if (Level.INFO == level) { ret = "I"; }
    	else if (Level.CONFIG == level) { ret = "C"; }
    	else if ( Level.FINE == level ) { 
    		// 1, unless this is a log recorded to SystemOut or SystemErr
    		String loggerName = rec.getLoggerName();
    		// FINE records from the SystemOut and SystemErr loggers show as O and R instead of 1.
    		if ( null != loggerName ) {
    			if ( loggerName.equals("SystemOut") ) {
    				ret = "O";
    			} else if ( loggerName.equals("SystemErr") ) {
    				ret = "R";
    			}
    		} // if there is a logger name
    		if (null == ret) { ret = "1"; } // no logger name
    	} else if ( Level.FINER == level ) { 
			// 2, unless we can tell this is a ">" or "<"
    		String msg = rec.getMessage();
    		if ( null != msg) {
    			// Matches anywhere in the text, so a message such as Exiting also counts as exit.
    			if ( ( msg.indexOf("Entry") != -1 ) ||
    			     ( msg.indexOf("ENTRY") != -1 ) ) {
    				ret = ">";
    			} else if ( ( msg.indexOf("Exit") != -1 ) ||
    					    ( msg.indexOf("RETURN") != -1) ) {
    				ret = "<";
    			}
    		} // has a message
			if (null == ret) { ret = "2"; } // not entry, not exit
    	} else if ( Level.FINEST == level ) { 
    		ret = "3";
    	} 
        else if ( fsStdout == level ) { ret = "O"; }
    	else if (fsStderr == level ){ ret = "R"; }
    	
		if (null == ret) { 
    	    ret = "Z"; // for some reason, no known level was given
    	}
    	
    	return ret;
    } // mapLevelToType

    /**
     * Return the localized String representation of the code the LogRecord contains,
     * substituting arguments where necessary.
     * @param record The LogRecord under consideration.
     */
	@Override
    public synchronized String formatMessage(LogRecord record) {

		String format = record.getMessage();
        String key = "";
		ResourceBundle catalog = null;
		if (useResource) {
		    // With useResource false the bundle is skipped and the raw message is used.
		    catalog = record.getResourceBundle();
		}
        if (catalog != null) {
            // Do a little exception handling in case the resource
            // bundle is malformed.
            try {
                String res;
                res = catalog.getString(format);
                if (showKey) {
                    key = format + " ";
                }
                format = res;
            } catch (MissingResourceException ex) {
                // Keep going using the raw string.
            }
        }

        try {
            Object parameters[] = record.getParameters();
    
            // Avoid formatting if there are no parameters.
            if (parameters == null || parameters.length == 0) {
                // With no parameters the text is returned as is, so braces in it are never treated
                // as placeholders.
                return key+format;
            }

            // now for the hacks....
            // first, if we are messing with the format string, find sort-of real ones....
            boolean fmtThis = false;
            if (fmtMsgOrNot) {
                int offset = 0;
                int lenMsg = format.length();
                // MessageFormat is used only if some { is directly followed by a digit, as in
                // Loaded {0} files; {name} or a trailing { does not count.
                while ( (!fmtThis) && (offset >= 0) ) {
                    offset = format.indexOf("{", offset);
                    if ( offset >= 0 ) {
                        offset++;
                        if ( (offset < lenMsg) && Character.isDigit(format.charAt(offset)) ) { fmtThis = true; }
                    }
                } // while
            } // fmtMsgOrNot
            
            
            if (fmtThis) {
                return key+java.text.MessageFormat.format(format, parameters);
            } else {
                // Otherwise each parameter follows after a space: message Loaded with parameters 3
                // and 4 gives Loaded 3 4.
                StringBuilder buff = new StringBuilder();
                buff.append(format);
                for (int i = 0; i < parameters.length; i++) {
                    buff.append(" ");
                    buff.append(parameters[i].toString());
                }
                return key+buff.toString();
            }
        } catch( Exception ex) {
            // Any failure returns the raw message, without the key or the localized text.
            return record.getMessage();
        }
    } // formatMessage

	@Override
    public String getHead(Handler arg0) {
	    try {
	        StringBuilder bld = new StringBuilder();
	        
	        // A failed static initializer leaves these null, and the header is empty.
	        if ((bannerPrelude == null) || (bannerCoda == null)) {
	            return "";
	        }
	        
	        bld.append(bannerPrelude);
	        // Trace levels are read on each call, so the header shows the setting in effect when
	        // the handler starts writing.
	        bld.append("Current trace specification: " + GlobalContext.zget("/config/logging/levels"));
	        bld.append(bannerCoda);

	        return bld.toString();
	    } catch (Throwable ex) {
	        return "";
	    }
    } // getHead
	
	static {
	    // Built once when the class loads; any exception leaves both banner parts null.
	    try {
	        String lineSep = System.getProperty("line.separator");
	        
	        StringBuilder bld = new StringBuilder();
	        bld.append("************ Start Display Current Environment ************" + lineSep);
	        bld.append("IBM WebSphere DataPower XC10 Appliance version number is " + GlobalContext.zget("/config/rainmaker/version") + lineSep);
	        bld.append("Java Version = " + System.getProperty("java.fullversion") + ",");
	        bld.append("Java Compiler = " + System.getProperty("java.compiler") + ",");
	        bld.append("Java VM name = " + System.getProperty("java.vm.name") + lineSep);
	        bld.append("Application home = " + GlobalContext.zget("/config/root") + lineSep);
	        bld.append("Disk root =  " + GlobalContext.zget("/config/rainmaker/disk/root") + lineSep);
	        
	        bannerPrelude = bld.toString();
	        
	        bld = new StringBuilder();
	        bld.append(lineSep + "************ End Display Current Environment ************" + lineSep);
	        
	        bannerCoda = bld.toString();

	    } catch (Exception ex) {
	        // do nothing on failure to set the banner
	    }
	}

}  // LooksLikeWASFormatter
