/*
 * Numbers the distinct client-information strings of one message in order of first use and keeps a
 * copy of each field set at its index. toJSONArray writes the sets in that order, and clear starts
 * over.
 */
package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of the distinct client information field sets of one periodic message. Beans refer to
 * a set by its index in the table.
 */
public class ClientInfoCache
{
	private Map<String, Integer> indexes_ = new HashMap<String, Integer>();
	private List<String[]> fields_ = new ArrayList<String[]>();

	public int getIndex(String clientInfoString, String[] clientInfoFields)
	{
		Integer index = indexes_.get(clientInfoString);
		if (index == null)
		{
			// The new index is the list size before the add, which keeps index and list position
			// equal. Keys "A", "B", "A" get 0, 1, 0, and the clone stops later changes to the
			// caller's array from altering the table.
			index = Integer.valueOf(fields_.size());
			indexes_.put(clientInfoString, index);
			fields_.add(clientInfoFields.clone());
		}
		return index.intValue();
	}

	public void clear()
	{
		indexes_.clear();
		fields_.clear();
	}

	public JSONArray toJSONArray()
	{
		JSONArray json = new JSONArray();
		for (String[] fields : fields_)
		{
			JSONArray entry = new JSONArray();
			for (String field : fields)
				entry.add(field);
			json.add(entry);
		}
		return json;
	}
}
