/*
 * Abstract base for configuration values that holds the mustUnderstand flag and renders a value to
 * XML through a native method.
 */
package com.ibm.bedrock.config;

import com.ibm.bedrock.BedrockException;

public abstract class Value {

	static {
		// Value does not extend BedrockCore, so _asXML's library is loaded here too.
		System.loadLibrary("bedrockjni");
	}
     
	public static final String LINE_SEPARATOR =
        System.getProperty("line.separator");
	
	/**
	 * Defaults to false; subclasses read and set it directly, as SimpleValue does.
	 */
	protected boolean mustUnderstand = false;
	
	public Value() {
		mustUnderstand = false;
	}
	
	public Value(boolean mustUnderstand) {
		this.mustUnderstand = mustUnderstand;
	}
	
	public boolean getMU() {
		return (mustUnderstand);
	}
	
	public String toXMLString() throws BedrockException {
		return (_asXML());
	}
	
	/**
	 * Same native rendering as toXMLString, but each call first writes a trace line to standard
	 * error.
	 */
	public String asXML() throws BedrockException {
		System.err.println("Calling to _asXML");
		return (_asXML());
	}
    
	
	private native String _asXML() throws BedrockException;
}
