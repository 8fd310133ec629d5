/*
 * Upgrades the firmware from a local file named by a file: URI.
 */
package com.ibm.websphere.rainmaker.appliance.bedrock;

import com.ibm.websphere.rainmaker.appliance.firmware.FirmwareUpgradeHandler;

import java.io.File;
import java.net.URI;

/**
 * Firmware upgrade from a file on this machine (a file: URI) through FirmwareUpgradeHandler.
 */
public class BedrockFirmware implements IFirmware {

    /**
     * A malformed URI, or one that is not an absolute file: URI, throws IllegalArgumentException
     * before any upgrade starts.
     */
    public boolean upgradeFirmware(String fileUriText) {
        return new FirmwareUpgradeHandler().upgrade(new File(URI.create(fileUriText)));
    }
}
