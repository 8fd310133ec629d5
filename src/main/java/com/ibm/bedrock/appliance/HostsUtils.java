package com.ibm.bedrock.appliance;

import com.ibm.bedrock.BedrockException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities to query/edit /etc/hosts entries
 */
public class HostsUtils {

	/**
	 * <p>
	 * Method to set entry in /etc/hosts to permanent or temporary according to
	 * user's perspective. This method goes to overwrite old mapping.
	 * </p>
	 *
	 * @param address
	 *            IP Address of the host to be changed.
	 * @param hostNames
	 *            host names associated with corresponding ip address.
	 */
	public static boolean setHostnames(String address, String[] hostNames)
			throws BedrockException {
		// Rejects only a null address or a null or empty array. Unlike add and remove, entries are
		// not filtered for null, empty or duplicate names.
		if (address == null || hostNames == null || hostNames.length == 0)
			return false;
		return _setHostnames(address, hostNames);
	}

	private static native boolean _setHostnames(String address, String[] hostNames)
			throws BedrockException;

	/**
	 * <p>
	 * Method to add entry in /etc/hosts to permanent or temporary according to
	 * user's perspective. This method goes to append old mapping and/or create
	 * new mapping.
	 * </p>
	 *
	 * @param address
	 *            IP Address of the host to be Appended
	 * @param hostNames
	 *            host names associated with corresponding ip address.
	 */
	public static boolean addHostnames(String address, String[] hostNames)
			throws BedrockException {
		// Validate the input parameter
		if (address == null || hostNames == null)
			return false;
		// Drops null, empty and repeated names, keeping first-seen order.
		hostNames = getValidHostnames(hostNames);
		if (hostNames == null || hostNames.length == 0)
			return false;

		// The loop below expects a non-null array from the native lookup.
		String[] oldHostNames = getHostnames(address);

		// Construct a list of old and new hostNames without any duplicates
		List<String> nameList = new ArrayList<String>();
		for (String oldName : oldHostNames) {
			nameList.add(oldName);
		}
		for (String newName : hostNames) {
			if (!nameList.contains(newName))
				nameList.add(newName);
		}
		// Check whether any of the new names are actually added
		if (nameList.size() == oldHostNames.length)
			return false;

		// Writes the whole merged list: old names first in their order, then new ones. Old {a,b}
		// plus {b,c} gives {a,b,c}.
		return setHostnames(address,
				nameList.toArray(new String[nameList.size()]));
	}

	/**
	 * Method to delete the entry for an address from /etc/hosts <br>
	 *
	 * @param address
	 *            IP Address whose entry is to be deleted
	 * @return false if the address is null
	 */
	public static boolean deleteHostnames(String address)
			throws BedrockException {
		if (address == null)
			return false;

		return _deleteHostnames(address);
	}

	private static native boolean _deleteHostnames(String address)
			throws BedrockException;

	/**
	 * <p>
	 * Method to remove entry in /etc/hosts to permanent or temporary according
	 * to user's perspective. This method goes to remove old mapping for given
	 * ip address.
	 * </p>
	 *
	 * @param address
	 *            IP Address of the host to be removed. If null, nothing is
	 *            removed and false is returned.
	 * @param hostNames
	 *            host names associated with corresponding ip address. If null,
	 *            nothing is removed and false is returned.
	 */
	public static boolean removeHostnames(String address, String[] hostNames)
			throws BedrockException {
		// Validate the input parameter
		if (address == null || hostNames == null)
			return false;
		hostNames = getValidHostnames(hostNames);
		if (hostNames == null || hostNames.length == 0)
			return false;

		String[] oldHostNames = getHostnames(address);

		// Construct a list of old and new hostNames
		List<String> nameList = new ArrayList<String>();
		for (String oldName : oldHostNames) {
			nameList.add(oldName);
		}

		// Remove newNames
		for (String newName : hostNames) {
			// List.remove drops only the first match, so a repeated old name keeps one copy. Old
			// {a,a,b} minus {a} gives {a,b}.
			nameList.remove(newName);
		}
		// Check whether any of the new names are actually removed
		if (nameList.size() == oldHostNames.length)
			return false;

		// Removing every name deletes the whole entry, since setHostnames refuses an empty array.
		if (nameList.size() == 0)
			return deleteHostnames(address);

		return setHostnames(address,
				nameList.toArray(new String[nameList.size()]));
	}

	/**
	 * <p>
	 * Method to get string array that contains host names associated with given ip
	 * address.
	 * </p>
	 *
	 * @param address
	 *            IP Address of the host.
	 * @return string array that contains host names associated with ip address.
	 */
	public static String[] getHostnames(String address) throws BedrockException {
		if (address == null)
			return new String[0];
		return _getHostnames(address);
	}

	private static native String[] _getHostnames(String address)
			throws BedrockException;

	/**
	 * <p>
	 * Method to get string array that contains various ip addresses which are
	 * in /etc/hosts file.
	 * </p>
	 *
	 * @return string array that contains ip addresses.
	 */
	public static String[] getAddresses() throws BedrockException {
		String[] addressList = _getAddresses();
		List<String> validAddress = new ArrayList<String>();
		// Copies the native result into a new array in the same order.
		for (int i = 0; i < addressList.length; i++)
			validAddress.add(addressList[i]);
		return validAddress.toArray(new String[validAddress.size()]);
	}

	private static native String[] _getAddresses() throws BedrockException;

	/**
	 * <p>
	 * Method to get map that contains ip addresses and their corresponding
	 * host-names which are in /etc/hosts.
	 * </p>
	 *
	 * @return map that contains ip addresses and their corresponding host-names.
	 */
	public static Map<String, String[]> getAll() throws BedrockException {
		// One native lookup per address. HashMap keeps no address order.
		Map<String, String[]> allHostNames = new HashMap<String, String[]>();
		String[] addresses = getAddresses();
		for (String address : addresses) {
			allHostNames.put(address, getHostnames(address));
		}
		return allHostNames;
	}

	/**
	 * Never returns null; null input gives an empty array. contains makes this quadratic in the
	 * number of names.
	 */
	private static String[] getValidHostnames(String[] newHostNames) {
		List<String> nameList = new ArrayList<String>();
		if (newHostNames == null)
			return nameList.toArray(new String[0]);
		for (String newName : newHostNames) {
			if (newName != null && newName.length() > 0)
				if (!nameList.contains(newName))
					nameList.add(newName);
		}
		return nameList.toArray(new String[nameList.size()]);
	}

}
