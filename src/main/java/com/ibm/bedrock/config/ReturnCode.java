/*
 * Result codes of configuration calls, each with a fixed integer. ServiceUtils.isError treats only
 * kwOK as success, so every other constant counts as an error.
 */
package com.ibm.bedrock.config;

public enum ReturnCode {

	kwOK(0),
	kwInvalidDomain(1),
	kwInvalidType(2),
	kwTypeNotFound(3),
	kwInvalidObjectName(4),
	kwObjectNotFound(5),
	kwObjectExists(6),
	kwValidationFailed(7),
	kwInvalidState(8),
	kwInvalidValue(9),
	kwApplyChangeFailed(10),
	kwNotificationFailed(11),
	kwInternalError(12),
	kwCommError(13),
	kwTimeout(14);

	private final int value;


	private ReturnCode(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
