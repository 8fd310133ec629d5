import com.ibm.bedrock.appliance.HardwareStatusUtils

/** Turns the locator LED on or off (state: "on" or "off", or a map with it under "state"). */
def updateLocatorDevice(state) {
    HardwareStatusUtils.setLocateLED((state instanceof Map ? state.state : state) == "on")
    return true
}
