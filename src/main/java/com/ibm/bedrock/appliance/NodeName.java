/*
 * Wraps native node-name calls. The setter rejects null or empty input and trims the rest; the
 * getter trims what the native side returns.
 */
package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class NodeName extends BedrockCore{

	public static int initNodeName() throws BedrockException
    {
		return _initNodeName();
    }
	
	 public static boolean setNodeName(String nodeName) throws BedrockException
	 {
		 // The emptiness check happens before trimming, so an all-blank name such as "   " passes,
		 // is trimmed to "", and is still sent to the native side.
		 if( (nodeName == null) || (nodeName.equals("")) )
			 return false;
		 nodeName = nodeName.trim();
		 return _setNodeName(nodeName);
	 }
	 
	 public static String getNodeName() throws BedrockException
	 {
		 // Trims the native result; a null from the native side would throw NullPointerException
		 // here.
		 return _getNodeName().trim();
	 }
	 
	 private static native int _initNodeName() throws BedrockException;
	 private static native boolean _setNodeName(String nodeName) throws BedrockException;
	 private static native String _getNodeName() throws BedrockException;
}
