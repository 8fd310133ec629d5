/*
 * Orders maps by the string each holds under one key chosen at construction, in natural String
 * order.
 */
package com.ibm.ws.xsa.tasks;

import java.util.Comparator;
import java.util.Map;

public class StringComparator implements Comparator<Map<String,String>> {

	private String orderBy;

  public StringComparator(String orderBy) {
  	this.orderBy = orderBy;
  }

	public int compare(Map<String,String> map1, Map<String,String> map2) {
		int result = -1;
		String val1 = map1.get(this.orderBy);
		String val2 = map2.get(this.orderBy);
		// Null sorts first: null against any value gives -1, and two nulls give 0.
		if (val1 == null)
			result = (val2 == null ? 0 : -1);
		else
			result = (val2 == null ? 1 : (val1.compareTo(val2)));
		return result;
	}

}
