import com.ibm.websphere.rainmaker.appliance.bedrock.PowerFactory

/**
 * Starts the task that reboots or shuts down (power: "reboot" or "shutdown", or a map with it
 * under "power") the appliance through its IPower; true once the task has started.
 */
def createShutdown(power) {
    String action = power instanceof Map ? power.power : power
    if (!(action in ["reboot", "shutdown"])) {
        throw new IllegalArgumentException(String.valueOf(action))
    }
    Thread task = new Thread({ action == "reboot" ? PowerFactory.getInstance().reboot() : PowerFactory.getInstance().shutdown() }, "GracefulShutdownTask")
    task.start()
    return true
}
