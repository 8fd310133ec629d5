/*
 * An exception carrying a return code, a message id and the message parameters, with the localized
 * text produced by a native call.
 */
package com.ibm.bedrock.config;

import com.ibm.bedrock.BedrockException;

import java.util.Vector;

public class ConfigChangeException extends BedrockException {
	
	private static final long serialVersionUID = -6488442474443455853L;
	private int mRC;
	private String mMsgId;
	private Vector<String> mParams;
	
	public ConfigChangeException(int rc, String msgid, String[] params) {
		this.mRC = rc;
		this.mMsgId = msgid;
		mParams = new Vector<String>();
		// params must not be null, because its length is read directly; each element is copied
		// into the Vector in order.
		for(int i=0; i<params.length; i++) {
			mParams.add(params[i]);
		}
	}
	
	public String getMsgString(String locale) {
		return _getMsgString(locale);
	}

	public native String _getMsgString(String locale);
	
	public int getRC() {
		return mRC;
	}
	
	public String getMsgId() {
		return mMsgId;
	}

	public String[] getParams() {
		// Each call builds a new array, so changing it leaves the stored parameters as they were.
		return mParams.toArray(new String[mParams.size()]);
	}

}
