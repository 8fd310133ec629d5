package com.ibm.ws.xsa.iphosts.mappings.parser;

import com.ibm.ws.xsa.iphosts.datamodel.IPHostsBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Parser for the "/etc/hosts" file which manages the IP Hosts Mappings
 */
public class HostsFileParser {
    private static final String CLASS_NAME = HostsFileParser.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
	public static final String NL = System.getProperty("line.separator");
	private String filename = null;
	private File hostsFile = null;
    private RandomAccessFile raf=null;
    
	/**
	 * Creates the file when absent, so later reads and appends find it. A failure is only logged;
	 * the instance is still returned.
	 */
	public HostsFileParser(String filename) {
		this.filename = filename;
		try {			
			hostsFile = new File(filename);
			// createNewFile returns false when the file already exists, which is the normal case.
			if (hostsFile.createNewFile()) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "ctor", "Host configuration file was not found in "+hostsFile.getAbsolutePath()+", creating a new, empty one and continuing with processing");
			} else {
				LogHelper.log(logger, Level.INFO, CLASS_NAME, "ctor", "Host configuration file was found in "+hostsFile.getAbsolutePath()+". Continuing with processing");
			}
	
		} catch (Exception ex) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ctor", "There was an error creating or accessing host configuration file in "+hostsFile.getAbsolutePath()+". Continuing with processing");
		}
	}

	public static void main(String[] args) {

	}
		
	// Returns a list containing the existing IP hosts mapping entries in /etc/hosts 
	public List<IPHostsBean> _getIPHostMappings() {
		final String METHODNAME = "_getIPHostMappings";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "entry ");

		List<IPHostsBean> returnedMappings = new ArrayList<IPHostsBean>();
		String record = null;
		
		try {
			// Never returns null. An I/O error is logged and the entries read so far are returned.
			BufferedReader in = new BufferedReader(new FileReader(hostsFile));

			try {
				while ((record = in.readLine()) != null) {
					
					// Ignore comment lines and empty lines
					if ((!record.trim().startsWith("#")) && (!record.trim().equalsIgnoreCase(""))) {
					
					IPHostsBean recordMapping = new IPHostsBean();
						
					// Split the current line into IP address + host names
					String[] fields = record.trim().split("\\s+",2);
					
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHODNAME, "Entry: ");

					for (int i = 0; i < fields.length; i++) {
						LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHODNAME, fields[i] + (i == (fields.length - 1) ? "\n" : "->"));

						if (i == 0) {
							recordMapping.setAddress(fields[i]);
						}

						if (i == 1) {
							recordMapping.setHosts(fields[i]);
						}
					}
					
					returnedMappings.add(recordMapping);

					}
				}
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "_getIPHostMappings", "failed @103", ioe);
		}
		LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODNAME, "returnedMappings (after):" + returnedMappings.toString());
		return returnedMappings;
	
	}
	
	// Delete a single IP hosts mapping identified via the IP address portion
	public boolean _deleteIPHostMapping (IPHostsBean bean) {
		final String METHODNAME = "_deleteIPHostMapping";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "entry "+Arrays.toString(new Object[]{bean}));
		
		// Only the address identifies the entry; the hosts value of the bean is ignored.
		boolean success = removeEntryFromHostsFile(bean.getAddress()); 
    	
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "exit returning "+success);
		return success;
	}
	
	
	// Add a single IP hosts mapping, if an entry for its address doesn't exist yet. A newline is prepended when the file doesn't end with one.
	public boolean _addIPHostMapping(IPHostsBean bean){

		final String METHODNAME = "_addIPHostMapping";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "entry "+Arrays.toString(new Object[]{bean}));

		List<IPHostsBean> returnedMappings = new ArrayList<IPHostsBean>();

		PrintWriter out=null;
		
		// An entry must stay on one line, or the reader and the remover would see it as several
		// records.
		if (containsLineBreak(bean.getAddress()) || containsLineBreak(bean.getHosts())) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHODNAME, "The /etc/hosts file entry contains a line break and was not added");
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "exit");
			return false;
		}
		
		try {
			// The file is reread on each call. Only addresses are compared, ignoring case; the
			// host names play no part.
			Iterator iterator = _getIPHostMappings().iterator();
			
			while (iterator.hasNext()) {
				IPHostsBean readMapping = (IPHostsBean) iterator.next();

				if (bean.getAddress().equalsIgnoreCase(readMapping.getAddress())) {
					LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODNAME, "The /etc/hosts file entry called " + bean.getAddress() + " already exists!");
					LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "exit");
					return false;
				}
			}

			// Append mode keeps the existing content.
			out = new PrintWriter(new FileWriter(filename, true));
             
			// Must run before the println below, so the length it checks covers only the old
			// content.
			boolean newlineRequired=isNewlineRequired();
			String newEntry=(newlineRequired?NL:"")+bean.getAddress() + "     " + bean.getHosts();
			LogHelper.log(logger, Level.INFO, CLASS_NAME, METHODNAME, "Appending the following line to /etc/hosts file: "+newEntry+". Prepending a newline to it is: "+(newlineRequired?"required":"not required"));

			// println ends the entry with the platform separator, so the next append finds a
			// terminated file.
			out.println(newEntry);
			
			out.flush();

		} catch (Exception ex) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "_addIPHostMapping", "failed @147", ex);
			return false;
		} finally {
			if (out != null) {
				out.close();
			}
		}

		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHODNAME, "exit");
		return true;
	}

	// Each /etc/hosts entry occupies exactly one line
	private static boolean containsLineBreak(String value) {
		return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
	}

    // Since we are using PrintWriter to output new content to the end of the /etc/hosts file, we need to make sure that the file ends with 
    // a newline character. This method tests if the original file doesn't have one at the end.
	private boolean isNewlineRequired() throws Exception {
        long length = hostsFile.length();
        // An empty file needs no separating newline
        if (length == 0) {
            return false;
        }
        // This is the index of the last byte. For a 10-byte file, it is 9.
        long readFrom=length - 1;
        long secondToLastByte=readFrom-1;
        raf=new RandomAccessFile(hostsFile, "r");

        raf.seek(secondToLastByte);
        raf.readByte();
        raf.seek(readFrom);
        byte lastByte = raf.readByte();

        raf.close();
        // 10 is '\n'. A file ending in "\r\n" also ends in 10, so it needs no prefix.
        return lastByte==10?false:true;

	}

    // Helper method for removing an IP hosts mapping (identified via the IP address portion)
	private boolean removeEntryFromHostsFile(String prefix) {
		
		// Copies every line except those whose first field equals prefix exactly (case-sensitive)
		// into a .tmp sibling, then replaces the original with it. All matching lines are dropped,
		// not just the first.
		try {

			File inFile = new File(filename);

			if (!inFile.isFile()) {
				throw new FileNotFoundException(
						"File " + filename + "was not found.");
			}

			// Construct the new file that will later be renamed to the original filename.
			File tempFile = new File(inFile.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(inFile));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
		
			String line = null;

			// Read from the original file and write to the new
			// unless content matches data to be removed.
			while ((line = br.readLine()) != null) {
				
				// Trimming first lets indented lines match too.
				String[] fields = line.trim().split("\\s+", 2);
				if (!fields[0].equals(prefix)) {
					pw.println(line);
					pw.flush();
				}
			}

			// Both streams are closed before the delete and rename, so the copy is complete when
			// it replaces the original.
			pw.close();
			br.close();

			// Delete the original file
			if (!inFile.delete()) {
				// When this fails, the original stays as it was and the .tmp file is left beside
				// it.
				throw new IOException("Could not delete file: " + filename);
			}

			// Rename the new file to the filename the original file had.
			if (!tempFile.renameTo(inFile)) {
				// The original is already deleted here, so when this fails the content exists only
				// in the .tmp file.
				throw new IOException("Could not rename file: " + tempFile.getAbsolutePath() + " to: " + inFile.getAbsolutePath());
			}

		} catch (Exception ex) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "removeEntryFromHostsFile", "failed @223", ex);
			return false;
		}

		return true;
	}
}
