/*
 * Static wrappers that stop, start or restart SNMP through private native methods. Each returns
 * the native boolean result unchanged.
 */
package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class SNMPUtils extends BedrockCore {
	
	public static boolean stopSNMP() throws BedrockException
    {
		 return _stopSNMP();
    }
	
	public static boolean startSNMP() throws BedrockException
	{
		 return _startSNMP(); 
	 }
	
	public static boolean restartSNMP() throws BedrockException
	{
		return _restartSNMP();
	}
	
	 private static native boolean _stopSNMP() throws BedrockException;			
	 private static native boolean _startSNMP() throws BedrockException;			
	 private static native boolean _restartSNMP() throws BedrockException;			
	 
}
