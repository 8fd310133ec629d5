// The /resources/xsservers resource (RESTUtils): its methods are in com.ibm.ws.xsa.app.resources.Xsservers;
// the list is the container servers the grid admin server reports.
import com.ibm.ws.xsa.app.ApplianceUtils
import com.ibm.ws.xsa.app.resources.Xsservers
import com.ibm.ws.xsa.common.HTTPUtils

def getXsservers(params, currentId) {
    def response = HTTPUtils.getResource(ApplianceUtils.adminResource('/resources/server/'), null, null)
    response.code < 300 ? response.body : null
}

def createXsserver(resource, currentId = null) { Xsservers.createXsserver(resource, currentId) }

def deleteXsserver(id) { Xsservers.deleteXsserver(id) }
