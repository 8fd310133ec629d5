/*
 * The contract shared by both ends of a CMX link. Processors are negotiated first. Messages are
 * then sent either by blocking the caller or through a sender thread, and listeners learn when the
 * link drops.
 */
package com.ibm.pdq.cmx.internal.core;

import java.io.IOException;

/**
 * A connection to the far end of the CMX protocol.
 */
public interface CMXConnection
{
	/**
	 * negotiates the processor with the far end
	 * @return the negotiated version, -1 if the far end does not support the processor
	 */
	public int connectToProcessor(Processor processor) throws Exception;

	/**
	 * ConnectionImpl answers -1 for a processor that has no negotiated version.
	 */
	public int getNegotiatedProcessorVersion(String processorName);

	/**
	 * sends a message on the calling thread
	 */
	public void sendMessage(Message message) throws IOException;

	/**
	 * queues a message for the connection's sender thread
	 */
	public void queueMessage(Message message);

	public boolean isConnected();

	/**
	 * opens the connection again and negotiates the processors connected before
	 */
	public void reconnect() throws IOException;

	public void close();

	public String getUrl();

	public String getUID();

	public void addConnectionEventListner(CMXConnectionEventListener listener);

	public void removeConnectionEventListner(CMXConnectionEventListener listener);
}
