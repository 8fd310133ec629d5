package com.ibm.bedrock.appliance;

/**
 * This class contains information of the hardware/virtual
 *
 */
public class HWInfo {

	private String manufacturer;
	private String productName;
	private String version;
	private String serialNumber;
	private String uuid;
	private String virt;
	private boolean isVirt;
	
	/**
	 * All values are stored exactly as passed, nulls included, and never change. virt and isVirt
	 * are given separately, so nothing here keeps the two consistent.
	 */
	public HWInfo(String manufacturer, String productName, String version,
			String serialNumber, String uuid, String virt,
			boolean isVirt) {
		this.manufacturer = manufacturer;
		this.productName = productName;
		this.version = version;
		this.serialNumber = serialNumber;
		this.uuid = uuid;
		this.virt = virt;
		this.isVirt = isVirt;
	}
	/**
	 * getManufacturer
	 * @return returns manufacturer data
	 */
	public String getManufacturer() {
		return manufacturer;
	}
	/**
	 * getProductName
	 * @return returns product name
	 */
	public String getProductName() {
		return productName;
	}
	/**
	 * getVersion
	 * @return returns the version information
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * getSerialNumber
	 * @return returns serial number
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	/**
	 * getUUID
	 * @return returns UUID information
	 */
	public String getUUID() {
		return uuid;
	}
	/**
	 * getVirt
	 * @return returns the virtualization type
	 */
	public String getVirt() {
		return virt;
	}
	/**
	 * getIsVirt
	 * @return true if the appliance is virtual
	 */
	public boolean getIsVirt() {
		return isVirt;
	}
}
