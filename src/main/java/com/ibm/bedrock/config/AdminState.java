/*
 * Disabled and enabled admin states, each with the integer code that getValue hands to native
 * calls.
 */
package com.ibm.bedrock.config;

public enum AdminState {

	kwDisabled(0),
	kwEnabled(1);
	
	
	private final int value;


	private AdminState(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
