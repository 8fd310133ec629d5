package com.ibm.bedrock.logging;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class SyslogFormatter extends Formatter {

	private Map<Level, Integer> levelToSeverityTranslator;
	
	private int facility = DEFAULT_FACILITY;
	private String logLabel = DEFAULT_LOG_LABEL;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	public static final int DEFAULT_FACILITY = 17;
	public static final int DEFAULT_SEVERITY = 6;
	public static final String DEFAULT_LOG_LABEL = "APPLICATION";
	
	public static final int SEVERE_SEVERITY_DEFAULT = 3;
	public static final int WARNING_SEVERITY_DEFAULT = 4;
	public static final int INFO_SEVERITY_DEFAULT = 6;
	public static final int CONFIG_SEVERITY_DEFAULT = 6;
	public static final int FINE_SEVERITY_DEFAULT = 7;
	public static final int FINER_SEVERITY_DEFAULT = 7;
	public static final int FINEST_SEVERITY_DEFAULT = 7;
	
	public static final String SEVERE_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.severeSeverity";
	public static final String WARNING_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.warningSeverity";
	public static final String INFO_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.infoSeverity";
	public static final String CONFIG_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.configSeverity";
	public static final String FINE_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.fineSeverity";
	public static final String FINER_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.finerSeverity";
	public static final String FINEST_SEVERITY_PROPERTY_NAME = "com.ibm.bedrock.finestSeverity";
	public static final String FACILITY_PROPERTY_NAME = "com.ibm.bedrock.facility";
	public static final String APPLICATION_LOG_LABEL_PROPERTY_NAME = "com.ibm.bedrock.applicationLogLabel";
	/*
	 * Severity Codes
		Integer value     Severity
		   0              Emergency: system is unusable.
		   1              Alert: action must be taken immediately.
		   2              Critical: critical conditions.
		   3              Error: error conditions.
		   4              Warning: warning conditions.
		   5              Notice: normal but significant condition.
		   6              Informational: informational messages.
		   7              Debug: debug-level messages.
	 */

	public SyslogFormatter() {
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		initLevelToSeverityTranslator();
	}
	
	@Override
	public String format(LogRecord record) {
		String message = formatMessage(record);
		int severity = translateLevelToSeverity(record.getLevel());
		int pri  = facility * 8 + severity;
		String timestamp = df.format(Long.valueOf(record.getMillis()));
		StringBuffer exceptionWriter = new StringBuffer();
		Throwable thrown = record.getThrown();
		if (thrown != null) {
			exceptionWriter.append("Exception message: "+ thrown.getMessage() + ": stack trace: ");
			StackTraceElement[] stack = thrown.getStackTrace();
			StackTraceElement element;
			for (int i=stack.length-1;i>=0;i--) {
				element = stack[i];
				exceptionWriter.append(element.getClassName() + "(" + element.getFileName() + ":" + element.getLineNumber() + "); ");
			}
		}
		/*
		 * syslog-ng valid logging example:
		 * <134>1 2010-10-08T14:48:55.123456Z 127.0.0.1 MyApplication - - - This is a free-form message that provides information about the event.
		 * <Pri>1 date host-or-ip application - - - message text
		 */
		return "<" + pri + ">1 " + timestamp + " "
			    + "localhost " + logLabel + " - - " + "- " + message + exceptionWriter + '\u0000';
	}

	private void initLevelToSeverityTranslator() {
		/*
		 * Allow configuration.
		 */
		LogManager lm  = LogManager.getLogManager();
		String severeSeverityString = lm.getProperty(SEVERE_SEVERITY_PROPERTY_NAME);
		String warningSeverityString = lm.getProperty(WARNING_SEVERITY_PROPERTY_NAME);
		String infoSeverityString = lm.getProperty(INFO_SEVERITY_PROPERTY_NAME);
		String configSeverityString = lm.getProperty(CONFIG_SEVERITY_PROPERTY_NAME);
		String fineSeverityString =  lm.getProperty(FINE_SEVERITY_PROPERTY_NAME);
		String finerSeverityString = lm.getProperty(FINER_SEVERITY_PROPERTY_NAME);
		String finestSeverityString = lm.getProperty(FINEST_SEVERITY_PROPERTY_NAME);
		String facilityString = lm.getProperty(FACILITY_PROPERTY_NAME);
		String logLabelString = lm.getProperty(APPLICATION_LOG_LABEL_PROPERTY_NAME);
		/*
		 * A missing entry in configuration causes the default to be used.
		 */
		int severeSeverity = (severeSeverityString == null ? SEVERE_SEVERITY_DEFAULT : Integer.parseInt(severeSeverityString));
		int warningSeverity = (warningSeverityString == null ? WARNING_SEVERITY_DEFAULT : Integer.parseInt(warningSeverityString));
		int infoSeverity = (infoSeverityString == null ? INFO_SEVERITY_DEFAULT : Integer.parseInt(infoSeverityString));
		int configSeverity = (configSeverityString == null ? CONFIG_SEVERITY_DEFAULT : Integer.parseInt(configSeverityString));
		int fineSeverity = (fineSeverityString == null ? FINE_SEVERITY_DEFAULT : Integer.parseInt(fineSeverityString));
		int finerSeverity = (finerSeverityString == null ? FINER_SEVERITY_DEFAULT : Integer.parseInt(finerSeverityString));
		int finestSeverity = (finestSeverityString == null ? FINEST_SEVERITY_DEFAULT : Integer.parseInt(finestSeverityString));
		facility = (facilityString == null ? DEFAULT_FACILITY : Integer.parseInt(facilityString));
		logLabel = (logLabelString == null ? DEFAULT_LOG_LABEL : logLabelString);
		
		levelToSeverityTranslator = new HashMap<Level, Integer>();
		levelToSeverityTranslator.put(Level.SEVERE, severeSeverity);
		levelToSeverityTranslator.put(Level.WARNING, warningSeverity);
		levelToSeverityTranslator.put(Level.INFO, infoSeverity);
		levelToSeverityTranslator.put(Level.CONFIG, configSeverity);
		levelToSeverityTranslator.put(Level.FINE, fineSeverity);
		levelToSeverityTranslator.put(Level.FINER, finerSeverity);
		levelToSeverityTranslator.put(Level.FINEST, finestSeverity);
	}
	
	private int translateLevelToSeverity(Level leverel) {
		Integer severity = levelToSeverityTranslator.get(leverel);
		if (severity == null) {
			return DEFAULT_SEVERITY;
		} else {
			return severity.intValue();
		}
	}
}
