// The /resources/collectives resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Collectives.
import com.ibm.ws.xsa.app.resources.Collectives

def createCollective(resource, currentId = null) { Collectives.createCollective(resource, currentId) }

def deleteCollective(id) { Collectives.deleteCollective(id.toString()) }
