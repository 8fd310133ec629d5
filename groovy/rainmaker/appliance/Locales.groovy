import com.ibm.bedrock.appliance.ApplianceUtils
import com.ibm.websphere.rainmaker.appliance.NLSUtils

def getLocales() {
    return NLSUtils.getCloudburstLocales().collect { it.toString() }
}

def getLocale() {
    return ApplianceUtils.getLocale()
}

/** Sets the appliance's locale to one of the supported ones; false for any other. */
def updateLocale(locale) {
    return getLocales().contains(locale) && ApplianceUtils.setLocale(locale)
}
