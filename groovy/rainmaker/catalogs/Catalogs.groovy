// The /resources/catalogs resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Catalogs.
import com.ibm.ws.xsa.app.resources.Catalogs

def getCatalogs(params, currentId) { Catalogs.getCatalogs(params, currentId) }

def createCatalog(resource, currentId = null) { Catalogs.createCatalog(resource, currentId) }
