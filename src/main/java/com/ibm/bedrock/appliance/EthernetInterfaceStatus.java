package com.ibm.bedrock.appliance;

import java.util.Map;
import java.util.Set;

/**
 * Enabled and linked state of one network interface, plus its status key/value maps.
 */
public class EthernetInterfaceStatus {
	private String name;
	private boolean enabled;
	private boolean linked;
	private String fullname;
	private Map<String, String>[] status;

	/**
	 * Ethernet Interface Status Constructor
	 * 
	 * @param name
	 *            A raw name of the interface; also used as the full name.
	 * @param enabled
	 *            Is the interface enabled?
	 * @param linked
	 *            Is the interface linked?
	 * @param status
	 *            hash map from key->value for status information for this
	 *            interface.
	 */
	public EthernetInterfaceStatus(String name, boolean enabled, boolean linked, Map<String, String>[] status) {
		this.name = name;
		this.enabled = enabled;
		this.linked = linked;
		// Stored by reference; getStatus returns this same array.
		this.status = status;

		// This constructor always sets fullname to the raw name.
		this.fullname = name;
	}

	public EthernetInterfaceStatus() {
	}

	public String getName() {
		return name;
	}

	public String getFullname() {
		return fullname;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLinked() {
		return linked;
	}

	public Map<String, String>[] getStatus() {
		return status;
	}

	/**
	 * Prints one line per status map, with entries separated by spaces in the map's own iteration
	 * order. Each array element must be non-null; a null array prints only the first line.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name=" + fullname + ", enabled=" + enabled + ", linked=" + linked + "\n");
		if (status != null) {
			for (int i = 0; i < status.length; i++) {
				Set<String> keys = status[i].keySet();
				for (String key : keys) {
					String value = status[i].get(key);
					sb.append(key + "=" + value + " ");
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
