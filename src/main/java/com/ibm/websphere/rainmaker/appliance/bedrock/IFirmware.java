package com.ibm.websphere.rainmaker.appliance.bedrock;

/**
 * An interface that defines the contract for protocols that upgrade the Bedrock firmware.
 * To change implementation, edit the /config/bedrock/firmware/impl parameter.
 */
public interface IFirmware {

    /**
     * Upgrade firmware
     *
     * @param fileUriText - uri for a file for the upgrade
     */
    public boolean upgradeFirmware(String fileUriText);

}
