/*
 * Pairs an upgrade status with its transaction ID. Both fields are public, and upgradeFirmware
 * overwrites the status after a failed reboot.
 */
package com.ibm.bedrock.firmwaremanager;

public class UpgradeResult {
    public UpgradeCode status;
    public int transactionID;

    public UpgradeResult() {
        status = UpgradeCode.FWUG_UNDEFINED;
        transactionID = 0;
    }

    public UpgradeResult(UpgradeCode status, int transactionID) {
        this.status = status;
        this.transactionID = transactionID;
    }

    /**
     * status becomes null when result matches no UpgradeCode.
     */
    public UpgradeResult(int result, int transactionID) {
        this.status = UpgradeCode.valueOf(result);
        this.transactionID = transactionID;
    }

}
