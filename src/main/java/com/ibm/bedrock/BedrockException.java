/*
 * Checked exception whose constructors forward an optional message and cause unchanged to
 * Exception, adding no state of its own.
 */
package com.ibm.bedrock;

public class BedrockException extends Exception {
	private static final long serialVersionUID = 1L;

	public BedrockException() {
		super();
	}
	
	public BedrockException(String message) {
		super(message);
	}
	
	public BedrockException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public BedrockException(Throwable throwable) {
		super(throwable);
	}
}
