// The /resources/zoneactivations resource (RESTUtils): its methods are in com.ibm.ws.xsa.collectives.zones.resources.Zoneactivations.
import com.ibm.ws.xsa.collectives.zones.resources.Zoneactivations

def getZoneactivations(params, currentId) { Zoneactivations.getZoneactivations(params, currentId) }

def createZoneactivation(resource, currentId = null) { Zoneactivations.createZoneactivation(resource, currentId) }

def deleteZoneactivation(id) { Zoneactivations.deleteZoneactivation(id) }
