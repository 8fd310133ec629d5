/*
 * Insertion-ordered raw map for JSON object members; names iterate in the order they were first
 * added.
 */
package com.ibm.pdq.cmx.internal.json4j;

import java.util.LinkedHashMap;

/**
 * A JSON object: a raw map from names to JSON values.
 */
@SuppressWarnings("rawtypes")
public class JSONObject extends LinkedHashMap
{
	private static final long serialVersionUID = 1L;
}
