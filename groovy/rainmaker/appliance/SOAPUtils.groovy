import com.ibm.websphere.rainmaker.appliance.SOAPUtils

def executeApplianceRequest(request) {
    return SOAPUtils.executeApplianceRequest(request)
}

def executeApplianceRequestWithUser(request, user, password) {
    return SOAPUtils.executeApplianceRequestWithUser(request, user, password)
}

def saveApplianceConfiguration() {
    SOAPUtils.saveApplianceConfiguration()
}
