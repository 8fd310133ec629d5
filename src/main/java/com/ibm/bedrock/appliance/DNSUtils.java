package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides an interface to obtain and modify DNS settings.
 */
public class DNSUtils extends BedrockCore {
	/**
	 * Configure the existing name servers with a list of user-provided name servers.
	 * @param nameServers new IPv4 addresses
	 * @return if all servers were set
	 * @throws BedrockException 
	 */
	public static boolean setNameServers(String[] nameServers) 
	throws BedrockException {
    	// null is treated as an empty list before filtering.
    	if (nameServers == null)
    		nameServers = new String[0];
		// Null and empty entries are dropped before reaching native code.
		return DNSUtils._setNameServers(DNSUtils.validateArray(nameServers));
	}

	private static native boolean _setNameServers(String[] nameServers) 
	throws BedrockException;

	/**
	 * Obtain existing list of IPv4 addresses of name servers from DNS
	 * @return list of name servers
	 * @throws BedrockException 
	 */
	public static String[] getNameServers() 
	throws BedrockException {
		return DNSUtils._getNameServers();
	}
	
	private static native String[] _getNameServers() 
	throws BedrockException;
	
	/**
	 * Configure DNS search domains with a list of user-provided search domains.
	 * @param searchDomains new search domains
	 * @return if all domains were set
	 * @throws BedrockException 
	 */
	public static boolean setSearchDomains(String[] searchDomains) 
	throws BedrockException {
		if (searchDomains == null)
			searchDomains = new String[0];
		// Search domains go to native code as given, without the null/empty filtering used for
		// name servers.
		return DNSUtils._setSearchDomains(searchDomains);
	}

	private static native boolean _setSearchDomains(String[] searchDomains) 
	throws BedrockException;

	/**
	 * Obtain existing list of search domains.
	 * @return search domains
	 * @throws BedrockException 
	 */
	public static String[] getSearchDomains() 
	throws BedrockException {
		return DNSUtils._getSearchDomains();
	}

	private static native String[] _getSearchDomains() 
	throws BedrockException;

	/**
	 * cleanup array (remove empty and null elements)
	 * will return original array passed in as array argument
	 * unless any array elements are null or empty
	 * @param array values to clean up
	 * @return cleaned array containing only non-empty and non-null values
	 */
	private static String[] validateArray(String[] array) {
		// Works on a copy, because the list from Arrays.asList is fixed-size and does not allow
		// remove.
		List<String> nsList = new ArrayList<String>(Arrays.asList(array));
		
		int origSize = array.length;
		String removed;
		
		// remove drops only one match per call, so loop until none is left. For example, {"a",
		// null, "", "b", null} becomes [a, b].
		do {
			removed = null;
			boolean flag = nsList.remove(removed);
			if (!flag)
				break;
		} while (true);

		do {
			removed = "";
			boolean flag = nsList.remove(removed);
			if (!flag)
				break;
		} while (true);
		
		//if no nulls or empty strings found return original array
		int finalSize = nsList.size();
		// Same size means nothing was removed, and the caller's array itself is returned.
		if (finalSize == origSize)
			return array;
		
		//construct new array from existing NS list
		String[] retVal = new String[finalSize];
		int nsIdx = 0;
		for (String ns : nsList) {
			retVal[nsIdx] = ns;
			nsIdx++;
		}
		return retVal;
	}
}
