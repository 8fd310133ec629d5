/*
 * Unchecked, so processRequest can throw it without declaring it. ConnectionImpl.dispatch turns it
 * into an error reply with code 2.
 */
package com.ibm.pdq.cmx.internal.core;

/**
 * Thrown when a processor cannot process a request.
 */
public class ProcessingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ProcessingException(String message)
	{
		super(message);
	}
}
