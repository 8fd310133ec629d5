/*
 * Reads one framed message at a time from the connection's socket channel and returns it as a
 * Message. parseReply first decodes the envelope header written by Request.flushMessage: length,
 * format byte, type, name length and processor name. It then reads exactly that many payload
 * bytes. Any read failure or end of stream closes the channel before the IOException is raised.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Manages reading replies from a socket
 * 
 *
 */
public class Reply
{
	// used to read the envelope header
	private ByteBuffer envelopeByteBuffer_=ByteBuffer.allocateDirect(255);
	
	// initial capacity of the payload buffer, it grows as payload bytes arrive
	private static final int INITIAL_PAYLOAD_CAPACITY=32767;
	
	// a place to store the current processor type
	private String currentProcessorType_="";
	
	// the length of the payload
	int payloadLength=0;
	
	// the type byte of the envelope
	int type_=0;
	
	// the connection
	private ConnectionImpl connection_=null;
	
	public Reply(ConnectionImpl connection)
	{
		this.connection_=connection;
	}//Reply
	
	// tracing support
	private DataLogger logger_ = Log.getGlobalLogger();
	
	/**
	 * Fills payloadLength, type_ and currentProcessorType_, which parseReply uses right after this
	 * returns.
	 */
	private synchronized void parseEnvelopeHeader() throws IOException
	{		
		// get the payload length
		payloadLength=readLength(envelopeByteBuffer_);			
		// A four-byte length with its top bit set reads as negative and is refused here.
		if(payloadLength<0)
		{
			throw new IOException("Protocol error - invalid payload length");
		}//if

		// read the format byte (a check that the envelope we're reading from stream is valid)
		read(envelopeByteBuffer_, 1);	
		
		// check protocol
		byte formatByte=envelopeByteBuffer_.get();
		// The format byte confirms the reader is aligned on an envelope; any other value means the
		// stream is out of step.
		if(formatByte!=Request.FORMAT_BYTE)
		{
			throw new IOException("Protocol error - invalid format byte");
		}//if
		
		// get the type
		read(envelopeByteBuffer_, 1);
		type_=envelopeByteBuffer_.get();

		// get the processor bytes
		read(envelopeByteBuffer_, 1);
		// Masking reads the name length as unsigned, 0 to 255, which always fits the 255-byte
		// header buffer.
		int bytesToRead=envelopeByteBuffer_.get()&0xFF;
		read(envelopeByteBuffer_, bytesToRead);
		// decode the processor name
		CharBuffer charBuffer=JSONHelper.decodeJSONMessage(envelopeByteBuffer_);
		String processor=charBuffer.toString();		
		currentProcessorType_=processor;	
	}//parseEnvelopeHeader
	
	/**
	 * Parse the reply from the controller as a Message
	 * @return reply as a Message
	 */
	public Message parseReply() throws IOException
	{
		// read the header
		parseEnvelopeHeader();
		// The buffer starts at the payload length or 32767, whichever is smaller, and doubles when
		// full but never beyond the payload length; for example, 100000 bytes grow it through
		// 32767 and 65534 to 100000.
		ByteBuffer payload=ByteBuffer.allocate(Math.min(payloadLength, INITIAL_PAYLOAD_CAPACITY));
		int bytesRead=0;
		while(bytesRead<payloadLength)
		{
			if(!payload.hasRemaining())
			{
				// grow the buffer as more of the payload arrives
				int newCapacity=(int)Math.min((long)payload.capacity()*2, (long)payloadLength);
				ByteBuffer larger=ByteBuffer.allocate(newCapacity);
				payload.flip();
				larger.put(payload);
				payload=larger;
			}//if
			// Each read may return fewer bytes than asked, so the loop repeats until the full
			// length has arrived.
			bytesRead+=fillBuffer(payload);
		}//while
		// prep the payload for returning as a message
		payload.flip();
		Message message=new Message(currentProcessorType_, payload);
		return message;
	}
		
	/**
	 * Closes the channel first; if closing fails, that failure's message replaces the given one.
	 */
	private IOException createIOException(String message)
	{
		try
		{				
			connection_.getSocketChannel().close();
			connection_.getSocketChannel().socket().close();
		}//try
		catch(IOException e)
		{
			return new IOException(e.getMessage());
		}//catch
		return new IOException(message);
	}//createIOException
	
	private IOException createIOException(IOException io)
	{
		try
		{
			connection_.getSocketChannel().close();
			connection_.getSocketChannel().socket().close();
		}//try
		catch(IOException e)
		{
			// closing failed, return that failure
			return e;
		}//catch
		return io;
	}	
	
	/**
	 * Returns the number of bytes read by one channel read. End of stream or a read error closes
	 * the connection and raises an IOException.
	 */
	private int fillBuffer(ByteBuffer byteBuffer) throws IOException
	{		
		int bytesRead=0;
		try
		{
			// read is not guaranteed to fill the entire buffer, callers cycle
			bytesRead=connection_.getSocketChannel().read(byteBuffer);
			// if the channel is closed, read returns -1.  This can happen if the far
			// end server is shut down
			if (bytesRead == -1)
				throw createIOException("socket closed");
			return bytesRead;
		}//try
		catch (IOException e)
		{
			throw createIOException("socket closed");
		}//catch
	}
	
	/**
	 * Reads exactly bytesToRead bytes into bb from position 0, looping over partial reads, then
	 * flips it so the caller reads from the start; bytesToRead must not exceed the buffer's
	 * capacity.
	 */
	private void read(ByteBuffer bb, int bytesToRead) throws IOException
	{		
		bb.clear();
		bb.limit(bytesToRead);
		while(bb.position()<bytesToRead)
		{
			fillBuffer(bb);
		}//while
		bb.flip();
	}//read
		
	/**
	 * For example, bytes 0x01 0x2C give 300, and 0x80 0x04 followed by 0x00 0x01 0x86 0xA0 give
	 * 100000. A first byte with the top bit set followed by anything other than 0x04 is refused.
	 */
	int readLength(ByteBuffer bb) throws IOException
	{
		// read the length, 2 bytes, or 2 marker bytes followed by 4 bytes of length
		read(bb, 2);
		// if the high bit of the first byte is set, a longer length follows
		if((bb.get(0)&0x80)==0x80)
		{
			// the next byte tells us the length
			byte b1=bb.get(1);
			if(b1==0x04)
			{
				// read 4 more bytes for the length
				read(bb, 4);
				return bb.getInt();
			}//if
			else
			{
				throw new RuntimeException("length not supported");
			}//else
		}//if
		else
		{
			// Rewinding rereads both bytes as a signed short; the top bit is clear here, so the
			// value lies between 0 and 32767.
			bb.rewind();
			return bb.getShort();
		}//else
	}//readLength
}//Reply
