// The /resources/tasks resource (RESTUtils): its methods are in com.ibm.ws.xsa.tasks.resources.Tasks.
import com.ibm.ws.xsa.tasks.resources.Tasks as Resource

def getTasks(params, currentId) { Resource.getTasks(params, currentId) }

def getTask(id) { Resource.getTask(id.toString()) }

def createTask(resource, currentId = null) { Resource.createTask(resource, currentId) }

def updateTask(resource) { Resource.updateTask(resource) }

def deleteTask(id) { Resource.deleteTask(id.toString()) }
