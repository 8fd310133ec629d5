// The /resources/apps resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Apps.
import com.ibm.ws.xsa.app.resources.Apps as Resource

def createApp(resource, currentId = null) { Resource.createApp(resource, currentId) }

def deleteApp(id) { Resource.deleteApp(id.toString()) }
