package com.ibm.ws.xsa.datacaches;

/**
 * Definitions for replication 
 */
public class Replication {

	/**
	 * Types of replication
	 */
	public static final int NONE = 0, SYNCHRONOUS = 1, ASYNCHRONOUS = 2;
	
	/**
	 * Definition of the attribute for replication types
	 */
	public static final String TYPE = "type";
}
