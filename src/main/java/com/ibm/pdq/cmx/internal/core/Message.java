/*
 * Pairs a processor name with a payload buffer, stored as given. ConnectionImpl uses a null name
 * with an empty buffer to mark that the socket has ended.
 */
package com.ibm.pdq.cmx.internal.core;

import java.nio.ByteBuffer;

/**
 * A CMX message: the name of the processor it is addressed to and its payload.
 */
public class Message
{
	private String processorName_;
	private ByteBuffer payload_;

	public Message(String processorName, ByteBuffer payload)
	{
		processorName_ = processorName;
		payload_ = payload;
	}

	public String getProcessorName()
	{
		return processorName_;
	}

	public ByteBuffer getPayload()
	{
		return payload_;
	}
}
