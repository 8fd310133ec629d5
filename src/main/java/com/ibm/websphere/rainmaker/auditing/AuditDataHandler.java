/*
 * Reads audit log files back into AuditUnit objects. readAuditDirectory picks the files in a
 * directory whose time span can overlap the start/end filter, orders them by path with audit.log
 * last, and joins what readAuditFile returns for each. readAuditFile opens plain or gzip files,
 * parses each line with parseLineToAudit and keeps the units that pass AuditUnit.filter.
 */
package com.ibm.websphere.rainmaker.auditing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AuditDataHandler {
	private static AuditDataHandler helper = null;
	/**
	 * Greedy, so the key runs up to the last '=' in a token: "Message = a=b" splits into key
	 * "Message = a" and value "b".
	 */
	private static final String STRING_LOG_REGEX = "(.+)=(.+)";
	private static String dirname = "";
	
	/**
	 * Get the only instance of the AuditDataHandler
	 * 
	 * @return
	 */
	public static AuditDataHandler getInstance(){
		if (helper == null) {
			helper = new AuditDataHandler();
		}
		return helper;
	}
	
	/**
	 * read audit info from an audit file, and no filter is applied
	 * 
	 * @param filename
	 * @return
	 */
	public ArrayList<AuditUnit> readAuditFile(String filename) {
		return readAuditFile(filename, null);
	}
	
	
	/**
	 * read audit info from an audit file, the filter will be applied
	 * 
	 * @param filename
	 * @return
	 */
	public ArrayList<AuditUnit> readAuditFile(String filename, HashMap<String, String> filter) {
		ArrayList<AuditUnit> auditlist = new ArrayList<AuditUnit>();
		
		BufferedReader in = null;
		
		try {
			InputStream rs = null;
			
			// A name ending in ".gz" is decompressed as it is read; any other file is read as text
			// in the platform default charset.
			if(filename.endsWith(".gz")) {
				// open zip file
				rs = new GZIPInputStream(new FileInputStream(filename));
				InputStreamReader inreader = new InputStreamReader(rs);
				in = new BufferedReader(inreader);
			}
			else {
				FileReader fr = new FileReader(filename);
				in = new BufferedReader(fr);
			}
			
			while(in.ready()) {
				String line;
				line = in.readLine();
				// Blank and malformed lines parse to null and are dropped. A null filter is passed
				// to AuditUnit.filter unchanged.
				AuditUnit au = parseLineToAudit(line);
				if(au != null && au.filter(filter)) {
					auditlist.add(au);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			in = null;
		}
		
		return auditlist;
		
	}
	
	// remove non-valid log file from list
	private static ArrayList<File> filterFilename(File[] filenames, Date start, Date end) {
		ArrayList<File> list = new ArrayList<File>();
		// filter filename
		for(int i=0; i < filenames.length; i++) {
			
			// A file is kept only when it was modified after start and its first record is before
			// end, so its time span can overlap the window; the audit file handler must also
			// accept it. Example: with start=100 and end=200, a file modified at 150 whose first
			// record is at 120 is kept, and a file modified at 90 is skipped.
			String kk = filenames[i].getAbsolutePath();
			Date logDate = getStartDate(kk);
			Date modifiedDate = new Date(filenames[i].lastModified());
			
			
			if(modifiedDate!=null && modifiedDate.after(start)) {
				if(logDate.before(end))
				{
					// check if it is a valid file, if yes, add it
					if(AuditFileHandler.getHandler().isValidLogFile(filenames[i])) {
						list.add(filenames[i]);
					}
				}
			}
			
		}
		
		return list;
	}
	
	// get the first date of a audit log file
	private static Date getStartDate(String filename) {
		InputStream rs = null;
		BufferedReader in = null;
		
		File fp = new File(filename); 
		try {
			if(filename.endsWith(".gz")) {
				// open zip
				rs = new GZIPInputStream(new FileInputStream(fp));
				InputStreamReader inreader = new InputStreamReader(rs);
				in = new BufferedReader(inreader);
			}
			else {
				FileReader fr = new FileReader(fp);
				in = new BufferedReader(fr);
			}
			
			while(in.ready()) {
				String line = "";
				line = in.readLine();
				if(line != null && line.trim().length() > 0) {
					AuditUnit au = parseLineToAudit(line);
					in.close();
					return au.getTimeStamp();
				}
			}
			
			in.close();
		} catch (Exception e) {
			return new Date();
		}
		
		return new Date();
	}
	
	public ArrayList<AuditUnit> readAuditDirectory (String directory, HashMap<String, String> filters) {
		ArrayList<AuditUnit> list = new ArrayList<AuditUnit>();
		dirname = directory;
		File fp = new File(dirname);
		// A path that is not a directory gives null rather than an empty list, and callers receive
		// that null.
		if(!fp.isDirectory()) return null;
		
		// filter file names
		Date startDate = new Date(0), endDate = new Date();
		
		if (filters!= null && filters.get(AuditConstant.STRING_FILTER_START) != null) {
			startDate = new Date(Long.parseLong(filters.get(AuditConstant.STRING_FILTER_START)));
		}
		if (filters!= null && filters.get(AuditConstant.STRING_FILTER_END) != null) {
			endDate = new Date(Long.parseLong(filters.get(AuditConstant.STRING_FILTER_END)));
		}
		ArrayList<File> filenames = filterFilename(fp.listFiles(), startDate, endDate);
		
		// sort filename by date
		Collections.sort(filenames);
		
		
		// remove audit.log from filenames list and append it as last one.
		File auditlogFile = null;
		// The sort orders files by path name. Any file whose path ends in audit.log is then moved
		// to the end, so its records follow those of the other files.
		for(int i = 0; i < filenames.size(); i++) {
			if(filenames.get(i).getAbsolutePath().endsWith("audit.log")) {
				auditlogFile= filenames.remove(i);
			}
		}
		if(auditlogFile!=null) filenames.add(auditlogFile);
		
		// Records are appended file by file, so the overall order follows file order, not
		// timestamps across files.
		for (File f : filenames) {
			list.addAll(readAuditFile(f.getAbsolutePath(), filters));
		}
		
		return list;
	}
	
	/**
	 * Splits the line on '|' and requires every token to be key=value; one token without '='
	 * rejects the whole line. TimeStampLong, RequestIP, OwnerID, Event, Action and Object are
	 * required, Message defaults to "", TimeStamp is skipped, and any other key goes into
	 * parameters. Example: "TimeStampLong = 5 | RequestIP = local | OwnerID = system | Event = e |
	 * Action = a | Object = o | Count = 3" gives a unit at 5 ms with parameters {Count=3}. Keys
	 * are case-sensitive, and a repeated key keeps its last value.
	 */
	private static AuditUnit parseLineToAudit(String line) {
		if(line ==null || line.trim().length() ==0 ) {
			return null;
		}
		
		Date t = null;
		String requestIP = null, onwerID = null, action = null, message = "", object = null, event = null;
		HashMap<String,String> parameters = new HashMap<String,String>();
		
		while(line.length() > 0) {
			String token = null;
			if(line.contains(AuditConstant.STRING_FIELD_SEPARATOR)) {
				token = line.substring(0, line.indexOf(AuditConstant.STRING_FIELD_SEPARATOR)).trim();
				line = line.substring(line.indexOf(AuditConstant.STRING_FIELD_SEPARATOR)+1).trim();
			}
			else {
				token = line.trim();
				line = "";
			}
			
			Pattern pattern = Pattern.compile(STRING_LOG_REGEX);
	        Matcher matcher = pattern.matcher(token);
	        if(!matcher.matches()) {
	        	return null;
	        }
	        
	        String key = matcher.group(1).trim();
	        String value = matcher.group(2).trim();
			
			if(key.compareTo(AuditConstant.STRING_TIMESTAMP_LONG) == 0) {
				long ts = Long.parseLong(value);
				t = new Date(ts);
			}
			else if (key.compareTo(AuditConstant.STRING_EVENT ) == 0) {
				event = value;
			}
			else if (key.compareTo(AuditConstant.STRING_OWNER_ID ) == 0) {
				onwerID = value;
			}
			else if (key.compareTo(AuditConstant.STRING_REQUEST_IP ) == 0) {
				requestIP = value;
			}
			else if (key.compareTo(AuditConstant.STRING_MESSAGE ) == 0) {
				message = value;
			}
			else if (key.compareTo(AuditConstant.STRING_ACTION ) == 0) {
				action = value;
			}
			else if (key.compareTo(AuditConstant.STRING_OBJECT  ) == 0) {
				object  = value;
			}
			else{
				if (!key.equals(AuditConstant.STRING_TIMESTAMP)){
					parameters.put(key, value);
				}
			}
		}
		
		if(t!=null && requestIP !=null && onwerID !=null && event!=null && action!=null && object!=null ) {
			return (new AuditUnit(t, requestIP, onwerID, event, action, object, parameters, message));
		}
		else return null;
	}

}
