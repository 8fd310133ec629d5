import com.ibm.bedrock.config.AdminState
import com.ibm.bedrock.config.ReturnCode
import com.ibm.bedrock.config.ServiceUtils
import com.ibm.bedrock.config.ValidationException

// Aggregate interfaces are config objects of type aggregate-interface in the default domain, each a
// StructValue named by its "name"; the device refuses one whose address is not an address.

def createAggregateInterface(aggregate) {
    try {
        return ServiceUtils.createServiceUtils().createObject("default", "aggregate-interface", aggregate.get("name").getValue(), aggregate, AdminState.kwEnabled, true)
    } catch (ValidationException e) {
        return ReturnCode.kwValidationFailed
    }
}

def deleteAggregateInterface(id) {
    return ServiceUtils.createServiceUtils().deleteObject("default", "aggregate-interface", id)
}

/** The names of the aggregate interfaces. */
def getAggregateInterfaces() {
    return new ArrayList(ServiceUtils.createServiceUtils().getNamesofObject("default", "aggregate-interface"))
}

def getAggregateInterface(id) {
    return ServiceUtils.createServiceUtils().queryObject("default", "aggregate-interface", id)
}

def updateAggregateInterface(aggregate) {
    try {
        return ServiceUtils.createServiceUtils().updateObject("default", "aggregate-interface", aggregate.get("name").getValue(), aggregate, true)
    } catch (ValidationException e) {
        return ReturnCode.kwValidationFailed
    }
}

def setAdminState(id, state) {
    return ServiceUtils.createServiceUtils().setAdminState("default", "aggregate-interface", id, state)
}

def isEthernetInterfaceEnabled(name) {
    return ServiceUtils.createServiceUtils().getAdminState("default", "ethernet-interface", name) == AdminState.kwEnabled
}
