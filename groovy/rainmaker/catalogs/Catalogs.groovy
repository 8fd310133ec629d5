// The /resources/catalogs resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Catalogs.
import com.ibm.ws.xsa.app.resources.Catalogs as Resource

def getCatalogs(params, currentId) { Resource.getCatalogs(params, currentId) }

def createCatalog(resource, currentId = null) { Resource.createCatalog(resource, currentId) }
