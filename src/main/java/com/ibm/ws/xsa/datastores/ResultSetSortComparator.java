package com.ibm.ws.xsa.datastores;

import java.util.Comparator;
import java.util.Map;

/**
 * Implementation of Comparator specific to Collection<Map<String, Object>> results set.
 * 
 *  
 */
public class ResultSetSortComparator implements Comparator<Map<String, Object>>{

	/**
	 * ascending is a compile-time constant, so this forward reference compiles. Any order string
	 * other than exactly "ascending" sorts descending, and null keeps ascending.
	 */
	private String sort = ascending;
	private final static String ascending = "ascending";
	private String orderByField = null;
	
	public ResultSetSortComparator(String orderByField, String jsonSortOrder) {
		if(null != orderByField) {
			this.orderByField = orderByField;
		}
		if(null != jsonSortOrder) {
			this.sort = jsonSortOrder;
		}
	}
	
	/**
	 * If either map is null, the first argument is reported as smaller.
	 */
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		if(null != o1 && null != o2) {
			Object thisValue = o1.get(orderByField);
			Object thatValue = o2.get(orderByField);
			int returnedValue = 0;
			if(sort.equals(ascending)) {
		    	returnedValue = compareAscending(thisValue, thatValue);
		    } else {
		    	// invert these per descending to reverse the expected comparison result  	
		    	returnedValue = compareAscending(thatValue, thisValue);
		    }
			// if an equality is determined, always return greater than determination
			if(returnedValue == 0) {
				returnedValue = 1;
			}
			return returnedValue;
		} else {
			return -1;
		}
	}

	/**
	 * Strings compare ignoring case. Both values must be the same type: a String paired with an
	 * Integer throws ClassCastException. Nulls sort first; other types compare as equal.
	 */
	private int compareAscending(Object thisValue, Object thatValue) {
		if(null != thisValue && null != thatValue) {
			if(thisValue instanceof String) {
				return ((String)thisValue).compareToIgnoreCase((String)thatValue);
			} else if(thisValue instanceof Integer) {
				return ((Integer)thisValue).compareTo((Integer)thatValue);
			} else if(thisValue instanceof Long) {
				return ((Long)thisValue).compareTo((Long)thatValue);
			} else {
				return 0;
			}
		} else if(null != thisValue) {
			return 1;
		} else if(null != thatValue) {
			return -1;
		} else {
			return 0;
		}
	}
}
