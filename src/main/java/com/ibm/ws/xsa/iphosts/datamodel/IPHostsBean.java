package com.ibm.ws.xsa.iphosts.datamodel;

// Basic data type - each IP Hosts Mapping entry has an IP address + host name
public class IPHostsBean {
	/**
	 * Holds the first whitespace-separated field of a hosts line.
	 */
	private String address;
	/**
	 * Holds the rest of the line after the address, so several names stay in one string.
	 */
	private String hosts;
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getHosts() {
		return hosts;
	}
	public void setHosts(String hosts) {
		this.hosts = hosts;
	}
	public IPHostsBean(String address, String hosts) {
		super();
		this.address = address;
		this.hosts = hosts;
	}
	/**
	 * Leaves both fields null; the parser fills them through the setters.
	 */
	public IPHostsBean() {
		super();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<<IP address= " + address + ", Host names = "+hosts+">>");
		return sb.toString();
	}
}
