import zero.core.context.GlobalContext
import zero.core.security.encryption.SecretToken

// The appliance admin's password, kept encrypted with the collective secret key at
// <defaultPersistentZone>/applianceUser (where Users.createAdmin puts it).

def key() { GlobalContext.zget('/config/security/collectiveSecretKey') }
def path() { GlobalContext.zget('/config/rainmaker/defaultPersistentZone') + '/applianceUser' }

def applianceLogin(user, password) {
    def stored = GlobalContext.zget(path())
    return stored != null && SecretToken.decryptString(key(), stored) == password.toString()
}

def applianceChangePassword(user, password) {
    GlobalContext.zput(path(), SecretToken.encryptString(key(), password.toString()))
    return true
}

def applianceResetPassword(user) {
    return applianceChangePassword(user, GlobalContext.zget('/config/rainmaker/admin/defaultPassword'))
}
