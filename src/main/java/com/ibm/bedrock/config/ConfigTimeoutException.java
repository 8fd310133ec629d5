/*
 * An exception that records the domain, type, name, operation, timeout and detail of a
 * configuration call. It offers no getters, so callers only see the message the native call
 * builds.
 */
package com.ibm.bedrock.config;

import com.ibm.bedrock.BedrockException;

public class ConfigTimeoutException extends BedrockException {
	
	private String domain; 
	private String type; 
	private String name;
	private String operation; 
	private String detail; 
	/**
	 * The ServiceUtils overloads that take no timeout pass -1.
	 */
	private int timeout;
	
	
	
	public ConfigTimeoutException(String domain, String type, String name,
			String operation, int timeout, String detail) {
		super();
		this.domain = domain;
		this.type = type;
		this.name = name;
		this.operation = operation;
		this.timeout = timeout;
		this.detail = detail;
	}

	public String getMsgString(String locale) {
		return _getMsgString(locale);
	}

	public native String _getMsgString(String locale);
}
