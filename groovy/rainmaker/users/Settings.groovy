import com.ibm.ws.xsa.datastores.ApplianceZoneResource

// Per-user settings, one row per user and name in table usersettings.

def getUserSettings(user) {
    def rows = ApplianceZoneResource.getResources('usersettings', [userid: user, exactMatch: 'true'], null, null) ?: []
    return rows.findAll { it != null }.collectEntries { [(it.name): it.value] }
}

def updateUserSetting(user, name, value) {
    def row = ApplianceZoneResource.getResource('usersettings', [userid: user, name: name, exactMatch: 'true'], null)
    if (row == null) {
        return ApplianceZoneResource.createResource('usersettings', [userid: user, name: name, value: value], null, []) != null
    }
    return ApplianceZoneResource.updateResource('usersettings', [id: row.id, value: value], ['value'])
}
