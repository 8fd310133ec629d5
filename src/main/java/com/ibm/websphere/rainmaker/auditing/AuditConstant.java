/*
 * Names and separators of the audit record format: a record is "Key = Value" pairs joined by " |
 * ", which AuditLogger builds for syslog and AuditDataHandler splits when reading. The lowercase
 * filter names are the keys used both in filter maps and in the JSON maps built by
 * AuditDataHelper.
 */
package com.ibm.websphere.rainmaker.auditing;

public class AuditConstant {
	public static final String STRING_FIELD_SEPARATOR = "|";
	public static final String STRING_KV_SEPARATOR = "=";
	public static final String STRING_TIMESTAMP = "TimeStamp";
	public static final String STRING_TIMESTAMP_LONG = "TimeStampLong";
	public static final String STRING_REQUEST_IP = "RequestIP";
	public static final String STRING_MESSAGE = "Message";
	public static final String STRING_EVENT = "Event";
	public static final String STRING_ACTION = "Action";
	public static final String STRING_OWNER_ID = "OwnerID";
	public static final String STRING_OBJECT = "Object";
	public static final String STRING_RESULT = "Result";
	
	/**
	 * AuditLogger joins syslog fields with the spaced separator. The parser splits on the bare
	 * characters and trims each part, so spacing makes no difference when reading.
	 */
	public static final String STRING_FIELD_SEPARATOR_WITH_SPACE = " " + STRING_FIELD_SEPARATOR + " ";
	public static final String STRING_KV_SEPARATOR_WITH_SPACE = " " + STRING_KV_SEPARATOR + " ";
	
	public static final String STRING_FILTER_START = "start";
	public static final String STRING_FILTER_END = "end";
	/**
	 * Each filter key is its record key in lower case, for example "ownerid" and "requestip".
	 */
	public static final String STRING_FILTER_OWNER_ID = STRING_OWNER_ID.toLowerCase();
	public static final String STRING_FILTER_REQUEST_IP = STRING_REQUEST_IP.toLowerCase();
	public static final String STRING_FILTER_ACTION = STRING_ACTION.toLowerCase();
	public static final String STRING_FILTER_EVENT = STRING_EVENT.toLowerCase();
	public static final String STRING_FILTER_OBJECT = STRING_OBJECT.toLowerCase();
	public static final String STRING_FILTER_MESSAGE = STRING_MESSAGE.toLowerCase();
	
}
