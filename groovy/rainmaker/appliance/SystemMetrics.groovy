import com.ibm.bedrock.appliance.HardwareStatusUtils

/** The metric named (cpu, memory or uptime), or all of them for null. */
def getSystemMetrics(name) {
    Map metrics = [cpu: HardwareStatusUtils.getCPUUsage(),
            memory: [total: HardwareStatusUtils.getTotalMemory(), free: HardwareStatusUtils.getFreeMemory()],
            uptime: HardwareStatusUtils.getUptime()]
    return name == null ? metrics : metrics[name]
}
