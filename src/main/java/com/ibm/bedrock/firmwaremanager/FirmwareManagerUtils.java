package com.ibm.bedrock.firmwaremanager;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;
import com.ibm.bedrock.processmanager.ProcessManagerUtils;

import java.util.logging.Logger;

/**
 * The JNI library is loaded by BedrockCore before any native method here can run.
 */
public class FirmwareManagerUtils  extends BedrockCore {

    static final Logger logger = Logger.getLogger(FirmwareManagerUtils.class.getName());

    /**
     * Receives progress reports during an upgrade started with a non-null callback.
     * clearCallback() is the paired cleanup.
     */
    public interface UpgradeCallback { public void progress(int e, int t, String msg, UpgradeCode result); }

    /**
     * Upgrade firmware using the firmware file specified
     * @param firmwarePath Absoute path of the firmware file
     * @param validate Whether to do a dry run verification or not
     * @param reboot Whether to reboot after a successful upgrade
     * @param force Whether to go ahead with the upgrade even if the version is not newer
     * @return UpgradeResult result of the firmware upgrade
     */
    public static UpgradeResult upgradeFirmware(String firmwarePath, boolean validate, boolean reboot, boolean force) throws BedrockException
    {
        // Argument order differs from this method: validate, force, callback. Reboot is never
        // passed to native code. The null literal selects the callback overload, because a boolean
        // parameter cannot take null.
        UpgradeResult ur = upgradeFirmware(firmwarePath, validate, force, null);

        // A reboot is requested only after a successful upgrade. A non-zero reply overwrites the
        // status with FWUG_CANNOT_REBOOT and keeps the transactionID.
        if (ur.status == UpgradeCode.FWUG_SUCCESS && reboot) {
            if (ProcessManagerUtils.requestReboot() != 0) {
                ur.status = UpgradeCode.FWUG_CANNOT_REBOOT;
            }
        }
        return ur;
    }

    /**
     * Upgrade firmware using callback without reboot option
     * @param firmwarePath Absoute path of the firmware file
     * @param validate validate boolean that specifies whether to do a dry run verification or not
     * @param force    force boolean that specifies whether to go ahead with the upgrade even if the version is not newer
     * @param pcb      caller's callback object
     * @return UpgradeResult result of the firmware upgrade
     */
    public static UpgradeResult upgradeFirmware(String firmwarePath, boolean validate, boolean force, UpgradeCallback pcb ) throws BedrockException
    {
        UpgradeResult ur;

        // A null or empty path never reaches native code. It returns FWUG_IMAGE_NOT_FOUND with
        // transactionID 0.
        if (firmwarePath == null || firmwarePath.equals("")) {
            ur = new UpgradeResult(UpgradeCode.FWUG_IMAGE_NOT_FOUND, 0);
        } else {
            // A null pcb is passed through. The reboot-capable overload always upgrades without a
            // callback.
            ur = _upgradeFirmware(firmwarePath, validate, force, pcb);
        }

        return ur;
    }

    /**
     * Decrypt the firmware file
     * @param inFirmwarePath Absoute path of the firmware file
     * @param outFirmwarePath Absoute path of the output decrypted firmware file
     * @return true if decrypt firmware succeeds
     */
    public static boolean decrypt(String inFirmwarePath, String outFirmwarePath) throws BedrockException {
        return _decrypt(inFirmwarePath, outFirmwarePath);
    }

    /**
     * Reports whether a firmware upgrade transaction is still in progress
     * @param transactionID The transactionID of interest
     * @return boolean
     */
    public static boolean isTransactionInProgress(int transactionID) throws BedrockException
    {
        return _isTransactionInProgress(transactionID);
    }

    /**
     * Reports whether a firmware upgrade transaction succeeded
     * @param transactionID The transactionID of interest
     * @return boolean
     */
    public static boolean didTransactionSucceed(int transactionID) throws BedrockException
    {
        return _didTransactionSucceed(transactionID);
    }

    /**
     * Delete previous firmware if there are backups from former firmware upgrades
     * @return boolean
     */
    public static boolean deletePreviousFirmware() throws BedrockException
    {
        return _deletePreviousFirmware();
    }

    /**
     * Rollback the firmware
     * @param reboot Whether to reboot
     * @return UpgradeCode
     */
    public static UpgradeCode rollbackFirmware(boolean reboot) throws BedrockException {
        UpgradeCode rc = UpgradeCode.valueOf(_rollbackFirmware());

        // Without reboot, the rollback code is returned as is.
        if (!reboot)
            return rc;

        // if rolling back the firmware succeeds with a reboot option,
        // then request a reboot

        if (rc == UpgradeCode.FWUG_SUCCESS) {
            // As with upgrades, a rejected reboot request turns a successful rollback into
            // FWUG_CANNOT_REBOOT.
            if (ProcessManagerUtils.requestReboot() != 0) {
                rc = UpgradeCode.FWUG_CANNOT_REBOOT;
            }
        }

        return rc;
    }


    /**
     * Check whether the firmware is released key
     * @return boolean
     */
    public static boolean isReleaseKeyed() throws BedrockException
    {
        return _isReleaseKeyed();
    }

    /**
     * clear the firmware upgrade callback
     */
    public static void clearCallback() throws BedrockException
    {
        _clearCallback();
    }

    // native interfaces to the firmwaremanager library

    private static native void _clearCallback() throws BedrockException;
    private static native UpgradeResult _upgradeFirmware(String firmwarePath, boolean validate, boolean force,  UpgradeCallback pcb ) throws BedrockException;
    private static native boolean _decrypt(String inFirmwarePath, String outFirmwarePath) throws BedrockException;
    private static native boolean _isTransactionInProgress(int transactionID) throws BedrockException;
    private static native boolean _didTransactionSucceed(int transactionID) throws BedrockException;
    private static native boolean _deletePreviousFirmware() throws BedrockException;
    private static native int _rollbackFirmware() throws BedrockException;
    private static native boolean _isReleaseKeyed() throws BedrockException;
  }
