package com.ibm.websphere.rainmaker.rest.log;

import com.ibm.websphere.rainmaker.rest.io.TailableRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.util.XMLEncoder;

/**
 * Serves chunks of one process's log file for a tail view. The NEXT_CHUNK offset it returns is
 * meant to come back as docSize on the next call.
 */
public class LogViewer implements Serializable {
	private static final long serialVersionUID = 1l;
	
	private static final String CLASS_NAME    = LogViewer.class.getName();
	private static final Logger logger        = Logger.getLogger(CLASS_NAME);
	
	private String process;
	private String logFile;
	
	/**
	 * This constructor will initialize the LogViewer class with the process and log file.
	 * 
	 * @param process
	 * @param logFile
	 */
	public LogViewer(String process, String logFile) {
		this.process = process;
		this.logFile = logFile;
	}
	
	/**
	 * This method will read the actual contents of the log file from the file system.
	 * 
	 * @param linesToRetrieve
	 * @param docSize
	 * @return
	 * @throws IOException
	 */
	public Map<String,Object> getResponseContent (int linesToRetrieve, int docSize) throws IOException
	{
		if(logger.isLoggable(Level.FINER)) {
			Object[] methodArgs = { process, logFile, linesToRetrieve, docSize };
			logger.entering(CLASS_NAME, "getResponseContent", methodArgs);
		}
		
		Map<String, Object> responseContent = null;
		
		// Retry up to 100 times while no content is available.
		int loopCount = 0;
		// Waits at most 100 × 500 ms, about 50 seconds, for new content, then returns null.
		while (loopCount < 100){
		
			if (responseContent == null){
				
				responseContent = _getResponseContent (linesToRetrieve, docSize);
				
				if (responseContent == null){
					// No content yet. Sleep for a bit and then try again.
					try{
						if(logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, CLASS_NAME, "getResponseContent", "thread is going to sleep count: "+loopCount);
						}
						Thread.sleep(500);
						if(logger.isLoggable(Level.FINER)) {
							logger.logp(Level.FINER, CLASS_NAME, "getResponseContent", "thread woke up count: "+loopCount);
						}
					} catch (InterruptedException ie){
						// An interrupt ends the wait and is reported as an IOException, with the
						// interrupt kept as its cause.
						IOException ioe = new IOException ("Failed to read responseContent for "+this.logFile
								+" in directory "+(String) GlobalContext.zget("/config/rainmaker/disk/root")
								+"/"+this.process+"/logs");
						ioe.initCause (ie);
						throw ioe;
					}
				}
				++loopCount;
			} else {				
				break;
			}
		}
		
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getResponseContent", new Object[]{this, responseContent});
		}
		
		return responseContent;
	}

	/**
	 * This method will read the actual contents of the log file from the file system. This method instead of returning a empty
	 * map will return null so that the calling method can try to reread the contents.
	 * 
	 * @param linesToRetrieve
	 * @param docSize
	 * @return
	 * @throws IOException
	 */
	private Map<String,Object> _getResponseContent (int linesToRetrieve, int docSize) throws IOException
	{
		if(logger.isLoggable(Level.FINER)) {
			Object[] methodArgs = { linesToRetrieve, docSize };
			logger.entering(CLASS_NAME, "_getResponseContent", methodArgs);
		}
		
		byte[] buffer = null;
		Map<String, Object> responseContent = null;
		TailableRandomAccessFile tailableRAFile = null;
		try {
			String root = (String) GlobalContext.zget ("/config/rainmaker/disk/root");
			if(GlobalContext.zcontains("/config/rainmaker/appName")){
				// If appName is appended to the root we need to remove it
				root = root.substring(0, root.length() - ((String) GlobalContext.zget("/config/rainmaker/appName")).length());
			}
			
			// First check to see that the application directory exists.
			// If it doesn't exist then this is a problem.
			
			File rootFile = new File (root);
			File appFile = new File (rootFile, this.process);
			
			if (!appFile.exists()){ // Application cell or directory does not exist ! 
				if(logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "_getResponseContent", "attempting to read a process logs directory that does not exist: " + appFile.getAbsolutePath());
				}
				IOException ioe = new IOException (appFile.getAbsolutePath() + " does not exist.");
				throw ioe;
			} else {
				File actualFile = new File (rootFile, this.process+"/logs/"+this.logFile);
				
				// make sure the we didn't generate a file outside the root log path i.e. /var/log/...../../secure/root.pw
				
				String temp = actualFile.getCanonicalPath();
				
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "_getResponseContent", "New instantiated file actualFile: " + temp);
				}
				
				String rootPath = rootFile.getCanonicalPath();
				// The trailing separator makes the prefix test match whole directory names, so a
				// sibling such as "/logs2" does not pass for root "/logs".
				if (!rootPath.endsWith(File.separator)) {
					rootPath = rootPath + File.separator;
				}
				// Canonical paths resolve ".." and links, so a process or log file name that leads
				// out of the root is rejected here.
				if (!temp.startsWith(rootPath)) {
					IOException ioe = null;
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "_getResponseContent", "attempting to read outside of root logs directory: rootDir: " + rootFile + " actualFile: " + actualFile);
					}
					ioe = new IOException ("log file is not a child of the root log directory");
					throw ioe;
				}
				
				tailableRAFile = new TailableRandomAccessFile(actualFile, "r");				
				long endPoint = 0;
				long startingPoint = 0;
				buffer = null;
				
				// docSize is the position passed in. if it is -1 then we start at the end of the file
				
				if (docSize > tailableRAFile.length()) {
					// The file is now smaller than the position passed in, so read again from the start of the file.
					return _getResponseContent (linesToRetrieve, 0);
				}
				

				if (linesToRetrieve < 0){ // if linesToRetrieve is negative, rewind means read upwards in the file
					if (docSize == -1) {  // doc size is -1, which means start from the end of the file.
						// docSize is an int, so offsets past Integer.MAX_VALUE cannot be carried
						// between calls.
						docSize = (int) tailableRAFile.length(); // docSize is the current position. since we are moving up, we need to start at the very end of file
					}
					// A negative count means read upward; it is negated to give rewindLines a
					// positive line count.
					startingPoint = tailableRAFile.rewindLines(linesToRetrieve*-1, docSize);
					
					int size = (int) (docSize - startingPoint);
					
					if(logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CLASS_NAME, "_getResponseContent", "reading (rewind): startingPoint" + startingPoint + " endPoint " + docSize);
					}
					buffer = new byte[size];
					tailableRAFile.seek(startingPoint);
					tailableRAFile.read(buffer, 0, size); // Read 0 to Size Bytes into byte buffer
				} else {  // Read downwards
					// Equal offsets mean nothing new. Returning null makes getResponseContent
					// sleep and try again.
					if (docSize == tailableRAFile.length()) {
						// the saved document position is equal to the file size! There is no new content to give to the user. So we will return
						// now with null saying that there is no new content available.
						return responseContent;
					}

					if (docSize==-1) {
						docSize = (int) tailableRAFile.length(); // docSize is the current position; -1 means start at the very end of file
					}
					
					endPoint = Math.min(tailableRAFile.forwardLines(linesToRetrieve, docSize), tailableRAFile.length());
					int size = (int) (endPoint - docSize);
					// Move the pointer back to the start position, since forwardLines moved it.
					
					tailableRAFile.seek(docSize);
					buffer = new byte[size];
					
					if(logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, CLASS_NAME, "_getResponseContent", "reading(forward): startingPoint" + docSize + " endPoint " + endPoint);
					}
					tailableRAFile.read(buffer, 0, size);
				}			
				
				// Decode the bytes read as "UTF-8".
				
				long nextChunk = tailableRAFile.getFilePointer(); // This is returning filepointer in the file
				String newlogString = new String(buffer, "UTF-8");
				
				if (newlogString != null)
					newlogString = XMLEncoder.escapeXML(newlogString);
				
				responseContent = new HashMap<String, Object> ();
				responseContent.put("NEXT_CHUNK", nextChunk);
				responseContent.put("TAIL_CONTENT", newlogString);			
			}
					
		} finally {
			if( tailableRAFile != null ) {
				tailableRAFile.close ();
			}
		}
		if(logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "_getResponseContent", new Object[]{this, responseContent});
		}
		
		return responseContent;
	}
}
