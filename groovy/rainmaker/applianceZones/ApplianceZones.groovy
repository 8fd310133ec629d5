// The /resources/applianceZones resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.ApplianceZones.
import com.ibm.ws.xsa.app.resources.ApplianceZones as Resource

def createApplianceZone(resource, currentId = null) { Resource.createApplianceZone(resource, currentId) }

def deleteApplianceZone(id) { Resource.deleteApplianceZone(id) }
