package com.ibm.ws.xsa.iphosts.exception;

/**
*
* AddingDuplicateIPHostMappingException
* 
* This exception is thrown when trying to add an IP/hosts mapping for an address that already exists
* 
*/

public class AddingDuplicateIPHostMappingException extends Exception {

	/**
	 * Checked exception, so any method that throws it must declare it and callers must handle it.
	 */
	public AddingDuplicateIPHostMappingException() {
		super();
	}

	public AddingDuplicateIPHostMappingException(String message) {
		super(message);
	}

	public AddingDuplicateIPHostMappingException(Throwable cause) {
		super(cause);
	}

	public AddingDuplicateIPHostMappingException(String message, Throwable cause) {
		super(message, cause);
	}

}
