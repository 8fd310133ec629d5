// The /resources/zoneactivations resource (RESTUtils): its methods are in com.ibm.ws.xsa.collectives.zones.resources.Zoneactivations.
import com.ibm.ws.xsa.collectives.zones.resources.Zoneactivations as Resource

def getZoneactivations(params, currentId) { Resource.getZoneactivations(params, currentId) }

def createZoneactivation(resource, currentId = null) { Resource.createZoneactivation(resource, currentId) }

def deleteZoneactivation(id) { Resource.deleteZoneactivation(id) }
