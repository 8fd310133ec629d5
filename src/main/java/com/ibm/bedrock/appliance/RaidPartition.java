/*
 * Read-only description of one RAID partition: label, total and free size, encryption method name,
 * and online, read-only and managed flags. No setters exist, so values are fixed at construction.
 * The no-argument constructor leaves strings null, sizes 0 and flags false.
 */
package com.ibm.bedrock.appliance;

public class RaidPartition {
	
	private String label;
	private int totalSize;
	private int freeSize;
	private String encryptionMethod;
	private boolean online;
	private boolean readonly;
	private boolean managed;

	/**
	 * Stores the values as given. Nothing checks that freeSize is at most totalSize or that the
	 * strings are non-null.
	 */
	public RaidPartition(String label, int totalSize, int freeSize, String encryptionMethod, boolean online, boolean readonly, boolean managed)
	{
		this.label = label;
		this.totalSize = totalSize;
		this.freeSize = freeSize;
		this.encryptionMethod = encryptionMethod;
		this.online = online;
		this.readonly = readonly;
		this.managed = managed;
	}
	
	public RaidPartition()
	{
		//do-nothing
	}
	
	public String getLabel() { return label; }
	public int getTotalSize() { return totalSize; }
	public int getFreeSize() { return freeSize; }
	public String getEncryptionMethod() { return encryptionMethod; }
	public boolean isOnline() { return online; }
	public boolean isReadOnly() { return readonly; }
	public boolean isManaged() { return managed; }
}
