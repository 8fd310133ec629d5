import com.ibm.websphere.users.Users
import com.ibm.ws.xsa.datastores.ApplianceZoneResource
import java.security.MessageDigest
import java.security.SecureRandom
import zero.core.security.LoginService

// Password hashing for the users the appliance stores: SHA-256 over salt and password, hex.

def generateSalt() {
    def b = new byte[16]
    new SecureRandom().nextBytes(b)
    return b.encodeBase64().toString()
}

def hashPassword(password, salt) {
    def md = MessageDigest.getInstance('SHA-256')
    md.update(salt.toString().getBytes('UTF-8'))
    return md.digest(password.toString().getBytes('UTF-8')).encodeHex().toString()
}

// A random password of the given length from letters and digits.
def generatePassword(length, Object... unused) {
    def chars = (('a'..'z') + ('A'..'Z') + ('0'..'9')).join()
    def rnd = new SecureRandom()
    return (1..(length as int)).collect { chars[rnd.nextInt(chars.length())] }.join()
}

// user is a user id or user name; stores a new salt and hash for password.
def changePassword(user, password) {
    def u = (user instanceof Number) ? Users.getUser(user as Integer) : Users.getUserByName(user.toString())
    if (u == null) return false
    def salt = generateSalt()
    return ApplianceZoneResource.updateResource('users', [id: u.id, salt: salt, passwordhash: hashPassword(password, salt)], ['salt', 'passwordhash'])
}

def login(username, password) {
    return LoginService.login(username.toString(), password.toString())
}
