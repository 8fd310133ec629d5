/*
 * Wraps JsonSlurper and JsonOutput so that JSON arrays are read as JSONArray and JSONObject trees
 * and written back as text. parse first lets JsonSlurper build plain lists and maps, then convert
 * rebuilds them.
 */
package com.ibm.pdq.cmx.internal.json4j;

import groovy.json.JsonException;
import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A JSON array: a list of JSON values (strings, numbers, booleans, null, JSONArray, JSONObject).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONArray extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Serializes this array to JSON text.
	 */
	public String serialize() throws IOException
	{
		return JsonOutput.toJson(this);
	}

	public String toString()
	{
		return JsonOutput.toJson(this);
	}

	/**
	 * Parses JSON text whose top level is an array.
	 */
	public static JSONArray parse(String json) throws IOException
	{
		Object parsed;
		try
		{
			parsed = new JsonSlurper().parseText(json);
		}
		catch (JsonException | IllegalArgumentException e)
		{
			// Parse errors are rethrown as IOException, with the original exception as the cause.
			throw new IOException(e.getMessage(), e);
		}
		// A top-level object such as {"a":1} is refused, and the whole input is put into the
		// message.
		if (!(parsed instanceof List))
			throw new IOException("not a JSON array: " + json);
		return (JSONArray) convert(parsed);
	}

	private static Object convert(Object value)
	{
		if (value instanceof List)
		{
			JSONArray array = new JSONArray();
			for (Object element : (List) value)
				array.add(convert(element));
			return array;
		}
		if (value instanceof Map)
		{
			JSONObject object = new JSONObject();
			for (Map.Entry entry : ((Map<?, ?>) value).entrySet())
				object.put(entry.getKey(), convert(entry.getValue()));
			return object;
		}
		if (value instanceof BigDecimal)
			return Double.valueOf(((BigDecimal) value).doubleValue());
		return value;
	}
}
