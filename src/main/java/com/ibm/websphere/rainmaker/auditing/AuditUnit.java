/*
 * Holds one audit record and decides whether it matches a set of query filters. The constructor
 * routes every value through the setters, so result entries are copied with password values
 * masked. toString and toCSVString delegate to AuditRecordFormatter. filter checks the time range
 * first, then the named fields, and then treats any leftover filter keys as result entries that
 * must match exactly.
 */
package com.ibm.websphere.rainmaker.auditing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Audit information includes event, result, requester and owner information.
 * 
 *
 */
public class AuditUnit {
	private Date timeStamp;
	private String ownerID;
	private String requestIP;
	private String action;
	private String event;
	private String message;
	private String object;

	/**
	 * Never null: setResult adds into this map instead of replacing it, so a second call keeps the
	 * keys from the first.
	 */
	private HashMap<String, String> result = new HashMap<String, String>();

	public AuditUnit(Date timeStamp, String requestIP, String ownerID,
			String event, String action, String object, HashMap<String,String> result, String message) {
		setTimeStamp(timeStamp);
		setOwnerID(ownerID);
		setRequesterIP(requestIP);
		setAction(action);
		setEvent(event);
		setObject(object);
		setResult(result);
		setMessage(message);
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public String getRequestIP() {
		return requestIP;
	}

	/**
	 * Writes the same field as setRequestIP.
	 */
	public void setRequesterIP(String requesterIP) {
		this.requestIP = requesterIP;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRequestIP(String requestIP) {
		this.requestIP = requestIP;
	}

	/**
	 * Returns the internal map itself, so changes made by callers alter this record.
	 */
	public HashMap<String, String> getResult() {
		return result;
	}

	/**
	 * A null argument leaves the map unchanged. Keys equal to password or passwordhash, ignoring
	 * case, get "***". Other values pass through String.valueOf, so a null value is stored as the
	 * string "null".
	 */
	public void setResult(HashMap<String, String> result) {
		if (result == null) {
			return;
		}
		// Password values are masked
		for(String key : result.keySet()) {
			if(key.equalsIgnoreCase("password") || key.equalsIgnoreCase("passwordhash")) {
				this.result.put(key, "***");
			}else {
				this.result.put(key, String.valueOf(result.get(key)));
			}
		}
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getObject() {
		return object;
	}

	/**
	 * Output the audit unit in English
	 */
	public String toString() {
		return AuditRecordFormatter.formatAuditUnit (this);
	}
	
	
	/**
	 * Output the audit unit as a CSV line
	 */
	public String toCSVString() {
		return AuditRecordFormatter.formatAuditUnitToCSV (this);
	}
	
	/**
	 * @param fields filter information. Currently, the filters
	 * include start/end time, owner id, request ip, action, object, result,
	 * event and message.
	 * @return whether this audit record matches filter
	 */
	public boolean filter(HashMap<String, String> fields){
		String str;
		
		// Works on a copy because matched keys are removed as they are checked, which leaves the
		// caller's map intact.
		HashMap<String, String> filters = new HashMap<String, String>();
		for(String key : fields.keySet()) {
			filters.put(key, fields.get(key));
		}

		// No filters: every record matches
		if ( filters.size() == 0 ) {
			return true;
		}
		
		Date startTime;
		if (filters!=null && filters.get("start")!=null) {
			// Bounds are epoch milliseconds, and a non-numeric value throws NumberFormatException.
			// Without bounds, the range runs from epoch zero up to now.
			startTime = new Date(Long.parseLong(filters.get("start")));
			filters.remove("start");
		}else{
			startTime = new Date(0l);
		}
		
		Date endTime;
		if (filters!=null && filters.get("end")!=null) {
			endTime = new Date(Long.parseLong(filters.get("end")));
			filters.remove("end");
		}else{
			endTime = new Date();
		}
		
		Date auditUnitTimeStamp = this.getTimeStamp();
		// Both bounds are inclusive: with start 1000, a record stamped at 1000 passes and one
		// stamped at 999 is rejected.
		if (auditUnitTimeStamp.after(endTime)
				|| auditUnitTimeStamp.before(startTime)) {
			return false;
		}

		// Owner, request IP, event and action must equal the filter exactly; the message only
		// needs to contain the filter text.
		if ((str=filters.get(AuditConstant.STRING_FILTER_OWNER_ID)) != null ) {
			if ( str.compareTo(this.getOwnerID()) != 0 ) {
				return false;
			}
			filters.remove(AuditConstant.STRING_FILTER_OWNER_ID);
		}
		
		if((str=filters.get(AuditConstant.STRING_FILTER_REQUEST_IP)) != null) {
			if (str.compareTo(this.getRequestIP()) != 0){
				return false;
			}
			filters.remove(AuditConstant.STRING_FILTER_REQUEST_IP);
		}
		
		if (filters.get(AuditConstant.STRING_FILTER_EVENT)!=null) {
			str = filters.get(AuditConstant.STRING_FILTER_EVENT);
			if (str.compareTo(this.getEvent())!=0)
				return false;
			filters.remove(AuditConstant.STRING_FILTER_EVENT);
		}
		
		if (filters.get(AuditConstant.STRING_FILTER_MESSAGE)!=null) {
			str = filters.get(AuditConstant.STRING_FILTER_MESSAGE);
			if (!this.getMessage().contains(str))
				return false;
			filters.remove(AuditConstant.STRING_FILTER_MESSAGE);
		}
		
		if (filters.get(AuditConstant.STRING_FILTER_ACTION)!=null) {
			str = filters.get(AuditConstant.STRING_FILTER_ACTION);
			if (str.compareTo(this.getAction())!=0)
				return false;
			filters.remove(AuditConstant.STRING_FILTER_ACTION);
		}
		
		if (filters.get(AuditConstant.STRING_FILTER_OBJECT)!=null) {
			str = filters.get(AuditConstant.STRING_FILTER_OBJECT);
			
			// Comma separated list of accepted objects
			List<String> fullPathPossible = new ArrayList<String>();
			// Splits from the right, so "a,b,c" yields [c, b, a]; the record's object must equal
			// one of these exactly.
			while ( str.contains(",") ) {
				fullPathPossible.add(str.substring(str.lastIndexOf(",")+1));
				str = str.substring(0,str.lastIndexOf(","));
			}
			fullPathPossible.add(str);

			if (!fullPathPossible.contains(this.getObject())) {
				return false;
			}
			filters.remove(AuditConstant.STRING_FILTER_OBJECT);
		}
		
		// Remaining filters must match result entries
		for(String name : filters.keySet()) {
			if(this.result.get(name) != null &&
					this.result.get(name).compareTo(filters.get(name)) == 0) {
				continue;
			}else {
				return false;
			}
		}
		
		return true;
	}
}
