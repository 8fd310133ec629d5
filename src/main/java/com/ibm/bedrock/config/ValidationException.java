/*
 * An exception naming the field that failed validation and an error id, with readable text fetched
 * per locale from a native call.
 */
package com.ibm.bedrock.config;

import com.ibm.bedrock.BedrockException;

public class ValidationException extends BedrockException {
	
	private static final long serialVersionUID = -6488443455853L;
	private String mErrorString;
	private String mErrorField;
	
	public ValidationException(String errString, String errField) {
		
		mErrorString = errString;
		mErrorField = errField;
	}
	
	
	public String getErrorString() {
		// When no locale is given, the text is requested for en_US.
		return (getErrorString("en_US"));
	}

	public String getErrorString(String locale) {
		return (_getErrorString(locale));
	}
	
	public native String _getErrorString(String locale);
	
	public String getErrorField() {
		return (mErrorField);
	}

	/**
	 * Returns the errString given to the constructor, not the localized text.
	 */
	public String getErrorId() {
		return (mErrorString);
	}
	

}
