package com.ibm.websphere.rainmaker.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import zero.core.context.GlobalContext;

/**
 * Settings are read from LogManager properties named after the runtime subclass, so each subclass
 * has its own directory and files. The active file is always prefix.log; full files are renamed
 * with a timestamp.
 */
public abstract class LogFileHandler extends StreamHandler {

	/** Default date interval for deleting log files : 30 days. */
	private static final int INT_DATE_INTERVAL = 30;
	/** Default size of each log file : 2mb. */
	private static final int INT_FILE_LIMIT = 2 * 1024 * 1024;
	/** Default number of backup log files : 0 (no limit). */
	private static final int INT_FILE_COUNT = 0;

	/** Date format */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss.SSSS");

	/** Log file HOME */
	private String homedir;
	/** Prefix string for log file. */
	private String prefix;
	/** Log file size limit */
	private int limit;
	/** Date interval */
	private int interval;
	/** Number of log files. */
	private int count;
	/** Log Formatter */
	private String formatter;
	/** Output file stream. */
	private FileOutputStream fos;
	/** Current log file instance.*/
	private File current = null;
	/** Pattern of the log file. */
	private Pattern pattern = null;
	
	/** online compressed log file */
	private boolean compressLogs = false;
	
	/** the size of the file buffer */
	private int BUFFER_SIZE = 100*1024;
	
	/** Simple means of detecting whether or not this should be running on an appliance or a PC */
	private static boolean onAppliance = new File("/firmware.xml").exists();
	
	/*
	 * Creates an instance of FileHandler, using the LogManager properties
	 */
	public LogFileHandler() {
		// Any exception is reported and the remaining fields keep their defaults or null; the
		// settings record below is still published.
		try {
			LogManager manager=LogManager.getLogManager();
			String name=this.getClass().getName();
			
			homedir=manager.getProperty(name+".homedir");
			prefix=manager.getProperty(name+".prefix");
			if( prefix == null ) prefix = LogFileConstant.STRING_RAINMAKER_PREFIX;
			
			String temp = manager.getProperty(name+".compress");
			compressLogs = (temp == null || "".equals(temp))? false: "true".equals(temp);
			
			// Archive names look like prefix_yyyy.MM.dd_HH.mm.ss.SSSS.log, as produced by
			// rollLogFile from sdf; with compression on the .gz name matches too, so both forms
			// count toward the file limit.
			pattern = Pattern.compile(prefix+"_"+"\\d{4}.[0-1][0-9].[0-3][0-9]_"+"[0-2][0-9].[0-5][0-9].[0-5][0-9].[0-9][0-9][0-9][0-9]"+".log"+((compressLogs)?"(|.gz)":""));
			// Either way homedir ends with a separator.
			if ((homedir == null) || ("".equals(homedir)))
				homedir = GlobalContext.zget("/config/rainmaker/logsDir")+LogFileConstant.PATH_SEPARATOR+prefix+LogFileConstant.PATH_SEPARATOR;
			else if (!homedir.endsWith(LogFileConstant.PATH_SEPARATOR))
				homedir+=LogFileConstant.PATH_SEPARATOR;
			
			File dir=new File(homedir);
			if (!dir.exists())  dir.mkdirs();
			
			// Unparsable limit, interval or count values fall back to the defaults instead of
			// failing the constructor. Default limit is 2 * 1024 * 1024 = 2097152 bytes.
			String msg = manager.getProperty(name+".limit");
			if (msg == null) limit = INT_FILE_LIMIT;
			else
				try { limit = Integer.parseInt(msg.trim()); }
			    catch (Exception e) { limit = INT_FILE_LIMIT;}

			msg=manager.getProperty(name+".interval");
			if( msg == null )
				interval=INT_DATE_INTERVAL;
			else
				try { interval = Integer.parseInt( msg.trim() ); }
			    catch (Exception e) { interval = INT_DATE_INTERVAL; }
			
			// A count of 0 or less disables deleteExceededLogFiles.
			msg=manager.getProperty(name + ".count");
			if(msg == null)
				count = INT_FILE_COUNT;
			else
				try { count=Integer.parseInt(msg.trim());	}
				catch (Exception e) { count = INT_FILE_COUNT; }

			msg=manager.getProperty(name + ".formatter");
			if(msg!=null){
			    formatter=msg.trim();
			    // The formatter class must be visible to the system class loader.
			    setFormatter((Formatter)ClassLoader.getSystemClassLoader().loadClass(formatter).newInstance());
			}
			// Cleanup runs before the first file is opened and again after every roll.
			deleteExpiredLogFiles();
			deleteExceededLogFiles();
			setLogFile();
			// Installed only after setLogFile, so errors from the earlier steps go to the default
			// ErrorManager.
			if(onAppliance) super.setErrorManager(new RainmakerErrorManager(this));
		} catch (Exception e) {
			reportError("LogFileHandler.configure(): "+ "Error while configuring LogFileHandler.", e, ErrorManager.GENERIC_FAILURE);
		}
		/*
		 * Guaranteed that the constructor has defaulted all of the important values.
		 * Passing this information to the user
		 */
		StringBuffer sb = new StringBuffer();
		sb.append("Logging Handler Settings:");
		sb.append("\n --> Class Name:             " + this.getClass().getCanonicalName());
		sb.append("\n --> Directory:              " + this.homedir);
		sb.append("\n --> File Prefix:            " + this.prefix);
		sb.append("\n --> Max Files:              " + this.count);
		sb.append("\n --> Max File Size (bytes):  " + this.limit);
		sb.append("\n --> Max File Age (days):    " + this.interval);
		sb.append("\n --> Compress Files:         " + this.compressLogs);
		sb.append("\n --> Formatter:              " + this.formatter);
		sb.append("\n --> Date Format:            " + "yyyy.MM.dd_HH.mm.ss.SSSS");
		LogRecord lr = new LogRecord(Level.INFO, sb.toString());
		// Published through this handler, so the settings land in the current log file and count
		// toward its size limit.
		this.publish(lr);
	}

	public String getHomedir() {
		return this.homedir;
	}
	
	public String getPrefix() {
		return this.prefix;
	}
	
	/**
	 * Deletes expired log files, files that haven't been modified for more than interval days.
	 */
	private synchronized void deleteExpiredLogFiles() {
		try {
			/*"this" is used to prevent more than in 1 thread from deleting the files at the
			same time.*/
			File dir = new File(homedir);
			// Every file in homedir is checked, not only names matching the log pattern. listFiles
			// returns null if the directory can't be read; the resulting exception is reported
			// below.
			File[] temp = dir.listFiles();
			// Age is truncated to whole days: a file 30.9 days old counts as 30, so with interval
			// 30 it is kept until it is at least 31 full days old.
			for (File element : temp) {
				// if the last modified date was interval days ago, then remove it
				if (((System.currentTimeMillis() - element.lastModified()) / 1000 / 86400) > interval ) element.delete();
			}
		} catch (Exception ex) {
			reportError("LogFileHandler.deleteExpiredLogFiles(): "+ "Failed to delete expired log files.", ex, ErrorManager.GENERIC_FAILURE);
		}
	}
	
	/**
	 * Files that exceed the count value are dropped, ordered by file's last modified date
	 */
	private synchronized void deleteExceededLogFiles() {
		File dir = new File(homedir);
		// Only names matching the archive pattern are counted, so the active prefix.log is never
		// deleted here.
		File[] temp = dir.listFiles(new LogFilenameFilter());
		if ((temp.length > count) && (count>0)){
			HashMap<String, File> files = new HashMap<String,File>();
			ArrayList<String> dates = new ArrayList<String>();
			for (File element : temp) {
				files.put(Long.toString(element.lastModified()),element);
				dates.add(Long.toString(element.lastModified()));
			}
			// Oldest modification times come first and deletion stops once count files remain.
			// Example: 12 archives with count 10 deletes the two oldest.
			java.util.Collections.sort(dates);
			int delete_count = temp.length - count;
			for (String elementDate : dates) {
				if (delete_count>0) {
					files.get(elementDate).delete();
					delete_count--;
				}
				if (delete_count==0) break;
			}
		}
	}

	/**
	 * If the current log file exists, roll the log file (rename the current file
	 * prefix.log to prefix_yyyy.MM.dd_HH.mm.ss.SSSS.log). Then create a new current log file.
	 */
	private synchronized void setLogFile () {
		try {
			if (current != null) {
				// Flushes and closes the old stream before the rename.
				super.close();
				// renameTo leaves the File object's path unchanged, so current still names
				// prefix.log and a fresh file is created below.
				if (!rollLogFile(current, new Date())) {
					reportError("LogFileHandler.setLogFile(): "+ "Failed to roll log file.", null, ErrorManager.GENERIC_FAILURE);
				}
			} else
				current = new File(homedir + LogFileConstant.PATH_SEPARATOR + prefix + ".log");
			if (!current.exists()) // create if not present
				if (!current.createNewFile())
					reportError("LogFileHandler.setLogFile(): "+ "Failed to create new file.", null, ErrorManager.GENERIC_FAILURE);
			setFileOutputStream();
			deleteExpiredLogFiles();
			deleteExceededLogFiles();
			
		} catch (Exception e) {
			reportError("LogFileHandler.setLogFile(): "+ "Failed to set log file.", e, ErrorManager.GENERIC_FAILURE);
		}
	}
		
	/**
	 * Create the FileOutputStream
	 **/
	private synchronized void setFileOutputStream() {
		try{
			// Append mode keeps what is already in prefix.log across restarts.
			fos = new FileOutputStream(current.toString(),true);
			setOutputStream(fos);
            fos.flush();
		} catch(Exception e) {
			reportError("LogFileHandler.setFileOutputStream(): "+ "Failed to set FileOutputStream.", e, ErrorManager.GENERIC_FAILURE);
		}
	}

	/**
	 * @return true, if the file is a validly archived logfile
	 */
	public boolean isArchivedLogFile(File file) {
		// Only the part after the last separator is matched against the pattern.
		String temp = file.getAbsolutePath(), filename="";
		if (temp.contains(LogFileConstant.PATH_SEPARATOR)) 
			filename=temp.substring(temp.lastIndexOf(LogFileConstant.PATH_SEPARATOR)+1);
		else
			filename=temp;
		
		return (pattern.matcher(filename).matches());
	}

	/**
	 * @return true, if the file is the current file, or a validly archived logfile
	 */
	public boolean isValidLogFile(File file) {
		String temp = file.getAbsolutePath(), filename="";
		if (temp.contains(LogFileConstant.PATH_SEPARATOR)) 
			filename=temp.substring(temp.lastIndexOf(LogFileConstant.PATH_SEPARATOR)+1);
		else
			filename=temp;
		// return true if the file = current LogFile
	    if (filename.compareTo(prefix+".log")==0) return true;
	    return (isArchivedLogFile(file));

	}
	
	/**
	 * @param current, Current log file.
	 * @param date, The current Date.
	 */
	private boolean rollLogFile(File current, Date date){
		String filename = "";
		String dateStamp;
		synchronized (sdf) {
			dateStamp = sdf.format(date);
		}
		filename = prefix + "_" + dateStamp+".log";
		File f = new File(homedir + LogFileConstant.PATH_SEPARATOR + filename);
		boolean result = current.renameTo(f);
		// Compression runs on its own thread so publish does not wait for gzip.
		if (compressLogs)
			new LogFileCompressionHandler(f).start();
		return(result);
	}	
	
	// filename, comparing to a pattern
	protected class LogFilenameFilter implements FilenameFilter   {
	    public boolean accept(File dir, String name) { 
	    	return pattern.matcher(name).matches();
	    } 
	}
	
	/**
	 * Writes file.gz next to the archive, then deletes the uncompressed file unless the copy loop
	 * threw an IOException.
	 */
	protected class LogFileCompressionHandler extends Thread {
		private File fileToCompress = null;
		
		protected LogFileCompressionHandler(File file) {
			fileToCompress = file;
		}
		
		public void run() {
			GZIPOutputStream gzout = null;
			FileInputStream in = null;
			boolean clearToDelete = true;
			try {
				File outfile = new File(fileToCompress.getCanonicalPath()+".gz");
				gzout = new GZIPOutputStream(new FileOutputStream(outfile),BUFFER_SIZE);
				
				in = new FileInputStream(fileToCompress);
				
				byte[] buffer = new byte[BUFFER_SIZE];
				int length = 0;
				while ((length = in.read(buffer)) != -1) {
					gzout.write(buffer,0,length);
				}
			} catch (IOException e) {
				reportError("LogFileCompressionHandler.run(): "+ "Error writing compressed log file.", e, ErrorManager.GENERIC_FAILURE);
				clearToDelete = false;
			}
			finally {
				try { if (in != null) in.close(); } catch (Exception e) { reportError("LogFileCompressionHandler.run(): "+ "Error closing FileInputStream.", e, ErrorManager.GENERIC_FAILURE);	}
				try { if (gzout != null) gzout.close(); } catch (Exception e) { reportError("LogFileCompressionHandler.run(): "+ "Error closing GZIPOutputStream.", e, ErrorManager.GENERIC_FAILURE); }

				if (clearToDelete) fileToCompress.delete();
			}
		}
	}
	
	/**
	 * Flushing after every record keeps current.length() in step with what was written. The size
	 * check follows the write, so a file can pass limit by up to one record before it is rolled.
	 */
	public synchronized void publish(LogRecord record) {
		super.publish(record);
		super.flush();
		
		if ((current != null) && (current.length() >= limit)) setLogFile();
	} 
}
