/*
 * Converts between JSON arrays and the UTF-8 byte payloads of messages, and turns a JSON object
 * held in an array into Properties. Encoding serializes to a string and takes its UTF-8 bytes.
 * Decoding runs through one shared decoder, which is why both decode methods are synchronized: a
 * CharsetDecoder keeps state between calls. Each failure is rethrown as a runtime data exception
 * with its own code.
 */
package com.ibm.pdq.cmx.internal.core;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;
import com.ibm.pdq.cmx.internal.json4j.JSONObject;
import com.ibm.pdq.runtime.exception.ExceptionFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * Utility class to convert to/from JSON messages
 * 
 *
 */
public class JSONHelper
{
	/**
	 * serializes a JSON array to a string.  
	 * @param jsonArray
	 * @return the serialized string
	 */
	public static String serialize(JSONArray jsonArray)
	{
		try
		{
			return jsonArray.serialize();
		}//try
		catch (IOException e)
		{
			// THIS SHOULD NEVER HAPPEN
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, e.getMessage(), null, 10624);
		}//catch
	}
	
	/**
	 * Produces the bytes that callers wrap in a ByteBuffer as a message payload; the UTF-8
	 * encoding here must match the decoder used for reading.
	 */
	public static byte [] serializeToBytes(JSONArray jsonArray)
	{
		try
		{
			return jsonArray.serialize().getBytes("UTF-8");
		}//try
		catch (IOException e)
		{
			// THIS SHOULD NEVER HAPPEN
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, e.getMessage(), null, 10623);
		}//catch
	}
	
	// shared UTF-8 decoder, only used from synchronized methods
	private static CharsetDecoder decoder_ = Charset.forName("UTF-8").newDecoder();
	
	/**
	 * Converts a message payload to a string
	 * @param message
	 * @return the decoded payload
	 */
	public static synchronized String decodeJSONMessage(Message message)
	{
		try
		{
			// Decoding a duplicate leaves the message payload's own position untouched, so the
			// same message can be decoded again later.
			return decoder_.decode(message.getPayload().duplicate()).toString();
		}//try
		catch (CharacterCodingException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, e.getMessage(), null, 10622);
		}//catch
	}
	
	public static synchronized CharBuffer decodeJSONMessage(ByteBuffer byteBuffer)
	{
		try
		{
			// Unlike the Message overload, this consumes the buffer, advancing its position to its
			// limit. Malformed UTF-8 is reported as an exception rather than replaced, since a new
			// decoder reports errors by default.
			return decoder_.decode(byteBuffer);
		}//try
		catch (CharacterCodingException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, e.getMessage(), null, 10621);
		}//catch
	}
	
	
	/**
	 * Converts from the payload of a message to a JSON array.
	 * @param message
	 */
	public static JSONArray convertJSONByteBuffer(Message message)
	{
		String jsonString=JSONHelper.decodeJSONMessage(message);		
		try
		{
			// The payload is expected to hold a JSON array; parse errors surface as a runtime
			// exception, not a checked one.
			return JSONArray.parse(jsonString);
		}//try
		catch (IOException io)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, io.getMessage(), null, 10620);
		}//catch
	}
	
	public static Properties createPropertiesFromJSON(JSONArray jsonArray, int pos)
	{
		// The element at pos must be a JSON object or null. A null gives an empty Properties, and
		// every value is stored as its string form, so numbers and booleans become text.
		JSONObject json=(JSONObject)jsonArray.get(pos);
		Properties p = new Properties();
		if (json != null)
		{
			Iterator<String> ii = (Iterator<String>)json.keySet().iterator();
			while (ii.hasNext() == true)
			{
				String key = ii.next();
				String value = json.get(key).toString();
				p.put(key, value);				
			}//while									
		}//if
		return p;
	}	
}
