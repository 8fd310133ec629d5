import com.ibm.bedrock.appliance.TimeZoneUtils
import com.ibm.websphere.rainmaker.appliance.TimeZoneUtils as JvmTimeZone

def getTimeZones() {
    return TimeZoneUtils.getTimeZones() as List
}

def getTimeZone() {
    return TimeZoneUtils.getTimeZone()
}

/** Sets the appliance's time zone and, when the device took it, this JVM's. */
def updateTimeZone(zone) {
    boolean ok = TimeZoneUtils.setTimeZone(zone)
    if (ok) {
        JvmTimeZone.setTimeZone(zone)
    }
    return ok
}
