import com.ibm.websphere.rainmaker.appliance.SOAPUtils as Soap

def executeApplianceRequest(request) {
    return Soap.executeApplianceRequest(request)
}

def executeApplianceRequestWithUser(request, user, password) {
    return Soap.executeApplianceRequestWithUser(request, user, password)
}

def saveApplianceConfiguration() {
    Soap.saveApplianceConfiguration()
}
