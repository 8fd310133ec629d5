// The /resources/xscontainers resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Xscontainers;
// the list is the container servers the grid admin server reports.
import com.ibm.ws.xsa.app.ApplianceUtils
import com.ibm.ws.xsa.app.resources.Xscontainers
import com.ibm.ws.xsa.common.HTTPUtils

def getXscontainers(params, currentId) {
    def response = HTTPUtils.getResource(ApplianceUtils.adminResource('/resources/server/'), null, null)
    response.code < 300 ? response.body : null
}

def createXscontainer(resource, currentId = null) { Xscontainers.createXscontainer(resource, currentId) }

def deleteXscontainer(id) { Xscontainers.deleteXscontainer(id.toString()) }
