/*
 * Read-only description of one RAID volume: name, total size, its partitions, online state and
 * rebuild progress. The no-argument constructor leaves everything null, 0 or false.
 */
package com.ibm.bedrock.appliance;

public class RaidVolume {
	
	private String name;
	private int totalSize;
	/**
	 * Stored by reference and returned as the same array, so changes a caller makes to its
	 * elements affect this volume.
	 */
	private RaidPartition[] partitions;
	private boolean online;
	private int rebuildPercentage;
	
	public RaidVolume(String name, int totalSize, RaidPartition[] partitions, boolean online, int rebuildPercentage)
	{
		this.name = name;
		this.totalSize = totalSize;
		this.partitions = partitions;
		this.online = online;
		this.rebuildPercentage = rebuildPercentage;
	}
	
	public RaidVolume()
	{
		//do-nothing
	}

	public String getName() { return name; }
	public int getTotalSize() { return totalSize; }
	public RaidPartition[] getPartitions() { return partitions; }
	public boolean isOnline() { return online; }
	public int getRebuildPercentage() { return rebuildPercentage; }
}
