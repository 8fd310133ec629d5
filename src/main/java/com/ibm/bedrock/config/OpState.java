/*
 * Operational states, each with the integer code getValue returns: up, down, pending up and
 * transition down.
 */
package com.ibm.bedrock.config;

public enum OpState {

	kwUp(0),
	kwDown(1),
	kwPendingUp(2),
	kwTransitionDown(3); 

	private final int value;


	private OpState(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	

}
