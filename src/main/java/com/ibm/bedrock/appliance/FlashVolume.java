package com.ibm.bedrock.appliance;

/**
 * This class contains information about size of flash memory
 */
public class FlashVolume {

	private int totalSize = 0;
	private int freeSize = 0;
	
	/**
	 * Both sizes are stored as passed and never change. Nothing checks that freeSize is at most
	 * totalSize.
	 */
	public FlashVolume(int totalSize, int freeSize) {
		this.totalSize = totalSize;
		this.freeSize = freeSize;
	}
	/**
	 * getTotalSize
	 * @return 
	 * returns total size of flash memory
	 */
	public int getTotalSize() {
		return totalSize;
	}
	/**
	 * getFreeSize
	 * @return
	 * returns available free size of flash memory
	 */
	public int getFreeSize() {
		return freeSize;
	}
}
