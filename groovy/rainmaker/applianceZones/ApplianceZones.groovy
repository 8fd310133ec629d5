// The /resources/applianceZones resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.ApplianceZones.
import com.ibm.ws.xsa.app.resources.ApplianceZones

def createApplianceZone(resource, currentId = null) { ApplianceZones.createApplianceZone(resource, currentId) }

def deleteApplianceZone(id) { ApplianceZones.deleteApplianceZone(id) }
