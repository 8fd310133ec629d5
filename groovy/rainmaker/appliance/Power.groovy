/** Reboots or shuts down the appliance (power: reboot or shutdown) through a graceful shutdown task. */
def updatePower(power) {
    return createShutdown(power)
}
