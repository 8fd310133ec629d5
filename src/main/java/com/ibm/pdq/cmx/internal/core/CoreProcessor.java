/*
 * Negotiates which processor versions a client and the CMX share, using JSON arrays carried as
 * UTF-8 payloads under the core processor's name. One side builds a connect request with
 * createConnectToProcessorRequest. The other side routes it through processRequest, which looks
 * the named processor up on the connection, records the lower of both versions and replies with
 * it, or with -1. parseConnectReply then reads that number back. Error replies built by
 * createErrorReply are recognized by checkForError, which turns them into exceptions, and all
 * encoding and decoding goes through JSONHelper.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.nio.ByteBuffer;

/**
 * Implements the core processor which can be used to negotiate supported 
 * processors with the CMX.  The core processor is always supported by the client
 * and the CMX.
 *
 */
public class CoreProcessor implements Processor
{
	/**
	 * version of the core processor
	 */
	public static final int version_=1;
	
	// tracing support
	private DataLogger logger_ = Log.getGlobalLogger();
	
	/**
	 * processes requests from the CMX
	 */
	public Message processRequest(Message message, com.ibm.pdq.cmx.internal.core.CMXConnection connection)
	{
		// Element 0 of every core message is the command code; anything other than a connect
		// request is rejected with an exception instead of a reply.
		JSONArray innerJSONArray=JSONHelper.convertJSONByteBuffer(message);
		String command=innerJSONArray.get(0).toString();
		if(command.equals(Constants.CONNECT_TO_PROCESSOR_REQUEST))
		{
			// The connection must be a ConnectionImpl, since the negotiation reads and writes its
			// processor maps.
			return parseConnectToProcessorRequest(innerJSONArray, (ConnectionImpl)connection);
		}//if
		else
		{
			throw new ProcessingException("");
		}//else
	}
	
	/**
	 * processes an asynchronous message
	 */
	public void processAsynchronousMessage(Message message, CMXConnection connection) throws Exception
	{
		// the core processor does not handle asynchronous messages
	}
	
	/**
	 * return the version
	 */
	public int getVersion()
	{
		return version_;
	}
	
	/**
	 * get the processor name for the core processor
	 */
	public String getProcessorName()
	{
		return Constants.PROCESSOR_NAME;
	}
	
	/**
	 * check for an error reply
	 */
	public void checkForError(Message message) throws Exception
	{		
		// An error reply has the layout [ERROR, code, text]; any other command returns without
		// effect, so this can be run on a reply before it is parsed.
		JSONArray innerJSONArray=JSONHelper.convertJSONByteBuffer(message);
		Object commandObject=innerJSONArray.get(0);
		if(commandObject.equals(Constants.ERROR))
		{
			// The code may arrive as any JSON number, so it is read through Number rather than
			// cast to Integer.
			int code=((Number)innerJSONArray.get(1)).intValue();
			String remoteMessage=innerJSONArray.get(2).toString();
			throw new Exception("CMXProcessingException occured on the remote host ERRORCODE="+code+" MESSAGE="+remoteMessage);
		}//if		
	}
	
	/**
	 * create a connect message
	 * @param processor the processor for which the connect request is being sent
	 * @return the connect message
	 */
	public Message createConnectToProcessorRequest(Processor processor)
	{
		// Builds [CONNECT_TO_PROCESSOR_REQUEST, name, version], the layout
		// parseConnectToProcessorRequest reads by position on the receiving side.
		JSONArray json=new JSONArray();
		json.add(Constants.CONNECT_TO_PROCESSOR_REQUEST);
		json.add(processor.getProcessorName());
		json.add(new Integer(processor.getVersion()));
		// The message is addressed to the core processor itself, not to the processor being
		// negotiated.
		Message message=new Message(Constants.PROCESSOR_NAME, ByteBuffer.wrap(JSONHelper.serializeToBytes(json)));
		return message;
	}
	
	/**
	 * create an error reply 
	 * @param messageText exception message text
	 * @param errorCode the error to be returned
	 * @return the error reply
	 */
	public static Message createErrorReply(String messageText, int errorCode)
	{
		// The layout [ERROR, code, text] matches what checkForError reads; being static, it can be
		// built without a processor instance.
		JSONArray json=new JSONArray();
		json.add(Constants.ERROR);
		json.add(Integer.valueOf(errorCode));
		json.add(messageText);
		Message message=new Message(Constants.PROCESSOR_NAME, ByteBuffer.wrap(JSONHelper.serializeToBytes(json)));
		return message;
	}
			
	/**
	 * Parse a connect to processor request.  The reply holds the version of the processor to be used or -1 if the processor is 
	 * not supported.
	 * @param connectJSONArray the parsed connect request
	 * @param connection the connection the request arrived on
	 * @return the reply message
	 */
	private Message parseConnectToProcessorRequest(JSONArray connectJSONArray, ConnectionImpl connection)
	{			
		// Element 1 is the processor name and element 2 the version the sender supports.
		String processorName=connectJSONArray.get(1).toString();
		int version = ((Number)connectJSONArray.get(2)).intValue();
		if(logger_!=null)
			logger_.logMonitorMessage(this, "parseConnectToProcessorRequest", "processor connect request received for processorName: "+processorName+" version: "+version);
		// Only processors registered on this connection can be negotiated; an unknown name leaves
		// the reply at -1 and records nothing.
		Processor processor=connection.supportedProcessors_.get(processorName);
		int reportedVersion=-1;
		if(processor==null)
		{
			// local processor not found
			if(logger_!=null)
				logger_.logMonitorMessage(this, "parseConnectToProcessorRequest", "processor not found");
		}//if
		else
		{
			if(logger_!=null)
				logger_.logMonitorMessage(this, "parseConnectToProcessorRequest", "local processor found at version: "+processor.getVersion());
			// Both sides settle on the lower version, e.g. a request for version 3 against a local
			// processor at version 1 yields 1, which is also stored for this connection under the
			// processor name.
			reportedVersion=Math.min(version, processor.getVersion());
			connection.connectedProcessorVersions_.put(processorName, new Integer(reportedVersion));
		}//else
		// return the version
		JSONArray reply=new JSONArray();
		// The reply is a one-element array, which parseConnectReply reads back as element 0.
		reply.add(new Integer(reportedVersion));
		return new Message(Constants.PROCESSOR_NAME, ByteBuffer.wrap(JSONHelper.serializeToBytes(reply)));
	}
	
	/**
	 * parse a connect reply
	 * @param reply
	 * @return the negotiated version
	 */
	public int parseConnectReply(Message reply)
	{
		JSONArray jsonResponse = (JSONArray) JSONHelper.convertJSONByteBuffer(reply);
		// Yields -1 when the other side does not support the processor.
		int ver = ((Number)jsonResponse.get(0)).intValue();
		return ver;
	}
}
