/*
 * Holds a read-only record of one physical disk behind a RAID controller. It carries fields for
 * two controller families, "MPT" and "MEGARAID". The full constructor stores the values it is
 * given and turns four raw numeric codes into enum values. No setters are shown, so the fields
 * keep the values set at construction. toString reads raidCardType to choose which group of fields
 * to print.
 */
package com.ibm.bedrock.appliance;

public class DiskSnapShot {

	/**
	 * The numeric state code is not this enum's ordinal. Code 1 gives ONLINE, which is ordinal 0,
	 * so converting with values()[code] would shift every state by one.
	 */
	public static enum RaidPhysDiskState {
		ONLINE, MISSING, NOT_COMPATIBLE, FAILED, INITIALIZING, OFFLINE, REQUESTED_FAILED, OTHER_OFFLINE, UNCONFIGUREDGOOD, UNCONFIGUREDGOODFOREIGN, UNCONFIGUREDBAD, UNCONFIGUREDBADFOREIGN, HOTSPARE, REBUILD, COPYBACK, SYSTEM, ILLEGAL;
	}

	/**
	 * Code 1 gives HDD0 and code 8 gives HDD7. Codes 0, 9 and any other value give ILLEGAL.
	 */
	public static enum RaidPhysDiskPosition {
		HDD0, HDD1, HDD2, HDD3, HDD4, HDD5, HDD6, HDD7, ILLEGAL;
	}

	/**
	 * Codes 1 and 6 both give UNKNOWN. Code 0 and unlisted codes give ILLEGAL.
	 */
	public static enum RaidPhysDiskInterfaceType {
		UNKNOWN, PARALLEL_SCSI, SAS, SATA, FIBER_CHANNEL, ILLEGAL;
	}

	/**
	 * Codes 1 to 3 give the three speeds. Codes 0, 4 and any other value give SPEED_ILLEGAL.
	 */
	public static enum RaidPhysDiskInterfaceSpeed {
		SPEED_1POINT5_GIGABITS_PER_SECOND, SPEED_3POINT0_GIGABITS_PER_SECOND, SPEED_6POINT0_GIGABITS_PER_SECOND, SPEED_ILLEGAL;
	}

	/**
	 * toString prints the MPT field group only for the exact, case-sensitive value "MPT", and the
	 * MegaRAID group only for "MEGARAID". Any other value, or null, prints only the header line.
	 */
	private String raidCardType;

	private int volumeNumber;
	private int diskNumber;
	private int physicalDiskNumber;
	private int scsiTarget;
	private String location;
	private RaidPhysDiskState state;
	private boolean primary;
	private String vendorID;
	private String productID;
	private String raidVersion;
	private String revision;
	private String identifier;
	private boolean outOfSync;
	private boolean quiesced;
	private boolean inactiveVolume;
	private boolean optimalPrevious;

	private int controllerID;
	private int deviceID;
	private int arrayID;
	private int logicalDriveID;
	private String logicalDriveName;
	private RaidPhysDiskPosition position;
	private int progressPercent;
	private long rawSize;
	private long coercedSize;
	private RaidPhysDiskInterfaceType interfaceType;
	private RaidPhysDiskInterfaceSpeed interfaceSpeed;
	private String SASaddress;
	private String specificInfo;

	/**
	 * Strings and numeric IDs are stored as given, with no validation. The state, position,
	 * interfaceType and interfaceSpeed codes are mapped to enums by the switches below, so those
	 * enum fields are never null after this constructor.
	 */
	public DiskSnapShot(String raidCardType, String vendorID, String productID, String raidVersion, String revision,
			int state, String identifier, int volumeNumber, int diskNumber, int physicalDiskNumber, int scsiTarget,
			String location, byte primary, boolean outOfSync, boolean quiesced, boolean inactiveVolume,
			boolean optimalPrevious, int controllerID, int deviceID, int arrayID, int logicalDriveID,
			String logicalDriveName, byte position, int progressPercent, long rawSize, long coercedSize,
			byte interfaceType, byte interfaceSpeed, String SASaddress, String specificInfo) {
		this.raidCardType = raidCardType;
		this.vendorID = vendorID;
		this.productID = productID;
		this.raidVersion = raidVersion;
		this.revision = revision;
		this.identifier = identifier;
		this.volumeNumber = volumeNumber;
		this.diskNumber = diskNumber;
		this.physicalDiskNumber = physicalDiskNumber;
		this.scsiTarget = scsiTarget;
		this.location = location;
		// Only the byte value 2 counts as primary. For example, 1 gives false, 2 gives true and 3
		// gives false.
		this.primary = (primary == 2 ? true : false);
		this.outOfSync = outOfSync;
		this.quiesced = quiesced;
		this.inactiveVolume = inactiveVolume;
		this.optimalPrevious = optimalPrevious;

		this.controllerID = controllerID;
		this.deviceID = deviceID;
		this.arrayID = arrayID;
		this.logicalDriveID = logicalDriveID;
		this.logicalDriveName = logicalDriveName;
		this.progressPercent = progressPercent;
		this.rawSize = rawSize;
		this.coercedSize = coercedSize;
		this.SASaddress = SASaddress;
		this.specificInfo = specificInfo;

		// Map the ints to the enums
		switch (state) {
		// Each code n from 1 to 16 selects the enum constant at ordinal n-1. For example, 4 gives
		// FAILED and 13 gives HOTSPARE. Zero, negative values and values above 16 fall to ILLEGAL.
		case 0:
			this.state = RaidPhysDiskState.ILLEGAL;
			break;
		case 1:
			this.state = RaidPhysDiskState.ONLINE;
			break;
		case 2:
			this.state = RaidPhysDiskState.MISSING;
			break;
		case 3:
			this.state = RaidPhysDiskState.NOT_COMPATIBLE;
			break;
		case 4:
			this.state = RaidPhysDiskState.FAILED;
			break;
		case 5:
			this.state = RaidPhysDiskState.INITIALIZING;
			break;
		case 6:
			this.state = RaidPhysDiskState.OFFLINE;
			break;
		case 7:
			this.state = RaidPhysDiskState.REQUESTED_FAILED;
			break;
		case 8:
			this.state = RaidPhysDiskState.OTHER_OFFLINE;
			break;
		case 9:
			this.state = RaidPhysDiskState.UNCONFIGUREDGOOD;
			break;
		case 10:
			this.state = RaidPhysDiskState.UNCONFIGUREDGOODFOREIGN;
			break;
		case 11:
			this.state = RaidPhysDiskState.UNCONFIGUREDBAD;
			break;
		case 12:
			this.state = RaidPhysDiskState.UNCONFIGUREDBADFOREIGN;
			break;
		case 13:
			this.state = RaidPhysDiskState.HOTSPARE;
			break;
		case 14:
			this.state = RaidPhysDiskState.REBUILD;
			break;
		case 15:
			this.state = RaidPhysDiskState.COPYBACK;
			break;
		case 16:
			this.state = RaidPhysDiskState.SYSTEM;
			break;
		default:
			this.state = RaidPhysDiskState.ILLEGAL;
			break;
		}

		// position is a byte, so it ranges from -128 to 127 and every negative value reaches the
		// default ILLEGAL. For example, 3 gives HDD2, one slot lower than the code.
		switch (position) {
		case 0:
			this.position = RaidPhysDiskPosition.ILLEGAL;
			break;
		case 1:
			this.position = RaidPhysDiskPosition.HDD0;
			break;
		case 2:
			this.position = RaidPhysDiskPosition.HDD1;
			break;
		case 3:
			this.position = RaidPhysDiskPosition.HDD2;
			break;
		case 4:
			this.position = RaidPhysDiskPosition.HDD3;
			break;
		case 5:
			this.position = RaidPhysDiskPosition.HDD4;
			break;
		case 6:
			this.position = RaidPhysDiskPosition.HDD5;
			break;
		case 7:
			this.position = RaidPhysDiskPosition.HDD6;
			break;
		case 8:
			this.position = RaidPhysDiskPosition.HDD7;
			break;
		case 9:
			this.position = RaidPhysDiskPosition.ILLEGAL;
			break;
		default:
			this.position = RaidPhysDiskPosition.ILLEGAL;
			break;
		}

		// Two codes collapse to UNKNOWN: 1 and 6. Anything outside 1 to 6, including 0, becomes
		// ILLEGAL.
		switch (interfaceType) {
		case 0:
			this.interfaceType = RaidPhysDiskInterfaceType.ILLEGAL;
			break;
		case 1:
			this.interfaceType = RaidPhysDiskInterfaceType.UNKNOWN;
			break;
		case 2:
			this.interfaceType = RaidPhysDiskInterfaceType.PARALLEL_SCSI;
			break;
		case 3:
			this.interfaceType = RaidPhysDiskInterfaceType.SAS;
			break;
		case 4:
			this.interfaceType = RaidPhysDiskInterfaceType.SATA;
			break;
		case 5:
			this.interfaceType = RaidPhysDiskInterfaceType.FIBER_CHANNEL;
			break;
		case 6:
			this.interfaceType = RaidPhysDiskInterfaceType.UNKNOWN;
			break;
		default:
			this.interfaceType = RaidPhysDiskInterfaceType.ILLEGAL;
			break;
		}

		// Mapping is one below the code for real speeds. For example, 2 gives
		// SPEED_3POINT0_GIGABITS_PER_SECOND, while 0 and 4 both give SPEED_ILLEGAL.
		switch (interfaceSpeed) {
		case 0:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_ILLEGAL;
			break;
		case 1:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_1POINT5_GIGABITS_PER_SECOND;
			break;
		case 2:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_3POINT0_GIGABITS_PER_SECOND;
			break;
		case 3:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_6POINT0_GIGABITS_PER_SECOND;
			break;
		case 4:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_ILLEGAL;
			break;
		default:
			this.interfaceSpeed = RaidPhysDiskInterfaceSpeed.SPEED_ILLEGAL;
			break;
		}
	}

	/**
	 * Leaves every String and enum field null, every number zero and every boolean false. The
	 * getters then return those defaults, and toString prints only its header because raidCardType
	 * is null.
	 */
	public DiskSnapShot() {
	}

	
	public String getRaidCardType() {
		return raidCardType;
	}

	public String getVendorID() {
		return vendorID;
	}

	public String getProductID() {
		return productID;
	}

	public String getRaidVersion() {
		return raidVersion;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * Returns null only for an instance built with the no-arg constructor. The full constructor
	 * always sets a value, with ILLEGAL for unmapped codes.
	 */
	public RaidPhysDiskState getState() {
		return state;
	}



	public int getVolumeNumber() {
		return volumeNumber;
	}

	public int getDiskNumber() {
		return diskNumber;
	}

	public int getPhysicalDiskNumber() {
		return physicalDiskNumber;
	}

	public int getScsiTarget() {
		return scsiTarget;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Reflects the byte-2 rule in the constructor, not the raw byte passed in.
	 */
	public boolean isPrimary() {
		return primary;
	}

	public String getIdentifier() {
		return identifier;
	}

	public boolean isOutOfSync() {
		return outOfSync;
	}

	public boolean isQuiesced() {
		return quiesced;
	}

	public boolean isInactiveVolume() {
		return inactiveVolume;
	}

	public boolean isOptimalPrevious() {
		return optimalPrevious;
	}

	public int getControllerID() {
		return controllerID;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public int getArrayID() {
		return arrayID;
	}

	public int getLogicalDriveID() {
		return logicalDriveID;
	}

	public String getLogicalDriveName() {
		return logicalDriveName;
	}

	/**
	 * Returns the slot mapped from the one-based code, so the raw code cannot be recovered when it
	 * was 0, 9 or out of range. All of those read back as ILLEGAL.
	 */
	public RaidPhysDiskPosition getPosition() {
		return position;
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public long getRawSize() {
		return rawSize;
	}

	public long getCoercedSize() {
		return coercedSize;
	}

	public RaidPhysDiskInterfaceType getInterfaceType() {
		// Returns UNKNOWN for both raw codes 1 and 6, so a caller cannot tell them apart.
		return interfaceType;
	}

	public RaidPhysDiskInterfaceSpeed getInterfaceSpeed() {
		return interfaceSpeed;
	}

	public String getSASaddress() {
		return SASaddress;
	}

	public String getSpecificInfo() {
		return specificInfo;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DiskSnapShot dump:\n");
		// Calling equals on the literal keeps a null raidCardType from throwing. A null type
		// simply fails both branches.
		if ("MPT".equals(this.raidCardType)) {
			// Only the MPT-specific fields are listed here, followed by the shared state, vendor
			// and version fields. MegaRAID fields such as position or rawSize are omitted even if
			// they were set.
			sb.append("volumeNumber=" + volumeNumber + "\n");
			sb.append("diskNumber=" + diskNumber + "\n");
			sb.append("physicalDiskNumber=" + physicalDiskNumber + "\n");
			sb.append("scsiTarget=" + scsiTarget + "\n");
			sb.append("location=" + location + "\n");
			sb.append("state=" + state + "\n");
			sb.append("primary=" + primary + "\n");
			sb.append("vendorID=" + vendorID + "\n");
			sb.append("productID=" + productID + "\n");
			sb.append("raidVersion=" + raidVersion + "\n");
			sb.append("revision=" + revision + "\n");
			sb.append("identifier=" + identifier + "\n");
			sb.append("outOfSync=" + outOfSync + "\n");
			sb.append("quiesced=" + quiesced + "\n");
			sb.append("inactiveVolume=" + inactiveVolume + "\n");
			sb.append("optimalPrevious=" + optimalPrevious + "\n");
		} else if ("MEGARAID".equals(this.raidCardType)) {
			// MegaRAID output includes position, sizes and the interface details, but not the
			// MPT-only booleans or volume numbers. The shared vendor, product, version and
			// revision values appear after the interface details.
			sb.append("controllerID=" + controllerID + "\n");
			sb.append("deviceID=" + deviceID + "\n");
			sb.append("arrayID=" + arrayID + "\n");
			sb.append("logicalDriveID=" + logicalDriveID + "\n");
			sb.append("logicalDriveName=" + logicalDriveName + "\n");
			sb.append("position=" + position + "\n");
			sb.append("state=" + state + "\n");
			sb.append("progressPercent=" + progressPercent + "\n");
			sb.append("rawSize=" + rawSize + "\n");
			sb.append("coercedSize=" + coercedSize + "\n");
			sb.append("interfaceType=" + interfaceType + "\n");
			sb.append("interfaceSpeed=" + interfaceSpeed + "\n");
			sb.append("SASaddress=" + SASaddress + "\n");
			sb.append("vendorID=" + vendorID + "\n");
			sb.append("productID=" + productID + "\n");
			sb.append("raidVersion=" + raidVersion + "\n");
			sb.append("revision=" + revision + "\n");
			sb.append("specificInfo=" + specificInfo + "\n");
		}
		// Every field line ends in a newline after the "DiskSnapShot dump:" header. Null strings
		// print as the text "null".
		return sb.toString();
	}

}
