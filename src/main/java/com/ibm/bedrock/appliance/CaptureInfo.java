/*
 * Holds an interface name, its capture state and file names, copying the given list and treating
 * null as empty.
 */
package com.ibm.bedrock.appliance;

import java.util.Vector;

public class CaptureInfo {
	private String mIntName;
	private PacketCapture.kwInterfaceState mStat;
	private Vector<String> mFileNames;
	
	public CaptureInfo(String intName,
					   PacketCapture.kwInterfaceState stat,
					   Vector<String> fileNames) {
		mIntName = intName;
		mStat    = stat;
		mFileNames = new Vector<String>();
		if (fileNames != null && fileNames.size() > 0) 
		    mFileNames.addAll(fileNames);		
	}
	
	public String getIntName() {
		return mIntName;
	}

	public PacketCapture.kwInterfaceState getStat() {
		return mStat;
	}

	/**
	 * Returns a new copy on each call, so callers cannot alter the stored list.
	 */
	public Vector<String> getFileName() {
		Vector<String> ret = new Vector<String>();
		ret.addAll(mFileNames);
		return ret;
	}
}
