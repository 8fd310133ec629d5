// The /resources/tasks/{taskId}/messages resource (RESTUtils): its methods are in
// com.ibm.ws.xsa.tasks.resources.Messages; the task is the one in the path.
import com.ibm.ws.xsa.tasks.resources.Messages
import zero.core.context.GlobalContext

def getMessages(params, currentId) { Messages.getMessages(params, currentId) }

def createMessage(resource, currentId = null) {
    Messages.createMessage(resource, String.valueOf(currentId), (String) GlobalContext.zget('/request/params/taskId'))
}
