/*
 * Stores table rows as maps in the GlobalContext zone under /appliance/xsa/persistence and serves
 * create, read, join, update and delete requests against them. Each row lives at <table>/<id>.
 * Alongside it, <table>/.fieldmetadata holds the stored ids as strings, the last generated id, and
 * index entries for fields configured under /config/xsa/persistence/indexes. Writes go through
 * _create, which records the id in the id list before storing the row; creation and deletion also
 * keep index entries in step. Reads either fetch one row by primary key, use an index when a
 * single exact-match filter names an indexed field, or scan every listed id and compare field by
 * field. Metadata is changed only between a lock and an unlock posted to /appliance for that path,
 * with the unlock in a finally block.
 */
package com.ibm.ws.xsa.datastores.impl;

import com.ibm.ws.xsa.datastores.AppliancePersistentStore;
import com.ibm.ws.xsa.datastores.AppliancePersistentStoreConstants;
import com.ibm.ws.xsa.datastores.ResultSetSortComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The default implementation to use the Appliance Global Context as the back end datastore.
 */
public class DefaultAppliancePersistentStore implements AppliancePersistentStoreConstants, AppliancePersistentStore
{
	/**
	 * Used as the source class name on every log record this class writes.
	 */
	private static final String CLASS_NAME = DefaultAppliancePersistentStore.class.getName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#createResource(java.lang.String, java.util.Map, java.lang.Integer, java.util.List)
	 */
	@Override
	public Map<String, Object> createResource(String table, Map<String, Object> entry, Integer currentUser,
			List<String> returnedAttributes)
	{
		// Every public method makes this check before touching data: while the unavailable marker
		// is in the zone, the caller gets null, or false from the two delete methods.
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "createResource", "appliance zone unavailable return null");
			}
			return null;
		}

		// One timestamp serves both created and updated, so a new row starts with equal values.
		Long newTime = System.currentTimeMillis();

		// The id is taken from the table's counter before any write, so the first row of a table
		// gets 1.
		Integer newId = this.generateId(table);

		// These puts change the caller's map, so the caller sees the added ownerid, created,
		// updated and id keys afterwards.
		entry.put("ownerid", currentUser);

		entry.put("created", newTime);

		entry.put("updated", newTime);

		entry.put("id", newId);

		// _create registers the id in the table's id list because no row exists yet at that id,
		// and createIndexes then points each configured index entry at the new id.
		this._create(table, newId, entry);
		createIndexes(table, newId, entry);

		// Filtering builds a new map when attributes are requested, so the returned map may hold
		// fewer fields than the stored row.
		return filterReturnedAttributes(entry, returnedAttributes);
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#getResource(java.lang.String, java.util.Map, java.util.List, java.lang.Integer)
	 */
	@Override
	public Map<String, Object> getResource(String table, Map<String, Object> filters,
			List<String> returnedAttributes, Integer currentUser)
	{
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getResource", "appliance zone unavailable return null");
			}
			return null;
		}

		final String signature = "getResource";
		Map<String, Object> ret = new HashMap<String, Object>();
		try
		{
			// Filters holding only id fetch the row directly; any other filters run a query and
			// keep the first match in sort order. A missing row passes through the attribute
			// filter as null.
			ret = filterReturnedAttributes(_retrieveEntry(table, filters, "id"), returnedAttributes);
		}
		catch (Exception e)
		{
			LogHelper
				.log(logger, Level.SEVERE, CLASS_NAME, signature, "Unexpected error while attempting to get resource ", e);
			// An exception during the lookup is logged and yields an empty map, unlike the null
			// returned when the zone is unavailable or nothing matches.
			return new HashMap<String, Object>();
		}

		return ret;
	}

	/**
	 * Retrieve a single entry by filters from the specified table
	 * 
	 * @param table the table to be retrieved from
	 * @param filters the filters used to specify the entry
	 * @param primaryKeyFieldName the name of the primary key field
	 * @return the entry matching the filters
	 */
	private Map<String, Object> _retrieveEntry(String table, Map<String, Object> filters, String primaryKeyFieldName)
	{
		// Stays null when filters are null or nothing matches.
		Map<String, Object> entry = null;
		if (filters != null)
		{
			// Only a filter map whose single key is the primary key takes the direct path; any
			// extra key, even a control key such as order, sends the lookup to queryByData.
			if (filters.size() == 1 && filters.containsKey(primaryKeyFieldName)) // if filtering on primary key field name
			{
				entry = _retrieve(table, filters.get(primaryKeyFieldName));
			}
			else
			{
				// Query based on some field other than primary key field, return the first matching entry
				Collection<Map<String, Object>> queryResult = queryByData(table, filters, false);
				if (queryResult != null && queryResult.size() > 0)
				{
					// On the scan path the query stops after its first added row. On the List
					// index path several rows may come back, and the first in the comparator's
					// order is taken.
					entry = queryResult.toArray(new Map[0])[0];
				}
			}
		}
		return entry;
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#getResources(java.lang.String, java.util.Map, java.util.List, java.lang.Integer)
	 */
	@Override
	public List<Map<String, Object>> getResources(String table, Map<String, Object> filters,
			List<String> returnedAttributes, Integer currentUser)
	{
		// Is Appliance zone unavailable
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getResources",
						"appliance zone unavailable return null");
			}
			return null;
		}

		// The filters map is handed on and loses its control keys inside queryByData. Null filters
		// give a null list rather than an empty one.
		return filterReturnedAttributes(_retrieveEntries(table, filters, returnedAttributes), returnedAttributes);
	}

	/**
	 * Retrieve a set of entries by filters from the specified table
	 * 
	 * @param table the table to retrieve from
	 * @param filters the filters used to specify the list of entries
	 * @param queryAttributes the list of attributes, only used for logging
	 * @return a list of entries matching the filters
	 */
	private List<Map<String, Object>> _retrieveEntries(String table, Map<String, Object> filters,
			List<String> queryAttributes)
	{
		final String signature = "_retrieveEntries";

		if (logger.isLoggable(Level.FINE))
		{
			LogHelper
				.log(logger, Level.FINE, CLASS_NAME, signature,
						"Retrieve entry, table {0}, filters {1}, returned attributes {2}", new Object[]
						{table, filters, queryAttributes});
		}

		// Null filters leave the result null rather than empty.
		List<Map<String, Object>> entries = null;
		if (filters != null)
		{
			if (filters.size() == 1 && filters.containsKey("id")) // if filtering on id field name
			{
				// A missing row is still added, so the list can hold a single null element.
				Map<String, Object> entry = _retrieve(table, filters.get("id"));
				if (entries == null)
				{
					entries = new ArrayList<Map<String, Object>>();
				}
				entries.add(entry);
			}
			else
			// filter on some other key
			{
				if (entries == null)
				{
					entries = new ArrayList<Map<String, Object>>();
				}
				// findAll true collects every match; the rows arrive already sorted and, when
				// asked, paged by queryByData.
				entries.addAll(queryByData(table, filters, true));
			}
		}
		return entries;
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#getJoinedResources(java.lang.String, java.util.Map, java.lang.Integer, java.lang.String, java.lang.Object)
	 */
	@Override
	public List<Map<String, Object>> getJoinedResources(String fromTable, Map<String, Object> filters,
			Integer currentUser, String toTable, Object toTableID)
	{
		final String signature = "getJoinedResources";
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, signature,
					"Table is {0}, filters is {1}, joinedTable is {2}, joinedId is {3}", new Object[]
					{fromTable, filters, toTable, toTableID});
		}

		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getJoinedResources",
						"appliance zone unavailable return null");
			}
			return null;
		}

		// Names are singularized by dropping one trailing s only. fromTable keeps its case, while
		// toTable is lowercased first.
		String fromTableSingularized = fromTable;
		if (fromTableSingularized.endsWith("s"))
		{
			fromTableSingularized = fromTableSingularized.substring(0, fromTableSingularized.length() - 1);
		}
		String fromTableSingularizedId = fromTableSingularized + "id";
		String toTableSingularized = toTable.toLowerCase();
		if (toTableSingularized.endsWith("s"))
		{
			toTableSingularized = toTableSingularized.substring(0, toTableSingularized.length() - 1);
		}
		String toTableSingularizedId = toTableSingularized + "id";

		// This adds the join key to the caller's filters map, so filters must be non-null and
		// writable, and the caller's map stays changed afterwards.
		filters.put(toTableSingularizedId, toTableID);
		Set<Object> ids = new HashSet<Object>();
		String tableName;
		String returnKeyName;
		List<String> queryAttributes = new ArrayList<String>();
		// queryAttributes only reaches the log line in _retrieveEntries.
		queryAttributes.add("tableSingularizedId");
		// The join table name puts both table names in String.compareTo order, so one table serves
		// both directions. Example: fromTable users, toTable groups, id 5 gives filter groupid=5,
		// join table groupsusers and return key userid.
		if (toTable.compareTo(fromTable) < 0)
		{
			tableName = toTable + fromTable;
			String fromTableS = fromTable;
			if (fromTableS.endsWith("s"))
			{
				fromTableS = fromTableS.substring(0, fromTableS.length() - 1);
			}

			// Both branches end with the same return key, the singular fromTable name plus id.
			returnKeyName = fromTableS + "id";
		}
		else
		{
			tableName = fromTable + toTable;
			returnKeyName = fromTableSingularizedId;
		}
		// The join rows come back sorted and paged like any query. The HashSet drops repeated ids,
		// so each fromTable row is fetched once.
		List<Map<String, Object>> entries = _retrieveEntries(tableName, filters, queryAttributes);
		for (Map<String, Object> e : entries)
		{
			ids.add(e.get(returnKeyName));
		}

		// Each collected id is looked up by primary key in fromTable. Ids with no stored row are
		// left out, and the result order follows the set's iteration, not the query sort.
		List<Map<String, Object>> returnEntries = getEntriesByIds(fromTable, ids, "id");

		return returnEntries;
	}

	/**
	 * Fetches rows one at a time. keyName is passed as the primary key name, so each single-key
	 * filter takes the direct lookup in _retrieveEntry.
	 */
	private List<Map<String, Object>> getEntriesByIds(String table, Set<Object> ids, String keyName)
	{
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		for (Object idObj: ids.toArray(new Object[0]))
		{
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put(keyName, idObj);

			Map<String, Object> entry = _retrieveEntry(table, filters, keyName);
			if (entry != null)
			{
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#updateResource(java.lang.String, java.util.Map, java.util.List)
	 */
	@Override
	public Map<String, Object> updateResource(String table, Map<String, Object> entry, List<String> returnedAttributes)
	{
		// Is Appliance zone unavailable
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "updateResource",
						"appliance zone unavailable return null");
			}
			return null;
		}

		// Removing the key named at /event/primaryKey (default id) reads the target id and also
		// keeps that field out of the merge below; the caller's map loses that key.
		Object zappId = entry.remove((String) GlobalContext.zget("/event/primaryKey",
				"id"));

		// When no row is stored under that id, null is returned and nothing is written.
		Map<String, Object> retrievedEntry = this._retrieve(table, zappId);

		if (retrievedEntry != null)
		{
			// Merges field by field: given keys overwrite stored ones, and fields not given keep
			// their stored values.
			for (String key : entry.keySet())
			{
				retrievedEntry.put(key, entry.get(key));
			}

			retrievedEntry.put("updated", System.currentTimeMillis());

			// _update reuses _create. addPrimaryKeyMetaData sees the existing row and leaves the
			// id list alone.
			this._update(table, zappId, retrievedEntry);

			retrievedEntry = filterReturnedAttributes(retrievedEntry, returnedAttributes);
		}
		return retrievedEntry;
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#deleteResource(java.lang.String, java.lang.Long)
	 */
	@Override
	public Boolean deleteResource(String table, Long id)
	{
		// Is Appliance zone unavailable
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "deleteResource",
						"appliance zone unavailable return false");
			}
			return false;
		}

		// _delete also removes the id from the id list and drops the row's index entries.
		return _delete(table, id);
	}

	/**
	 * @see com.ibm.ws.xsa.datastores.AppliancePersistentStore#deleteResources(java.lang.String, java.util.Map)
	 */
	@Override
	public Boolean deleteResources(String table, Map<String, Object> filters)
	{
		// Is Appliance zone unavailable
		if (GlobalContext.zcontains("/tmp/xsa/applianceZone/unavailable"))
		{
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "deleteResources",
						"appliance zone unavailable return null");
			}
			return false;
		}
		// Starts true, so a query with no matches reports success.
		boolean result = true;

		// queryByData strips control keys from the filters. If page and count are present, only
		// that page of matches is deleted.
		Collection<Map<String, Object>> entries = queryByData(table, filters, true);
		for (Map<String, Object> entry : entries)
		{
			// The delete call sits before && result, so every matching row is attempted even after
			// a failure; the result is true only if each delete succeeded. The key is cast to
			// Integer, the type generateId stores.
			result = this._delete(table, (Integer) entry.get((String) GlobalContext.zget("/event/primaryKey",
					"id"))) && result;
		}

		return result;
	}

	/**
	 * Runs a filter query. Control keys are taken out of the sample, then rows come from an index
	 * or a full scan, are sorted into a TreeSet and may be cut to one page.
	 */
	private Collection<Map<String, Object>> queryByData(String table, Map<String, Object> sample, boolean findAll)
	{
		final String signature = "queryByData";
		Collection<Map<String, Object>> result = null;
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, signature, "query by data, table {0}, filters {1}", new Object[]
			{table, sample});
		}

		String order = null;
		String descending = null;
		String exactMatch = null;
		String ignoreCase = null;
		Object compare = null;
		// These removes change the caller's map, and they keep the control keys out of field
		// matching. Any non-null descending value selects descending order; exactMatch and
		// ignoreCase count as true only for the text true in any case.
		order = (String) sample.remove("order");
		descending = (String) sample.remove("descending");
		exactMatch = (String) sample.remove("exactMatch");
		ignoreCase = (String) sample.remove("ignoreCase");

		compare = sample.remove("compare");
		if (compare == null)
		{
			compare = "eq"; // Setting default sample "compare" parameter
		}

		Integer page = null;
		Integer count = null;
		if (sample.get("page") != null)
		{
			// page must be a String here. count may be a String or an Integer; any other count
			// type leaves count null, so no paging happens.
			page = new Integer((String) sample.remove("page"));
		}
		if (sample.get("count") != null)
		{
			Object countParam = sample.remove("count");
			if (countParam instanceof String)
			{
				String params = (String) countParam;
				count = new Integer(params);
			}
			else if (countParam instanceof Integer)
			{
				count = (Integer) countParam;
			}
		}

		// Without an explicit order, rows sort on the primary key field named at
		// /event/primaryKey, defaulting to id.
		if (order == null)
		{
			order = (String) GlobalContext.zget("/event/primaryKey",
					"id");
		}

		// A TreeSet keeps only one of any rows its comparator reports as equal, and iterates in
		// sorted order, which both the first-match lookup and paging rely on.
		Collection<Map<String, Object>> entries = new TreeSet<Map<String, Object>>(new ResultSetSortComparator(order,
				(descending != null ? "descending" : "ascending")));
		// An index can only be chosen when exactly one filter key is left after the control keys
		// are removed.
		Map<String, String> indexedTypeMap = getIndexedTypeMap(table, sample);
		//check to see if this table & fields are indexed
		if (indexedTypeMap != null && Boolean.valueOf(exactMatch))
		{
			String fieldName = indexedTypeMap.get("fieldIndex");
			// On the index path the compare and findAll settings play no part. A List index may
			// give several rows, a String index at most one.
			if (indexedTypeMap.get("type").equals("List"))
			{
				List<Map<String, Object>> retrievedEntries = getResourceByIndexedFieldList(table, fieldName,
						sample.get(fieldName));
				if (retrievedEntries != null)
				{
					entries.addAll(retrievedEntries);
				}
			}
			else if (indexedTypeMap.get("type").equals("String"))
			{
				Map<String, Object> retrievedEntry = getResourceByIndexedField(table, fieldName,
						sample.get(fieldName));
				if (retrievedEntry != null)
				{
					entries.add(retrievedEntry);
				}

			}
		}
		else  //long path
		{
			// Every other query scans all rows; getMatchingResultsLongPath holds the matching
			// rules.
			getMatchingResultsLongPath(table, sample, findAll, exactMatch, ignoreCase, entries, compare);
		}

		// Paging applies only when both page and count were given; page counts from 1.
		if (entries != null && page != null && count != null)
		{
			List<Map<String, Object>> tempResults = new ArrayList<Map<String, Object>>();
			tempResults.addAll(entries);
			// Example: 25 rows, page 3, count 10 gives start 20 and end 30, clipped to 25, so rows
			// 20 to 24 are returned. Page 5 would start at 40, past the end, and falls back to the
			// first page.
			int startIndex = (page.intValue() - 1) * count.intValue();
			if (startIndex > entries.size())
			{
				startIndex = 0;
			}
			int endIndex = startIndex + count.intValue();
			if (endIndex > entries.size())
			{
				endIndex = entries.size();
			}
			// subList returns a view of the copied list, so the result becomes a List rather than
			// the sorted set.
			entries = tempResults.subList(startIndex, endIndex);
		}
		result = entries;

		return result;
	}

	/**
	 * Using the sample objects provided search for the results by simple comparisons. (This is the
	 * long path since the sample objects are not indexed.)
	 * @param table
	 * @param sample
	 * @param findAll
	 * @param exactMatch
	 * @param ignoreCase
	 * @param entries
	 * @param compare
	 */
	private void getMatchingResultsLongPath(String table, Map<String, Object> sample, boolean findAll,
			String exactMatch, String ignoreCase, Collection<Map<String, Object>> entries, Object compare)
	{
		// Walks the table's id list in its stored order and fetches each row by id.
		for (Object listKey: _listAll(table))
		{
			boolean queryHit = true;
			String identifier = (String) listKey;
			Map<String, Object> entry = _retrieve(table, identifier);
			// A listed id with no stored row never counts as a hit.
			if (entry == null)
			{
				queryHit = false;
			}
			else
			{
				// A row is a hit only if every non-null sample value matches; null sample values
				// are skipped and impose nothing.
				for (Object key : sample.keySet())
				{
					Object sampleValue = sample.get(key);
					if (sampleValue != null)
					{
						Object entryValue = entry.get(key);
						// Numeric text in the row is turned into an Integer first, so a stored
						// "42" compares as the number 42; other text stays as it is.
						if (entryValue instanceof String)
						{
							try
							{
								entryValue = Integer.parseInt((String) entryValue);
							}
							catch (NumberFormatException nfe)
							{
							}
						}

						// A List sample matches when it contains the row's value.
						if (sampleValue instanceof List)
						{
							if (((List) sampleValue).contains(entryValue))
							{
								// OK its a hit
							}
							else
							{
								queryHit = false;
							}
						}
						else if (sampleValue instanceof Number && entryValue instanceof Number)
						{
							// Two numbers are compared by intValue, so a Long 7 matches an Integer
							// 7.
							if (((Number) sampleValue).intValue() == ((Number) entryValue).intValue())
							{
								// OK its a hit
							}
							else
							{
								queryHit = false;
							}
						}
						else if (!Boolean.valueOf(exactMatch) && sampleValue instanceof String)
						{
							// Without exactMatch, a text sample against a numeric row value is
							// parsed as a number; sample text that is not numeric falls back to a
							// substring test on the number's text.
							if (entryValue instanceof Number)
							{
								try
								{
									int valueSearched = Integer.parseInt((String) sampleValue);
									if (valueSearched == ((Number) entryValue).intValue())
									{
										// OK its a hit
									}
									else
									{
										queryHit = false;
									}
								}
								catch (NumberFormatException ne)
								{
									if (entryValue.toString().indexOf(sampleValue.toString()) > -1)
									{
										// OK its a hit
									}
									else
									{
										queryHit = false;
									}
								}
							}
							else
							{
								// Otherwise the test is a substring search, lowercasing both sides
								// when ignoreCase is true; sample "AB" finds row value "cabin"
								// only with ignoreCase. A missing row value is never a hit.
								String targetValue = (Boolean.valueOf(ignoreCase) && entryValue != null) ? ((String) entryValue)
										.toLowerCase() : (String) entryValue;
								String searchValue = (Boolean.valueOf(ignoreCase) && sampleValue != null) ? ((String) sampleValue)
										.toLowerCase() : (String) sampleValue;

								if (targetValue != null)
								{
									if (targetValue.indexOf(searchValue) > -1)
									{
										// OK its a hit
									}
									else
									{
										queryHit = false;
									}
								}
								else
								{
									queryHit = false;
								}
							}
						}
						else
						{
							// With exactMatch true, and for any other type pairing, the values
							// must be equal by equals.
							if (sampleValue.equals(entryValue))
							{
								// OK its a hit
							}
							else
							{
								queryHit = false;
							}
						}
					}
				}
			}

			// compare eq keeps hits, neq keeps the rows that are not hits, and any other value
			// keeps nothing.
			String compareString = "eq";
			if (compare != null)
			{
				compareString = compare.toString();
			}
			if ("eq".equals(compareString) && queryHit || "neq".equals(compareString) && !queryHit)
			{
				try
				{
					// An exception from the add is logged and that row is left out.
					entries.add(entry);
				}
				catch (Exception e)
				{
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingResultsLongPath", "failed to add item",
							e);
				}

				// stop after the first match unless all matches are wanted
				if (!findAll)
				{
					break;
				}
			}
		}
	}

	/**
	 * Keeps only the returned attributes of each entry; all attributes are kept when none are given.
	 */
	private List<Map<String, Object>> filterReturnedAttributes(List<Map<String, Object>> rawEntries,
			List<String> returnedAttributes)
	{
		// Null or empty attribute lists return the same list object, not a copy.
		List<Map<String, Object>> entries = rawEntries;
		if (rawEntries != null && returnedAttributes != null && !returnedAttributes.isEmpty())
		{
			List<Map<String, Object>> filteredEntries = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> filteredMap: rawEntries)
			{
				filteredEntries.add(filterReturnedAttributes(filteredMap, returnedAttributes));
			}
			entries = filteredEntries;
		}
		return entries;
	}

	/**
	 * Keeps only the returned attributes of the entry; all attributes are kept when none are given.
	 */
	private Map<String, Object> filterReturnedAttributes(Map<String, Object> rawEntry,
			List<String> returnedAttributes)
	{
		// Null rows stay null. Requested names that the row lacks are simply absent from the
		// result.
		Map<String, Object> entry = rawEntry;
		if (rawEntry != null && returnedAttributes != null && !returnedAttributes.isEmpty())
		{
			Set<String> keys = rawEntry.keySet();
			Map<String, Object> filteredEntry = new HashMap<String, Object>();
			for (String key: keys)
			{
				if (returnedAttributes.contains(key))
				{
					filteredEntry.put(key, rawEntry.get(key));
				}
			}
			entry = filteredEntry;
		}
		return entry;
	}

	/**
	 * Updating is a plain overwrite through _create; the row already exists, so its id is not
	 * added to the id list again.
	 */
	private void _update(String table, Object attribute, Map<String, Object> value)
	{
		this._create(table, attribute, value);
	}

	private void _create(String table, Object attribute, Map<String, Object> value)
	{

		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "_create",
					"about to persist to /appliance/xsa/persistence" + " table {0} id {1}", new Object[]
					{table, attribute});
		}

		// The id list must be handled before the row is written, because addPrimaryKeyMetaData
		// decides whether the id is new by checking for an existing row.
		addPrimaryKeyMetaData(table, attribute);

		// The row's path ends in the id's string form, the same text kept in the id list.
		GlobalContext.zput("/appliance/xsa/persistence/" + table + "/"
				+ attribute, value);

	}

	/**
	 * @param table
	 * @param attribute
	 * The content of ids is as follows: ["1","2","3", etc, etc].
	 * This is used to keep the track of primary key values present in the table.
	 * 
	 */

	private void addPrimaryKeyMetaData(String table, Object attribute)
	{
		/**
		 * If the record already exists, then do not add the id more than once.
		 */
		if (this._retrieve(table, attribute) != null)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "addPrimaryKeyMetaData", "id " + attribute + " in table " + table
						+ " exists already.");
			}
			return;
		}

		try
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "addPrimaryKeyMetaData",
						"locking /appliance/xsa/persistence table {0} id {1}", new Object[]
						{table, attribute});
			}
			// The lock path is the id list's path below /appliance; the unlock in finally is
			// posted even if reading or writing the list fails.
			GlobalContext.zpost("/appliance#lock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/ids");
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "addPrimaryKeyMetaData", "lock is acquired for table " + table
						+ " and id " + attribute);

			}
			// A table with no list yet starts from an empty one.
			List<String> ids = (List<String>) GlobalContext.zget("/appliance/xsa/persistence/"
					+ table
					+ "/.fieldmetadata"
					+ "/ids", new ArrayList());
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "addPrimaryKeyMetaData", "Total number of records for table "
						+ table + " is " + ids.size());

			}
			String idStr = attribute.toString();
			// Ids are kept as strings, so Integer 3 and Long 3 both map to "3" and are stored
			// once.
			if (!ids.contains(idStr))
			{
				ids.add(idStr);
				GlobalContext.zput("/appliance/xsa/persistence/" + table
						+ "/.fieldmetadata" + "/ids", ids);
			}
		}
		finally
		{
			GlobalContext.zpost("/appliance#unlock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/ids");
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "addPrimaryKeyMetaData", "unlocking " + "/appliance/xsa/persistence"
						+ " table: " + table);
			}
		}
	}

	private void removePrimaryKeyMetaData(String table, Number attribute)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "removePrimaryKeyMetaData",
					"locking /appliance/xsa/persistence table {0} id {1}", new Object[]
					{table, attribute});
		}
		try
		{
			GlobalContext.zpost("/appliance#lock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/ids");
			List<String> ids = (List<String>) GlobalContext.zget("/appliance/xsa/persistence/"
					+ table
					+ "/.fieldmetadata"
					+ "/ids", new ArrayList());
			// Removes the first entry equal to the number's text. An id not in the list leaves it
			// unchanged, and the list is written back either way.
			ids.remove(String.valueOf(attribute));
			GlobalContext.zput("/appliance/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/ids", ids);
		}
		finally
		{
			GlobalContext.zpost("/appliance#unlock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/ids");
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "removePrimaryKeyMetaData", "unlocking "
						+ "/appliance/xsa/persistence" + " table: " + table);
			}
		}

	}

	private Map<String, Object> _retrieve(String table, Object attribute)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "_retrieve",
					"about to retrieve from /appliance/xsa/persistence" + " table {0} id {1}", new Object[]
					{table, attribute});
		}
		// Callers treat a null result as no stored row.
		Map<String, Object> retrieve = (Map<String, Object>) GlobalContext.zget("/appliance/xsa/persistence/" + table
				+ "/" + attribute.toString());
		return retrieve;
	}

	@SuppressWarnings("unchecked")
	private List<String> _listAll(String table)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "_listAll",
					"about to list from " + "/appliance/xsa/persistence/" + table + "/" + ".fieldmetadata" + "/"
							+ "ids");
		}
		// Gives the stored id strings, or an empty list for a table that has none.
		List<String> list = (List<String>) GlobalContext.zget("/appliance/xsa/persistence/" + table + "/"
				+ ".fieldmetadata" + "/" + "ids", new ArrayList());
		return list;
	}

	private boolean _delete(String table, Number attribute)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "_listAll",
					"about to delete from /appliance/xsa/persistence" + " table {0} id {1}", new Object[]
					{table, attribute});
		}
		// The row is read before it is deleted, so its field values can still build the index
		// paths in deleteIndexes.
		Map<String, Object> entryMap = _retrieve(table, attribute);
		boolean result = GlobalContext.zdelete("/appliance/xsa/persistence" + "/" + table + "/" + attribute);
		// The id leaves the id list whatever zdelete returned; only that return value becomes the
		// result.
		removePrimaryKeyMetaData(table, attribute);

		//delete the indexed records
		if (entryMap != null)
		{
			deleteIndexes(table, attribute, entryMap);
		}

		return result;
	}

	/**
	 * Returns the index definition matching the single filter field of the table, or null when none applies.
	 */
	private Map<String, String> getIndexedTypeMap(String table, Map<String, Object> sample)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "getIndexedTypeMap", "table {0} filters {1}", new Object[]
			{table, sample});
		}

		//first look to see if the tableName is indexed, or exists

		if (sample != null && sample.size() == 1)
		{
			//get the table index
			Map<String, List<Map<String, String>>> tableIndex = (Map<String, List<Map<String, String>>>) GlobalContext
					.zget("/config/xsa/persistence/indexes");
			// No index configuration at all means no index path.
			if (tableIndex == null)
			{
				return null;
			}

			List<Map<String, String>> rslt = tableIndex.get(table);
			if (rslt != null)
			{
				// The first index definition whose field is the lone filter key wins.
				for (Map<String, String> retVal: rslt)
				{
					if (retVal != null && sample.containsKey(retVal.get("fieldIndex")))
					{
						return retVal;
					}
				}
			}
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "getIndexedTypeMap", "returning tableIndex is NULL ");
			}
			return null;
		}
		else
		{
			return null;//all that isnt a one is non-indexed.
		}

	}

	private Map<String, Object> getResourceByIndexedField(String table, String indexedKeyName, Object indexedKeyValue)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "getResourceByIndexedField", "table {0} field {1} indexedKeyValue {2}",
					new Object[]
					{table, indexedKeyName, indexedKeyValue});
		}

		Map<String, Object> entry = null;

		// The value's text forms the last path segment; field name with value bob in table users
		// gives /xsa/persistence/users/.fieldmetadata/indexes/name/bob, whose entry holds one
		// primary key.
		String keyPath = "/xsa/persistence" + "/" + table + "/" + ".fieldmetadata"
				+ "/" + "indexes" + "/" + indexedKeyName + "/" + indexedKeyValue;
		Number primaryKey = (Number) GlobalContext.zget("/appliance" + keyPath);
		if (primaryKey != null)
		{
			entry = _retrieve(table, primaryKey);
		}
		return entry;
	}

	private List<Map<String, Object>> getResourceByIndexedFieldList(String table, String indexedKeyName,
			Object indexedKeyValue)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "getResourceByIndexedFieldList",
					"table {0} field {1} indexKeyValue {2}", new Object[]
					{table, indexedKeyName, indexedKeyValue});
		}

		List<Map<String, Object>> retrievedEntries = null;

		String keyPath = "/xsa/persistence" + "/" + table + "/" + ".fieldmetadata"
				+ "/" + "indexes" + "/" + indexedKeyName + "/" + indexedKeyValue;
		// A List index holds every primary key for the value; each is fetched in list order, and a
		// key with no row adds a null.
		List<Number> primaryKeys = (List<Number>) GlobalContext.zget("/appliance" + keyPath);
		if (primaryKeys != null)
		{
			retrievedEntries = new ArrayList<Map<String, Object>>();
			for (Number pk: primaryKeys)
			{
				retrievedEntries.add(_retrieve(table, pk));
			}
		}
		return retrievedEntries;
	}

	/**
	 * Records the new id under every configured index of the table.
	 * @param fromTable
	 * @param newId
	 * @param entry
	 */
	@SuppressWarnings("unchecked")
	private void createIndexes(String fromTable, Number newId, Map<String, Object> entry)
	{
		//get the table index
		Map<String, List<Map<String, String>>> tableIndex = (Map<String, List<Map<String, String>>>) GlobalContext
				.zget("/config/xsa/persistence/indexes");
		if (tableIndex == null)
		{
			return;
		}
		else
		{
			List<Map<String, String>> rslt = tableIndex.get(fromTable);

			if (rslt != null)
			{
				for (Map<String, String> retVal: rslt)
				{
					String fieldIndex = retVal.get("fieldIndex");
					String type = retVal.get("type");
					// A row lacking the field still gets an index entry, under the segment null
					// that string concatenation produces.
					Object value = entry.get(fieldIndex);
					String keyPath = "/xsa/persistence" + "/" + fromTable + "/"
							+ ".fieldmetadata" + "/" + "indexes" + "/"
							+ fieldIndex + "/" + value;

					if (logger.isLoggable(Level.FINE))
					{
						logger.logp(Level.FINE, CLASS_NAME, "createIndexes", "locking {0}", new Object[]
						{keyPath});
					}
					try
					{
						// Each index path is locked on its own for the read-modify-write below,
						// and unlocked in finally even when the type matches neither case.
						GlobalContext.zpost("/appliance#lock", keyPath);

						if (type != null)
						{
							if ("String".equals(type))
							{
								if (logger.isLoggable(Level.FINE))
								{
									logger.logp(Level.FINE, CLASS_NAME, "createIndexes", "setting value {0} for {1}",
											new Object[]
											{newId, "/appliance" + keyPath});
								}
								// A String index keeps one id per value; a later row with the same
								// value replaces the earlier pointer.
								GlobalContext.zput("/appliance" + keyPath, newId);
							}
							else if ("List".equals(type))
							{
								// A List index appends the new id, so several rows can share one
								// value.
								List<Number> primaryKeys = (List<Number>) GlobalContext.zget("/appliance" + keyPath,
										new ArrayList());
								primaryKeys.add(newId);
								if (logger.isLoggable(Level.FINE))
								{
									logger.logp(Level.FINE, CLASS_NAME, "createIndexes", "adding value {0} to list {1}",
											new Object[]
											{newId, "/appliance" + keyPath});
								}
								GlobalContext.zput("/appliance" + keyPath, primaryKeys);
							}
						}
					}
					finally
					{
						if (logger.isLoggable(Level.FINE))
						{
							logger.logp(Level.FINE, CLASS_NAME, "createIndexes", "unlocking {0}", new Object[]
							{keyPath});
						}
						GlobalContext.zpost("/appliance#unlock", keyPath);
					}
				}
			}
		}
	}

	/**
	 * Removes the id from every configured index of the table.
	 * @param fromTable
	 * @param id
	 * @param entry
	 */
	@SuppressWarnings("unchecked")
	private void deleteIndexes(String fromTable, Number id, Map<String, Object> entry)
	{
		Map<String, List<Map<String, String>>> tableIndex = (Map<String, List<Map<String, String>>>) GlobalContext
				.zget("/config/xsa/persistence/indexes");

		if (tableIndex == null)
		{
			return;
		}
		else
		{
			List<Map<String, String>> rslt = tableIndex.get(fromTable);

			if (rslt != null)
			{
				for (Map<String, String> retVal: rslt)
				{
					String fieldIndex = retVal.get("fieldIndex");
					String type = retVal.get("type");
					// The path is rebuilt from the stored row's field value, the same way
					// createIndexes builds it.
					Object value = entry.get(fieldIndex);
					String keyPath = "/xsa/persistence" + "/" + fromTable + "/"
							+ ".fieldmetadata" + "/" + "indexes" + "/"
							+ fieldIndex + "/" + value;

					if (logger.isLoggable(Level.FINE))
					{
						logger.logp(Level.FINE, CLASS_NAME, "deleteIndexes", "locking {0}", new Object[]
						{keyPath});
					}
					try
					{

						GlobalContext.zpost("/appliance#lock", keyPath);

						if (type != null)
						{

							if ("String".equals(type))
							{
								if (logger.isLoggable(Level.FINE))
								{
									logger.logp(Level.FINE, CLASS_NAME, "deleteIndexes", "deleting index {0}",
											new Object[]
											{"/appliance" + keyPath});
								}
								// A String index entry is removed outright.
								GlobalContext.zdelete("/appliance" + keyPath); //delete this index entry
							}
							else if ("List".equals(type))
							{
								List<Number> indexKeys = (List<Number>) GlobalContext.zget("/appliance" + keyPath,
										new ArrayList());
								// Ids are compared by numeric value, so a Long id removes the
								// Integer stored when the index was created.
								for (int i = 0; i < indexKeys.size(); i++)
								{
									Number key = indexKeys.get(i);
									if (key != null && key.longValue() == id.longValue())
									{
										// Only the first matching id is removed, and the break
										// also stops the loop right after the list shifts.
										indexKeys.remove(i);
										break;
									}
								}
								if (logger.isLoggable(Level.FINE))
								{
									logger.logp(Level.FINE, CLASS_NAME, "deleteIndexes",
											"removing index {0} from list {1}", new Object[]
											{id, "/appliance" + keyPath});
								}
								GlobalContext.zput("/appliance" + keyPath, indexKeys);
							}
						}
					}
					finally
					{
						if (logger.isLoggable(Level.FINE))
						{
							logger.logp(Level.FINE, CLASS_NAME, "deleteIndexes", "unlocking {0}", new Object[]
							{keyPath});
						}
						GlobalContext.zpost("/appliance#unlock", keyPath);
					}
				}
			}
		}
	}

	private Integer generateId(String table)
	{
		try
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "generateId", "locking /appliance/xsa/persistence table {0}",
						new Object[]
						{table});
			}
			// Reading, increasing and writing the counter all happen between one lock and its
			// unlock.
			GlobalContext.zpost("/appliance#lock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/lastGeneratedId");

			// A table without a counter starts at 0, so its first id is 1. The counter only grows,
			// so ids freed by deletes are not given out again.
			Integer lastValue = (Integer) GlobalContext.zget("/appliance/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/lastGeneratedId", new Integer(0));
			Integer nlastValue = lastValue.intValue() + 1;
			GlobalContext.zput("/appliance/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/lastGeneratedId", nlastValue);
			return nlastValue;
		}
		finally
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "generateId", "unlocked " + "/appliance/xsa/persistence");
			}
			// The unlock runs in finally, after the new value has been written and before it is
			// returned.
			GlobalContext.zpost("/appliance#unlock", "/xsa/persistence/" + table
					+ "/.fieldmetadata" + "/lastGeneratedId");
		}
	}
}
