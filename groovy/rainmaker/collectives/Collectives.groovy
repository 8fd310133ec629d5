// The /resources/collectives resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Collectives.
import com.ibm.ws.xsa.app.resources.Collectives as Resource

def createCollective(resource, currentId = null) { Resource.createCollective(resource, currentId) }

def deleteCollective(id) { Resource.deleteCollective(id.toString()) }
