// The /resources/zones/{zonesId}/zonemembers resource (RESTUtils): its methods are in
// com.ibm.ws.xsa.collectives.zones.resources.Zonemembers, which read the zone from /request/params/zonesId.
import com.ibm.ws.xsa.collectives.zones.resources.Zonemembers

def getZonemembers(params, currentId) { Zonemembers.getZonemembers(params, currentId) }

def getZonemember(id) { Zonemembers.getZonemember(id.toString()) }

def createZonemember(resource, currentId = null) { Zonemembers.createZonemember(resource, currentId) }

def updateZonemember(resource) { Zonemembers.updateZonemember(resource, resource.id.toString()) }

def deleteZonemember(id) { Zonemembers.deleteZonemember(id.toString()) }
