package com.ibm.websphere.rainmaker.appliance.bedrock;

/**
 * An interface for the low level of power control the Bedrock appliance.
 * To change implementation, edit the /config/bedrock/power/impl parameter.
 */

public interface IPower {

    /**
     *   Power off the appliance
     */
    public void shutdown();

    /**
     *   Reboot the appliance
     */
    public void reboot();

}
