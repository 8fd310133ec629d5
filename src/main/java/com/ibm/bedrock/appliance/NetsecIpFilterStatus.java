/*
 * Holds an IP filter's name and its key-value status map, kept by reference. The no-argument
 * constructor leaves both fields null.
 */
package com.ibm.bedrock.appliance;

import java.util.Map;

public class NetsecIpFilterStatus {
	private String name;
	private Map<String, String> status;
	
	public NetsecIpFilterStatus(){}
	
	public NetsecIpFilterStatus(String name, Map<String, String> status)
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
