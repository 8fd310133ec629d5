/*
 * Holds one SNMP community's settings as plain mutable fields.
 */
package com.ibm.ws.xsa.snmp.community.datamodel;

/**
 * An SNMP community: its name, the networks it may be used from (comma-separated; "ALL HOSTS
 * ALLOWED" for any), its permissions (rocommunity, rwcommunity or nocommunity) and the SNMP
 * version (security model) it is used with. Two beans are equal when their names are.
 */
public class CommunityBean {
	private String name;
	private String network;
	private String permissions;
	private String version;

	/**
	 * Leaves every field null.
	 */
	public CommunityBean() {
	}

	public CommunityBean(String name) {
		this.name = name;
	}

	/**
	 * Takes the values in the order CommunityOperations.addSNMPCommunity passes them: name, access
	 * type (permissions), view (version) and target (network).
	 */
	public CommunityBean(String name, String permissions, String version, String network) {
		this.name = name;
		this.permissions = permissions;
		this.version = version;
		this.network = network;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object o) {
		// Compares names only and treats two null names as equal, so beans that differ in network,
		// permissions or version are equal.
		return o instanceof CommunityBean && (name == null ? ((CommunityBean) o).name == null : name.equals(((CommunityBean) o).name));
	}

	@Override
	public int hashCode() {
		// Matches equals: a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return "CommunityBean [name=" + name + ", network=" + network + ", permissions=" + permissions + ", version=" + version + "]";
	}
}
