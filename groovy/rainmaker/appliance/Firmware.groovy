import com.ibm.bedrock.firmwaremanager.FirmwareManagerUtils
import com.ibm.bedrock.firmwaremanager.UpgradeCode
import com.ibm.websphere.rainmaker.appliance.bedrock.FirmwareFactory

/** Upgrades from the uploaded firmware file (its path). */
def upgradeFirmware(file) {
    return FirmwareFactory.getInstance().upgradeFirmware(new File(file.toString()).toURI().toString())
}

/** Rolls back to the previous firmware and reboots. */
def rollbackFirmware() {
    return FirmwareManagerUtils.rollbackFirmware(true) == UpgradeCode.FWUG_SUCCESS
}
