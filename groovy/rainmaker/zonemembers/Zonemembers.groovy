// The /resources/zones/{zonesId}/zonemembers resource (RESTUtils): its methods are in
// com.ibm.ws.xsa.collectives.zones.resources.Zonemembers, which read the zone from /request/params/zonesId.
import com.ibm.ws.xsa.collectives.zones.resources.Zonemembers as Resource

def getZonemembers(params, currentId) { Resource.getZonemembers(params, currentId) }

def getZonemember(id) { Resource.getZonemember(id.toString()) }

def createZonemember(resource, currentId = null) { Resource.createZonemember(resource, currentId) }

def updateZonemember(resource) { Resource.updateZonemember(resource, resource.id.toString()) }

def deleteZonemember(id) { Resource.deleteZonemember(id.toString()) }
