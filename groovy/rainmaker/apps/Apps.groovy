// The /resources/apps resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Apps.
import com.ibm.ws.xsa.app.resources.Apps

def createApp(resource, currentId = null) { Apps.createApp(resource, currentId) }

def deleteApp(id) { Apps.deleteApp(id.toString()) }
