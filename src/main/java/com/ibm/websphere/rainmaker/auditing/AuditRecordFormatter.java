/*
 * Turns audit log records into text. The JDK logging framework calls format, which reads the
 * record's seven parameters into an AuditUnit stamped with the current time and passes it to
 * formatAuditUnit, which builds a pipe-separated "Name = value" line. formatAuditUnitToCSV writes
 * the same fields as one CSV row, quoting each field and doubling any embedded quotes through
 * escapeDoubleQuote. Both static formatters share the single TIMESTAMP_FORMAT instance, and
 * AuditUnit's toString and toCSVString delegate to them.
 */
package com.ibm.websphere.rainmaker.auditing;

import com.ibm.websphere.rainmaker.logging.LogFileConstant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Logger handler used to convert an audit log record to a string representation
 * 
 * Note: This class used by Audit module. DO NOT depend on LogUtil in this class
 * 
 */
public class AuditRecordFormatter extends Formatter {
	//Jan 22 2015 17:00:00 EDT
	private final static String STRING_TIMESTAMP_FORMAT = "MMM dd yyyy HH:mm:ss z";
	/**
	 * Shared by all callers; the pattern gives the abbreviated month, day, year, 24-hour time and
	 * zone name, using the default locale and time zone.
	 */
	public final static DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(STRING_TIMESTAMP_FORMAT);
	
	@Override
	/*
	 * Format an audit log record using the specified format.
	 */
    public synchronized String format(LogRecord pLogRecord) {
		// The stamp is the time of formatting, not the LogRecord's own time.
		Date logTime = new Date ();
		AuditUnit auditInformation = null; 

		// Any other parameter count leaves auditInformation null, so the record prints as just a
		// line separator. Parameters 0 to 2 are read with toString and must not be null;
		// parameters 3 to 6 may be null.
		if ( pLogRecord.getParameters().length == 7 ) {
			String requestIP = pLogRecord.getParameters()[0].toString();
			String OwnerID = pLogRecord.getParameters()[1].toString();
			String event = pLogRecord.getParameters()[2].toString();
			String action = pLogRecord.getParameters()[3] == null ? null : pLogRecord.getParameters()[3].toString();
			String Object = pLogRecord.getParameters()[4] == null ? null : pLogRecord.getParameters()[4].toString();
			// Parameter 5 must be a HashMap of strings; any other type throws ClassCastException
			// here.
			HashMap<String,String> result = pLogRecord.getParameters()[5] == null ? null : (HashMap<String,String>)pLogRecord.getParameters()[5];
			String message = pLogRecord.getParameters()[6] == null ? null : pLogRecord.getParameters()[6].toString();
			auditInformation = new AuditUnit (logTime, requestIP, OwnerID, event, action, Object, result, message);
		} 
		return formatAuditUnit(auditInformation) + LogFileConstant.LINE_SEPARATOR;
	}
	
	/**
	 * Writes the fields in a fixed order (TimeStamp, TimeStampLong, RequestIP, OwnerID, Object,
	 * Action, Event), separated by " | ", and a null field prints as "null". Message and result
	 * entries follow only when they are non-blank, e.g. "... | Event = login | Message = ok |
	 * status = Success".
	 */
	public static String formatAuditUnit (AuditUnit auditInformation) {
		if ( auditInformation == null ) {
			return "";
		}
		StringBuilder info = new StringBuilder ();

		info.append("TimeStamp");
		info.append(" = ");
		info.append(TIMESTAMP_FORMAT.format(auditInformation.getTimeStamp()));
		info.append(" | ");
		
		info.append("TimeStampLong");
		info.append(" = ");
		info.append(String.valueOf(auditInformation.getTimeStamp().getTime()));

		info.append(" | ");
		info.append("RequestIP");
		info.append(" = ");
		info.append(auditInformation.getRequestIP());

		info.append(" | ");
		info.append("OwnerID");
		info.append(" = ");
		info.append(auditInformation.getOwnerID());
		
		info.append(" | ");
		info.append("Object");
		info.append(" = ");
		info.append(auditInformation.getObject());
		
		info.append(" | ");
		info.append("Action");
		info.append(" = ");
		info.append(auditInformation.getAction());
		
		info.append(" | ");
		info.append("Event");
		info.append(" = ");
		info.append(auditInformation.getEvent());
		
		if (auditInformation.getMessage() != null && auditInformation.getMessage().trim().length() > 0) {
			info.append(" | ");
			info.append("Message");
			info.append(" = ");
			info.append(auditInformation.getMessage());
		}
		
		if(auditInformation.getResult() != null) {
			HashMap<String, String> result = auditInformation.getResult();
			// Entries come out in HashMap iteration order, which is neither sorted nor insertion
			// order.
			for(String name : result.keySet()) {
				String value = result.get(name);
				if(value != null && value.trim().length() > 0) {
					info.append(" | ");
					info.append(name);
					info.append(" = ");
					info.append(value);
				}
			}
		}
		return info.toString();
	}
	
	/**
	 * Writes seven quoted fields, each followed by a comma. Then come the quoted message or
	 * nothing, a comma, and the quoted result map's toString or nothing. With no message and no
	 * result, the row ends in ",," right after the event column.
	 */
	public static String formatAuditUnitToCSV (AuditUnit auditInformation) {
		StringBuilder info = new StringBuilder ();
		info.append('"');
		info.append(escapeDoubleQuote(TIMESTAMP_FORMAT.format(auditInformation.getTimeStamp())));
		info.append('"');
		info.append(',');
		
		info.append('"');
		info.append(escapeDoubleQuote(Long.toString(auditInformation.getTimeStamp().getTime())));
		info.append('"');
		info.append(',');
		info.append('"');
		info.append(escapeDoubleQuote(auditInformation.getRequestIP()));
		info.append('"');
		info.append(',');
		info.append('"');
		info.append(escapeDoubleQuote(auditInformation.getOwnerID()));
		info.append('"');
		info.append(',');
		
		info.append('"');
		info.append(escapeDoubleQuote(auditInformation.getObject()));
		info.append('"');
		info.append(',');
		info.append('"');
		info.append(escapeDoubleQuote(auditInformation.getAction()));
		info.append('"');
		info.append(',');
		
		info.append('"');
		info.append(escapeDoubleQuote(auditInformation.getEvent()));
		info.append('"');
		info.append(',');
		
		if (auditInformation.getMessage() != null && auditInformation.getMessage().trim().length() > 0) {
			info.append('"');
			info.append(escapeDoubleQuote(auditInformation.getMessage()));
			info.append('"');
		}
		info.append(',');

		if(auditInformation.getResult() != null) {
			info.append('"');
			info.append(escapeDoubleQuote(auditInformation.getResult().toString()));
			info.append('"');
		}
		return info.toString();
	}

	/**
	 * Escape double quotes for CSV output by replacing each double quote
	 * with 2 double quotes
	 * 
	 * @param context the text to escape
	 * 
	 */
	private static String escapeDoubleQuote (String context) {		
		// Each quote is written twice, so a"b becomes a""b, which is how CSV represents a quote
		// inside a quoted field.
		final StringBuilder sb = new StringBuilder ();
		final int len = context.length ();
		for ( int idx = 0; idx < len; idx++ ) {
			if ( context.charAt(idx) != '"' ) {
				sb.append (context.charAt(idx));
			} else {
				sb.append ('"');
				sb.append (context.charAt(idx));				
			}
		}
		return sb.toString ();		
	}	
}
