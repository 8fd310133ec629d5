// The /resources/xscontainers resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Xscontainers.
import com.ibm.ws.xsa.app.resources.Xscontainers

def createXscontainer(resource, currentId = null) { Xscontainers.createXscontainer(resource, currentId) }

def deleteXscontainer(id) { Xscontainers.deleteXscontainer(id.toString()) }
