/*
 * Writes one Message to a socket channel as an envelope header followed by the raw payload, the
 * framing that Reply parses on the other end. flushMessage sizes the length field with
 * computeLengthBytes, fills a reusable header buffer, then writes header and payload in turn, each
 * until fully sent. Processor names must fit in 255 UTF-8 bytes, since their length travels in a
 * single byte. getHexString turns bytes into lowercase hex text.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

/**
 * Manages a single request to the CMX
 *
 */
public class Request
{
	/**
	 * The format for the envelope.  
	 * 
	 * <<length>> <format byte> <type> <processor length> <processor name>
	 * 2, 6 or 10 bytes length, 0xd1, 1-request, 2-reply, 3-message 
	 */
	
	// the byte value designating the envelope format
	public final static byte FORMAT_BYTE=(byte)0xD1;
	
	// types for the FORMAT_BYTE
	public final static byte TYPE_REQUEST=1;
	/**
	 * Type values sent right after the format byte; Reply stores whichever one it receives.
	 */
	public final static byte TYPE_REPLY=2;
	public final static byte TYPE_MESSAGE=3;
	
	// default buffer size for the envelope byte buffer
	private final static int DEFAULT_BUFFER_SIZE=32767;
	
	// used to store the header
	private ByteBuffer envelopeByteBuffer_=ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);	
	
	// tracing support
	private static DataLogger logger_ = Log.getGlobalLogger();
	
	public Request(ConnectionImpl conn)
	{		
	}//Request
		
	/**
	 * flush the message to the controller
	 * @param message
	 * @param socketChannel
	 * @param type type of message, request or message
	 */
	public int flushMessage(Message message, SocketChannel socketChannel, byte type) throws UnsupportedEncodingException, IOException
	{
		// A duplicate is written so the message's own payload position is not consumed; the length
		// taken is the limit, so the payload is expected to start at position 0.
		ByteBuffer payload=message.getPayload().duplicate();
		int payloadLength=payload.limit();
		
		// get the processor bytes
		byte [] processorBytes=message.getProcessorName().getBytes("UTF-8");
		
		// get the length bytes
		int processorLength=processorBytes.length;
		// The length field counts only payload bytes, not the header around it.
		byte[] lengthBytes=computeLengthBytes(payloadLength);
		
		// clear the envelope bytebuffer
		clearAndEnsureLength(lengthBytes.length+1+1+1+processorLength);
		
		// add the length
		envelopeByteBuffer_.put(lengthBytes);
		
		// add the format byte
		envelopeByteBuffer_.put(FORMAT_BYTE);
		
		// add the type byte, request or reply
		envelopeByteBuffer_.put(type);
		
		// add the processor length
		envelopeByteBuffer_.put((byte)processorLength);
				
		// add the processor bytes
		envelopeByteBuffer_.put(processorBytes);
		
		// flush the envelope bytebuffer
		envelopeByteBuffer_.flip();
		// The header is written in full before the payload, so a reader always sees the complete
		// envelope first.
		flushByteBuffer(envelopeByteBuffer_, socketChannel);
		
		// flush the payload
		flushByteBuffer(payload, socketChannel);	
		
		// Always returns 0; failures are reported only as exceptions.
		return 0;
	}//flushMessage
	
	/**
	 * Lengths up to 32767 take two bytes with the top bit clear, e.g. 300 gives 0x01 0x2C. Larger
	 * ones take the marker 0x80 0x04 and four big-endian bytes, e.g. 40000 gives 0x80 0x04 0x00
	 * 0x00 0x9C 0x40, matching what Reply.readLength accepts.
	 */
	byte[] computeLengthBytes(int length)
	{
		if (length<=0x7FFF)
			return new byte[]{(byte)((length>>8)&0xFF), (byte)((length)&0xFF)};
		else if (length<=0x7FFFFFFF)
			return new byte[]{(byte)0x80, (byte)0x04, (byte)((length>>24)&0xFF), (byte)((length>>16)&0xFF), (byte)((length>>8)&0xFF), (byte)((length)&0xFF)}; 
		else
			return new byte[]{(byte)0x80, (byte)0x08, (byte)((length>>56)&0xFF), (byte)((length>>48)&0xFF),
					(byte)((length>>40)&0xFF), (byte)((length>>32)&0xFF), (byte)((length>>24)&0xFF), (byte)((length>>16)&0xFF), 
					(byte)((length>>8)&0xFF), (byte)((length)&0xFF)}; 		
	}
		
	private void flushByteBuffer(ByteBuffer byteBuffer, SocketChannel socketChannel) throws IOException
	{
		// Assumes the buffer sits at position 0, so its limit equals the bytes to send; the loop
		// repeats because one write may send only part of them.
		int bytesToWrite = byteBuffer.limit();
		int bytesWritten = 0;
		while (bytesWritten < bytesToWrite)
		{
			if(logger_!=null)
				logger_.log(Level.FINE, "attempting to flush "+bytesToWrite+" bytes");
			int x=socketChannel.write(byteBuffer);
			bytesWritten += x;
		}//while
	}//flushByteBuffer
	
    final static byte[] HEX_CHAR_TABLE = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'a', (byte)'b',
        (byte)'c', (byte)'d', (byte)'e', (byte)'f' 
      };

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, e.g. {0x0F, 0xA0} gives
	 * "0fa0".
	 */
	public static String getHexString(byte[] raw)
	{    
		byte[] hex = new byte[2 * raw.length];
	    int index = 0;

	    for (byte b : raw)
	    {
	        int v = b & 0xFF;
	        hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	        hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	    }//for

	    try
	    {
	    	return new String(hex, "ASCII");
	    }//try
	    catch (UnsupportedEncodingException e)
	    {
	    	if(logger_!=null)
	    		logger_.throwing("Request", "getHexString", e);
	    	throw new RuntimeException(e);
	    }//catch
	}//getHexString
	
	/**
	 * clear the elements of this object and ensure that we can hold len bytes
	 * @param len
	 */
	private void clearAndEnsureLength(int len)
	{
		// The buffer is replaced only when too small and otherwise reused, so after one large
		// header the larger buffer serves later messages.
		if(envelopeByteBuffer_.capacity()<len)
		{
			envelopeByteBuffer_=ByteBuffer.allocate(len);
		}//if
		else
		{
			envelopeByteBuffer_.clear();	
		}//else
	}//clearAndEnsureLength	
}//Request
