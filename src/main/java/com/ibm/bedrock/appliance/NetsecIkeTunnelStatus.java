/*
 * Holds an IKE tunnel's name and its key-value status map. The map is kept by reference, and the
 * no-argument constructor leaves both fields null.
 */
package com.ibm.bedrock.appliance;

import java.util.Map;

public class NetsecIkeTunnelStatus {
	private String name; // Tunnel name
	private Map<String, String> status; // Status Map
	
	public NetsecIkeTunnelStatus(){}
	
	public NetsecIkeTunnelStatus(String name, Map<String, String> status)
	{
		this.name = name;
		this.status = status;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Map<String, String> getStatus()
	{
		return status;
	}
}
