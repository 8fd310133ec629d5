/*
 * Static wrappers around native packet-capture calls. Every public method passes its arguments
 * unchanged to a matching private native method and returns its result. Starting a capture reports
 * its outcome as a kwInterfaceState rather than a boolean. The capture file name is the key passed
 * to stop, remove and info lookups.
 */
package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;

import java.util.Vector;

public class PacketCapture{

	/**
	 * Outcome codes for a capture request, each paired with an int through getValue. No
	 * int-to-constant lookup exists here, so the native side must return one of these constants
	 * directly.
	 */
	public enum kwInterfaceState
	{
    		kwNone(0),
    		kwCapturing(1),
    		kwFinished(2),
    		kwIntError(3),
    		kwDup(4),
    		kwFilterError(5),
    		kwFileConflict(6),
    		kwError(7);
    	     private final int value;
    	     kwInterfaceState(int newValue) {
    	         value = newValue;
   	     }
   	     public int getValue() { return value; }   	
	}
	
	/**
	 * Count, timeout, duration and file size are not range-checked here; validation, if any, rests
	 * with the native side.
	 */
	public static kwInterfaceState startPacketCapture(String intf, String filter, String outputDir, int count, int timeout, int duration, int fileSize) throws BedrockException
    {
      return _startPacketCapture(intf,filter,outputDir,count,timeout,duration,fileSize);
    }
	private static native kwInterfaceState _startPacketCapture(String intf, String filter, String outputDir, int count, int timeout, int duration, int fileSize) throws BedrockException;
   
	public static boolean stopPacketCapture(String file) throws BedrockException
    {
		return _stopPacketCapture(file);
    }
	private static native boolean _stopPacketCapture(String file) throws BedrockException;
	
	public static boolean removeCapture(String file) throws BedrockException
    {
		return _removeCapture(file);
    }
	private static native boolean _removeCapture(String file) throws BedrockException;
	
	public static CaptureInfo getCaptureInfo(String file) throws BedrockException
    {
		return _getCaptureInfo(file);
    }
	private static native CaptureInfo _getCaptureInfo(String file) throws BedrockException;
	
	/**
	 * Returns the Vector produced by the native call, not a copy.
	 */
	public static Vector<String> getAllCapturedInterfaces()throws BedrockException
	{
		return _getAllCapturedInterfaces();
	}
	 private static native Vector<String> _getAllCapturedInterfaces() throws BedrockException;
}
