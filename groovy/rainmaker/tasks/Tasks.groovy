// The /resources/tasks resource (RESTUtils): its methods are in com.ibm.ws.xsa.tasks.resources.Tasks.
import com.ibm.ws.xsa.tasks.resources.Tasks

def getTasks(params, currentId) { Tasks.getTasks(params, currentId) }

def getTask(id) { Tasks.getTask(id.toString()) }

def createTask(resource, currentId = null) { Tasks.createTask(resource, currentId) }

def updateTask(resource) { Tasks.updateTask(resource) }

def deleteTask(id) { Tasks.deleteTask(id.toString()) }
