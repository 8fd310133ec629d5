/*
 * Holds string names for resource types, and for utilization and daily-summary records, as public
 * static final fields, with no instances or methods. Because each field is a compile-time
 * constant, Java copies its value into every class that reads it, so changing a value here means
 * recompiling those classes too.
 */
package groovy.rainmaker.constants;

public class Constants
{
    // Resource Types
    public static final String HYPERVISOR = "Hypervisor";
    public static final String IP = "IP";
    public static final String IPGROUP = "IPGroup";
    public static final String STORAGE = "Storage";
    public static final String CLOUD = "Cloud";
    public static final String NETWORK = "Network";
    /**
     * The value spells the type out in full while the field name abbreviates it, so search for the
     * value, not the field name, when looking for this string elsewhere.
     */
    public static final String PMCPUUTILIZATION = "PhysicalMachineCPUUtilization";
    public static final String PMMEMORYUTILIZATION = "PhysicalMachineMemoryUtilization";
    public static final String VMCPUUTILIZATION = "VirtualMachineCPUUtilization";
    public static final String VMMEMORYUTILIZATION = "VirtualMachineMemoryUtilization";
    public static final String STORAGEUTILIZATION = "StorageUtilization";
    public static final String IPUTILIZATION = "IPUtilization";
    /**
     * Every value in this class is distinct, so no two fields name the same type.
     */
    public static final String DAILYSUMMARYOFHYPERVISORS = "DailySummaryOfHypervisors";

    public static final String DISKIMAGE = "DiskImage";
    public static final String VIRTUALSYSTEM = "VirtualSystem";
    public static final String VIRTUALMACHINE = "VirtualMachine";
    public static final String TASK = "Task";
    public static final String EMERGENCYFIX = "EmergencyFix";
    public static final String DAILYSUMMARYOFVIRTUALSYSTEMS = "DailySummaryOfVirtualSystems";
    public static final String DAILYSUMMARYOFVIRTUALMACHINES = "DailySummaryOfVirtualMachines";
    public static final String LICENSE = "License";
    public static final String PATTERN = "Pattern";
    public static final String DAILYSUMMARYOFPATTERNS = "DailySummaryOfPatterns";
    public static final String SCRIPTPACKAGE = "ScriptPackage";
    public static final String DAILYSUMMARYOFSCRIPTPACKAGES = "DailySummaryOfScriptPackages";
    public static final String VIRTUALIMAGE = "VirtualImage";
    public static final String DAILYSUMMARYOFVIRTUALIMAGES = "DailySummaryOfVirtualImages";
    public static final String USER = "User";
    public static final String GROUP = "Group";
    public static final String SESSION = "Session";
    public static final String DAILYSUMMARYOFUSERS = "DailySummaryOfUsers";
    public static final String DAILYSUMMARYOFGROUPS = "DailySummaryOfGroups";
    public static final String BACKUPPROFILE = "BackupProfile";

    /**
     * Unlike the CamelCase values elsewhere in this class, this value and ZONE_ACTIVATION contain
     * a space, so code that splits these names on whitespace would treat each of them as two
     * words.
     */
    public static final String DATA_GRID = "Data Grid";
    public static final String ZONE = "Zone";
    public static final String ZONE_ACTIVATION = "Zone Activation";

    public static final String ASSIMILATION = "Assimilation";

    public static final String FIRMWARE = "Firmware";

    public static final String POWER = "Power";
}
