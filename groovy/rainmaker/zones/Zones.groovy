// The /resources/zones resource (RESTUtils): its methods are in com.ibm.ws.xsa.collectives.zones.resources.Zones.
import com.ibm.ws.xsa.collectives.zones.resources.Zones as Resource

def getZones(params, currentId) { Resource.getZones(params, currentId) }

def getZone(id) { Resource.getZone(id.toString()) }

def createZone(resource, currentId = null) { Resource.createZone(resource, currentId) }

def deleteZone(id) { Resource.deleteZone(id.toString()) }
