/*
 * Pairs a return code with a reason code; the no-argument constructor sets both to 0, and neither
 * can change afterwards.
 */
package com.ibm.bedrock.appliance;

public class MustGatherReturn {
	private int rc;
	private int reason;
	
	public MustGatherReturn()
	{
		this.rc = 0;
		this.reason = 0;
	}
	
	public MustGatherReturn(int rc, int reason){
		this.rc = rc;
		this.reason = reason;
	}
	
	public int getReturnCode() {
		return rc;
	}
	public int getReasonCode() {
		return reason;
	}
}
