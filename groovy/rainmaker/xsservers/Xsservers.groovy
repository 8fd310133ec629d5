// The /resources/xsservers resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Xsservers.
import com.ibm.ws.xsa.app.resources.Xsservers

def createXsserver(resource, currentId = null) { Xsservers.createXsserver(resource, currentId) }

def deleteXsserver(id) { Xsservers.deleteXsserver(id) }
