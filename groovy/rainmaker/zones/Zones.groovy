// The /resources/zones resource (RESTUtils): its methods are in com.ibm.ws.xsa.collectives.zones.resources.Zones.
import com.ibm.ws.xsa.collectives.zones.resources.Zones

def getZones(params, currentId) { Zones.getZones(params, currentId) }

def getZone(id) { Zones.getZone(id.toString()) }

def createZone(resource, currentId = null) { Zones.createZone(resource, currentId) }

def deleteZone(id) { Zones.deleteZone(id.toString()) }
