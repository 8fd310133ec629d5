package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NTPUtils extends BedrockCore{

	// @param String[] - list of time servers
	// @return boolean - return true if successful
	public static boolean setTimeServers(String[] ntpServers) throws BedrockException
    {
		// A null list is treated as empty, so the native call gets an empty array, never null.
		if (ntpServers == null){
			ntpServers = new String[0]; 
		}
		return _setTimeServers(validateArray(ntpServers));
    }
	
	// @return String[] - return list of time servers
	public static String[] getTimeServers() throws BedrockException
    {
		return _getTimeServers();
    }
	
	// Drops null and empty entries; returns the original array if none were found
	private static String[] validateArray(String[] ntpServers)
	{
		String nullString = null;
		String emptyString = "";
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
		// would throw.
		List<String> list = new ArrayList<String>(Arrays.asList(ntpServers));
	    int oldSize = ntpServers.length;
	    while(list.remove(nullString));
	    while(list.remove(emptyString));
	    // Only null and "" are dropped; " " is kept. Example: {"a", null, "", "b"} gives {"a",
	    // "b"}.
	    if(list.size() == oldSize) return ntpServers;
	    
	    String[] newNtpServers = new String[list.size()];
	    int index = 0;
	    for(String ntpServer: list)
	    {
			newNtpServers[index] = ntpServer;
			index++;
	    }
	    return newNtpServers;
	}
	
	private static native boolean 	_setTimeServers(String[] ntpServers) throws BedrockException;
	private static native String[] 	_getTimeServers() throws BedrockException;
}
