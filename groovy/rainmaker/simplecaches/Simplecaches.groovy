// The /resources/simplecaches resource (RESTUtils): the simple data caches. Creating, updating and
// deleting one runs a task (com.ibm.ws.xsa.datacaches.resources.BaseResource) that goes to the grid
// admin endpoint; the list comes from the access controls (simplecaches is an owned resource type).
import com.ibm.websphere.users.PermissionUtils
import com.ibm.ws.xsa.datacaches.resources.BaseResource

def getSimplecache(id) { BaseResource.getResource('simplecaches', id.toString()) }

def createSimplecache(resource, currentId = null) {
    BaseResource.createCreateGridTask('simple', 'simplecaches', (Integer) currentId, (String) resource.name,
            PermissionUtils.getPermissionIds((Integer) currentId), resource)
}

def updateSimplecache(resource) {
    resource.id = resource.id.toString()
    BaseResource.updateResource('simple', 'simplecaches', resource)
}

def deleteSimplecache(id) {
    def cache = BaseResource.getResource('simplecaches', id.toString())
    cache != null && BaseResource.createDeleteGridTask('simple', 'simplecaches', id.toString(), (String) cache.name)
}
