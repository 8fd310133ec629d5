/*
 * Static entry points to the audit subsystem. audit writes a record through the shared
 * AuditLoggerHelper logger, taking the requester, address and event name from GlobalContext. The
 * getAuditData methods normalize the filter map in place with _generateTimeFilter and then read
 * records through AuditDataHandler, and getAuditDataInJSON turns those records into maps. The save
 * methods write a list as text lines or as CSV and close the stream they are given. signAuditLog
 * runs AuditSigner through key loading, signing and saving.
 */
package com.ibm.websphere.rainmaker.auditing;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import zero.core.context.GlobalContext;

public class AuditDataHelper {
	
	public static void audit(String action, String object, String message) {
		// Passes an empty raw map, so no extra parameters are recorded.
		audit(action, object, message, new HashMap());
	}
	
	/**
	 * Log audit (using default logger)
	 * 
	 */
	public static void audit(String action, String object, String message, Map<?,?> parameters) {
		// The owner is the authenticated remote user, then the session username, then "system";
		// the variable ip holds this owner, not an address.
		String ip = (String) GlobalContext.zget("/request/subject/remoteUser");
		
		if (ip==null) {
			ip = (String) GlobalContext.zget("/event/session/username", "system");
		}
		
		// Outside a request the address defaults to "local" and the event name to "startDaemon".
		String requestIP = (String) GlobalContext.zget("/request/remoteAddress", "local");  
		String event = (String) GlobalContext.zget("/event/_name", "startDaemon");
		
		// Uses the AuditLogger overload that takes caller-supplied values; it also forwards the
		// record to syslog when syslog is enabled.
		AuditLoggerHelper.alogger.audit(requestIP, ip, event, action, object, parameters, message);
	}
	
	/**
	 * Get audit data and return as an arraylist proxy
	 * 
	 * @return
	 */
	public static ArrayList<AuditUnit> getAuditDataProxy(String directory) {
		// With an empty map _generateTimeFilter returns at once, and readAuditDirectory applies
		// its own whole-range defaults.
		return getAuditDataProxy(directory, new HashMap<String, String>());
	}
	
	/**
	 * Reads from the given directory, whereas getAuditData reads the audit file handler's home
	 * directory. Returns null when the path is not a directory.
	 */
	public static ArrayList<AuditUnit> getAuditDataProxy(String directory, HashMap<String, String> filters) {
		AuditDataHandler logger =AuditDataHandler.getInstance();
		
		_generateTimeFilter(filters);
		
		ArrayList<AuditUnit> logs = logger.readAuditDirectory(directory, filters);
		
		return logs;
	}
	
	/**
	 * Get audit data and return as an arraylist
	 * 
	 * @return
	 */
	public static ArrayList<AuditUnit> getAuditData() {
		return getAuditData(new HashMap<String, String>());
	}
	
	/**
	 * Get audit data and return as an arraylist
	 * 
	 * @return
	 */
	public static ArrayList<AuditUnit> getAuditData(HashMap<String, String> filters) {
		AuditDataHandler logger =AuditDataHandler.getInstance();
		
		_generateTimeFilter(filters);
		
		ArrayList<AuditUnit> logs = logger.readAuditDirectory(AuditFileHandler.getHandler().getHomedir(), filters);
		
		return logs;
	}
	
	/**
	 * save audit logs into an output stream
	 * @param auditLog
	 * @param os
	 * @throws IOException
	 */
	public static void saveAuditLog(List<AuditUnit> auditLog, OutputStream os) throws IOException
	{
		// The whole output is built in memory before writing. Each record is AuditUnit.toString
		// followed by the platform line separator.
		StringBuilder  buffer = new StringBuilder();
		
		for (AuditUnit unit : auditLog)
		{
			buffer.append(unit.toString());
			buffer.append(System.getProperty("line.separator"));
		}
		
		// The writer uses the platform default charset. It must be flushed before os is closed,
		// because closing os does not flush the BufferedWriter. The caller's stream is closed here
		// and cannot be reused.
		OutputStreamWriter oswriter = new OutputStreamWriter(os);
		BufferedWriter writer = new BufferedWriter(oswriter);
		
		 writer.write(buffer.toString());  
		 writer.flush();
		 os.close();
	}
	
	/**
	 * The function signAuditLog will call the func in AuditSigner, to sign audit log file
	 * @param prvKeyFile, the private key file
	 * @param pwd, the password to read private key
	 * @param alias
	 * @param logFilename
	 * @return false if the key could not be loaded or the file could not be signed, otherwise true
	 */
	public static boolean signAuditLog (String prvKeyFile, String pwd, String alias, String logFilename){
		// The signer is a shared instance, so the steps run in this order: load the key, set the
		// file, sign, save. A failure in loading or signing returns false before saveSignature
		// runs.
		AuditSigner signer = AuditSigner.getInstance();
		
		if (!signer.loadPrivateKey(prvKeyFile, pwd, alias)) {
			return false;
		}
		
		signer.setFile(logFilename);
		
		if (!signer.signAudit()) {
			return false;
		}
		
		signer.saveSignature();
		return true;
	}
	
	/**
	 * save audit logs into an output stream in CSV format
	 * @param auditLog
	 * @param os
	 * @throws IOException
	 */
	public static void saveAuditLogInCSV(List<AuditUnit> auditLog, OutputStream os) throws IOException
	{
		// The header has nine quoted lowercase columns: timestamp, timestamplong, requestip,
		// ownerid, object, action, event, message, result. Each following row comes from
		// AuditUnit.toCSVString.
		StringBuilder  buffer = new StringBuilder();
		
		// add title
		buffer.append("\"" + AuditConstant.STRING_TIMESTAMP.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_TIMESTAMP_LONG.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_REQUEST_IP.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_OWNER_ID.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_OBJECT.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_ACTION.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_EVENT.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_MESSAGE.toLowerCase() + "\",");
		buffer.append("\"" + AuditConstant.STRING_RESULT.toLowerCase() + "\"");
		buffer.append(System.getProperty("line.separator"));

		for (AuditUnit unit : auditLog)
		{
			buffer.append(unit.toCSVString());
			buffer.append(System.getProperty("line.separator"));
		}
		
		OutputStreamWriter oswriter = new OutputStreamWriter(os);
		BufferedWriter writer = new BufferedWriter(oswriter);
		
		 writer.write(buffer.toString());  
		 writer.flush();
		 os.close();
	}
	
	/**
	 * Get audit logs as a list of maps, ready for JSON output
	 * @param filters
	 * @param expandResult
	 * @return
	 */
	public static List<Object> getAuditDataInJSON(HashMap<String, String> filters, boolean expandResult) {
		// getAuditData normalizes this same map, so after the call the caller's utcstart/utcend
		// keys are replaced by start/end.
		List<AuditUnit> logs = getAuditData(filters);
		List<Object> obj = new ArrayList<Object>();
		for (AuditUnit unit : logs)
		{
			HashMap<String, Object> mp = new HashMap<String, Object>();
			// Each record carries both a formatted timestamp and the raw epoch milliseconds.
			mp.put(AuditConstant.STRING_TIMESTAMP.toLowerCase(), AuditRecordFormatter.TIMESTAMP_FORMAT.format(unit.getTimeStamp()));
			mp.put(AuditConstant.STRING_TIMESTAMP_LONG.toLowerCase(), unit.getTimeStamp().getTime());
			mp.put(AuditConstant.STRING_FILTER_ACTION, unit.getAction());
			mp.put(AuditConstant.STRING_FILTER_EVENT, unit.getEvent());
			mp.put(AuditConstant.STRING_FILTER_OBJECT, unit.getObject());
			mp.put(AuditConstant.STRING_FILTER_OWNER_ID, unit.getOwnerID());
			mp.put(AuditConstant.STRING_FILTER_REQUEST_IP, unit.getRequestIP());
			
			// A null message becomes "" so every map has the message key.
			if (unit.getMessage() != null){
				mp.put(AuditConstant.STRING_FILTER_MESSAGE, unit.getMessage());
			}else{
				mp.put(AuditConstant.STRING_FILTER_MESSAGE, "");
			}
			
			// With expandResult, each result entry becomes a top-level lowercase key, so a result
			// key "Action" overwrites the "action" set above. Without it, the whole result is
			// stored as its toString under "result", or as "" when the result is absent.
			if (expandResult){
				if (unit.getResult() != null){
					HashMap<String, String> result = unit.getResult();
					for (String s : result.keySet()){
						mp.put(s.toLowerCase(), result.get(s));
					}
				}
			}else{
				if (unit.getResult() != null){
					mp.put(AuditConstant.STRING_RESULT.toLowerCase(), unit.getResult().toString());
				}else{
					mp.put(AuditConstant.STRING_RESULT.toLowerCase(), "");
				}
			}
			
			obj.add(mp);
		}
		return obj;
	}
	
	/**
	 * Rewrites the listed fields of the map in place: a value that MessageUtils recognizes as a
	 * message is replaced by its English text. Values that are absent, are not messages, or
	 * resolve to null stay as they are. A null map or a null or empty field list does nothing.
	 */
	public static void transCodeToMessage(Map<String, Object> unit, List<String> fields) throws IOException{
		if (unit==null || fields==null || fields.size()==0){
			return;
		}

		for (String pro : fields){
			Object value = unit.get(pro);
			if (value!=null && MessageUtils.isMessage(value.toString())){
				String message = MessageUtils.message("en", value.toString());
				if (message!=null){
					unit.put(pro, message);
				}
			}
		}
	}
	
	/**
	 * Normalizes time bounds to epoch milliseconds under start/end. If only start/end are given,
	 * they are kept. If only utcstart/utcend are given, they are converted using "timezone", which
	 * defaults to "UTC". If both kinds are given, start/end are kept and the utc keys are dropped.
	 * Missing bounds then default to 0 and the current time. A null or empty map returns before
	 * any default is added.
	 */
	private static void _generateTimeFilter(HashMap<String, String> filters){
		if (filters==null || filters.size()==0){
			return;
		}
		
		if ( (filters.get(AuditConstant.STRING_FILTER_START)!=null || filters.get(AuditConstant.STRING_FILTER_END)!=null) &&
			 (filters.get("utcstart")==null && filters.get("utcend")==null) ) {
			; // do nothing
		}else if ( (filters.get("utcstart")!=null || filters.get("utcend")!=null) &&
					   (filters.get(AuditConstant.STRING_FILTER_START)==null && filters.get(AuditConstant.STRING_FILTER_END)==null) ) {
			if (filters.get("timezone")==null){
				filters.put("timezone", "UTC");
			}
			if ( filters.get("utcstart")!=null){
				// Copies the wall-clock fields of the UTC instant into a calendar of the target
				// zone, which shifts the instant by that zone's offset. Example: utcstart=0
				// (midnight 1 Jan 1970 UTC) with timezone "GMT+02:00" becomes midnight in GMT+2,
				// so start=-7200000. An unknown zone ID falls back to GMT, as TimeZone.getTimeZone
				// does.
				Calendar utcStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utcStart.setTimeInMillis(Long.parseLong(filters.get("utcstart")));
				
				Calendar localStart = Calendar.getInstance(TimeZone.getTimeZone(filters.get("timezone")));
				localStart.set(Calendar.YEAR, utcStart.get(Calendar.YEAR));
				localStart.set(Calendar.MONTH, utcStart.get(Calendar.MONTH));
				localStart.set(Calendar.DATE, utcStart.get(Calendar.DATE));
				localStart.set(Calendar.HOUR_OF_DAY, utcStart.get(Calendar.HOUR_OF_DAY));
				localStart.set(Calendar.MINUTE, utcStart.get(Calendar.MINUTE));
				localStart.set(Calendar.SECOND, utcStart.get(Calendar.SECOND));
				localStart.set(Calendar.MILLISECOND, utcStart.get(Calendar.MILLISECOND));
				
				filters.put(AuditConstant.STRING_FILTER_START, String.valueOf(localStart.getTimeInMillis()));
				filters.remove("utcstart");
			}
			if ( filters.get("utcend")!=null){
				Calendar utcEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utcEnd.setTimeInMillis(Long.parseLong(filters.get("utcend")));
				
				Calendar localEnd = Calendar.getInstance(TimeZone.getTimeZone(filters.get("timezone")));
				localEnd.set(Calendar.YEAR, utcEnd.get(Calendar.YEAR));
				localEnd.set(Calendar.MONTH, utcEnd.get(Calendar.MONTH));
				localEnd.set(Calendar.DATE, utcEnd.get(Calendar.DATE));
				localEnd.set(Calendar.HOUR_OF_DAY, utcEnd.get(Calendar.HOUR_OF_DAY));
				localEnd.set(Calendar.MINUTE, utcEnd.get(Calendar.MINUTE));
				localEnd.set(Calendar.SECOND, utcEnd.get(Calendar.SECOND));
				localEnd.set(Calendar.MILLISECOND, utcEnd.get(Calendar.MILLISECOND));
				
				filters.put(AuditConstant.STRING_FILTER_END, String.valueOf(localEnd.getTimeInMillis()));
				filters.remove("utcend");
			}
			// The timezone key is removed only in this branch and the next; in the first branch a
			// caller's timezone key stays in the map.
			filters.remove("timezone");
		}else if ( (filters.get(AuditConstant.STRING_FILTER_START)!=null || filters.get(AuditConstant.STRING_FILTER_END)!=null) &&
				   (filters.get("utcstart")!=null || filters.get("utcend")!=null) ) {
			filters.remove("utcstart");
			filters.remove("utcend");
			filters.remove("timezone");
		}
		
		if (filters.get(AuditConstant.STRING_FILTER_START)==null){
			filters.put(AuditConstant.STRING_FILTER_START, String.valueOf(0));
		}
		if (filters.get(AuditConstant.STRING_FILTER_END)==null){
			filters.put(AuditConstant.STRING_FILTER_END, String.valueOf(new Date().getTime()));
		}
	}
}
