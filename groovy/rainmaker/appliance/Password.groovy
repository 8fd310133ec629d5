import com.ibm.bedrock.user.UserUtils
import zero.core.context.GlobalContext

def applianceLogin(user, password) {
    return UserUtils.authenticateUser(user, password)
}

def applianceChangePassword(user, password) {
    return UserUtils.changePassword(user, password)
}

/** Sets the user's password back to the default one (/config/rainmaker/admin/defaultPassword). */
def applianceResetPassword(user) {
    return UserUtils.changePassword(user, (String) GlobalContext.zget("/config/rainmaker/admin/defaultPassword"))
}
