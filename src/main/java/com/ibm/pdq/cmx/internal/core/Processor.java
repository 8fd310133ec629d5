/*
 * Handles one protocol on a ConnectionImpl. getProcessorName is the key that requests and messages
 * are routed by, and processRequest runs on the reader thread. Its reply is sent straight back,
 * and a null reply is replaced by an error reply.
 */
package com.ibm.pdq.cmx.internal.core;

/**
 * A named, versioned handler for the messages of one CMX protocol.
 */
public interface Processor
{
	/**
	 * handles a request and returns the reply to send back
	 */
	public Message processRequest(Message message, CMXConnection connection) throws ProcessingException;

	/**
	 * handles a message that takes no reply
	 */
	public void processAsynchronousMessage(Message message, CMXConnection connection) throws Exception;

	public int getVersion();

	public String getProcessorName();
}
