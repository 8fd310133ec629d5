/*
 * Translates the integer status codes returned by the native firmware manager into named
 * constants, and back again. The static block indexes every constant by its number, and
 * valueOf(int) looks a code up in that index. FirmwareManagerUtils.rollbackFirmware and the
 * UpgradeResult(int, int) constructor both convert raw native results this way.
 */
package com.ibm.bedrock.firmwaremanager;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Status codes reported by firmware upgrade and rollback operations.
 */
public enum UpgradeCode {

    /**
     * Each number must be unique, since the lookup map is keyed by it. If two constants shared a
     * number, the one declared later would replace the earlier one in lookups.
     */
    FWUG_SUCCESS(0),
    FWUG_MGR_DOWN(1),
    FWUG_IMAGE_NOT_FOUND(2),
    FWUG_CANNOT_READ(3),
    FWUG_CANNOT_PARSE(4),
    FWUG_CANNOT_DECRYPT(5),
    FWUG_VIRTUAL_ON_NONVIRTUAL(6),
    FWUG_NONVIRTUAL_ON_VIRTUAL(7),
    FWUG_CANNOT_VALIDATE_SIGNATURE(8),
    FWUG_CANNOT_INSTALL_BOOTLOADER(9),
    FWUG_CANNOT_UPGRADE_COMPONENT_FW(10),
    FWUG_FAILED_SECONDARY_SANITY_CHECK(11),
    FWUG_FAILED_TO_GET_INSTALL_PATH(12),
    FWUG_CANNOT_EXTRACT_MANIFEST(13),
    FWUG_FAILED_LICENSE_CHECK(14),
    FWUG_FAILED_SWITCHING(15),
    FWUG_CANNOT_VERIFY(16),
    FWUG_FAILED_CHECKING_MODS(17),
    FWUG_FAILED_POST_INSTALL_HOOK(18),
    FWUG_CANNOT_UPGRADE_BACKUP(19),
    FWUG_CANNOT_REBOOT(20),
    FWUG_BUSY(21),
    FWUG_RUN_OUT_OF_SPACE(22),
    FWUG_UPGRADE_PROGRESS_WITH_CALLBACK(23),
    FWUG_FAILED_CREATE_CALLBACK(24),
    FWUG_FAILED_ALLOCATE_RESOURCE(25),
    FWUG_FAILED_PREINSTALL(26),
    FWUG_FAILED_VALIDATE_FIRMWARE_URL(27),
    FWUG_DUPLICATE_FAILED(28),
    FWUG_TOOL_NOREBOOT(29),
    FWUG_TOOL_REBOOT(30),
    FWUG_TOOL_ERROR_NOREBOOT(31),
    FWUG_TOOL_ERROR_REBOOT(32),
    FWUG_UPGRADE_FIRMWARE_NOT_ALLOWED(33), // upgrade is not allowed
    FWUG_ROLLBACK_FIRMWARE_NOT_ALLOWED(34), // rollback not allowed

    /**
     * No constant uses 35 to 70 or 91 to 100, so valueOf returns null for those numbers.
     */
    FWUG_FAILED_PREINSTALL_ERROR_1(71),
    FWUG_FAILED_PREINSTALL_ERROR_2(72),
    FWUG_FAILED_PREINSTALL_ERROR_3(73),
    FWUG_FAILED_PREINSTALL_ERROR_4(74),
    FWUG_FAILED_PREINSTALL_ERROR_5(75),
    FWUG_FAILED_PREINSTALL_ERROR_6(76),
    FWUG_FAILED_PREINSTALL_ERROR_7(77),
    FWUG_FAILED_PREINSTALL_ERROR_8(78),
    FWUG_FAILED_PREINSTALL_ERROR_9(79),
    FWUG_FAILED_PREINSTALL_ERROR_10(80),
    FWUG_FAILED_PREINSTALL_ERROR_11(81),
    FWUG_FAILED_PREINSTALL_ERROR_12(82),
    FWUG_FAILED_PREINSTALL_ERROR_13(83),
    FWUG_FAILED_PREINSTALL_ERROR_14(84),
    FWUG_FAILED_PREINSTALL_ERROR_15(85),
    FWUG_FAILED_PREINSTALL_ERROR_16(86),
    FWUG_FAILED_PREINSTALL_ERROR_17(87),
    FWUG_FAILED_PREINSTALL_ERROR_18(88),
    FWUG_FAILED_PREINSTALL_ERROR_19(89),
    FWUG_FAILED_PREINSTALL_ERROR_20(90),

    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_1(101),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_2(102),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_3(103),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_4(104),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_5(105),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_6(106),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_7(107),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_8(108),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_9(109),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_10(110),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_11(111),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_12(112),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_13(113),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_14(114),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_15(115),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_16(116),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_17(117),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_18(118),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_19(119),
    FWUG_FAILED_POST_INSTALL_HOOK_ERROR_20(120),

    /**
     * A new UpgradeResult built with no arguments starts with this status.
     */
    FWUG_UNDEFINED(255);

   private final int value;
   /**
    * Java initializes this field after the constants but before the static block below. That order
    * is what lets the loop fill the map.
    */
   private static HashMap<Integer, UpgradeCode> intValueMap = new HashMap<Integer, UpgradeCode>();

    static {
       // EnumSet.allOf visits the constants in declaration order, so the map gets exactly one
       // entry per distinct number.
       for (UpgradeCode code : EnumSet.allOf(UpgradeCode.class))
           intValueMap.put(code.getValue(), code);
    }

    private UpgradeCode(int value) {
       this.value = value;
   }

   /**
    * Overloads the enum's built-in valueOf(String) with a lookup by number. For example, 2 gives
    * FWUG_IMAGE_NOT_FOUND and 50 gives null. A null result fails the FWUG_SUCCESS check in
    * rollbackFirmware and is returned unchanged.
    */
   public static UpgradeCode valueOf(int value) {
       return intValueMap.get(value);
   }

    /**
     * For every constant, valueOf(getValue()) returns that same constant.
     */
    public int getValue() {
       return value;
   }
}
