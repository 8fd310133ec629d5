import com.ibm.ws.xsa.datastores.ApplianceZoneResource
import zero.core.context.GlobalContext

// Relation updates of a resource being updated (owner: its map with id; the owner's table is the
// resource type of the request). newVal and oldVal are lists of ids of the property's table.

def singular(name) { name.endsWith('s') ? name[0..-2] : name }
def ownerTable() { GlobalContext.zget('/request/params/render/resourceType').toString() }
def ids(list) { (list ?: []).collect { (it instanceof Map ? it.id : it) as Integer } }

// One-to-many: rows of the property's table point at their owner through <owner>id.
def handleOnUpdateHasMany(owner, property, oldVal, newVal) {
    def fk = singular(ownerTable()) + 'id'
    (ids(oldVal) - ids(newVal)).each { ApplianceZoneResource.updateResource(property, [id: it, (fk): null], [fk]) }
    (ids(newVal) - ids(oldVal)).each { ApplianceZoneResource.updateResource(property, [id: it, (fk): owner.id], [fk]) }
    return true
}

// Many-to-many: rows of the join table (both names in sorted order) hold <owner>id and <property>id.
def handleOnUpdateManyMany(owner, property, oldVal, newVal) {
    def table = [ownerTable().toLowerCase(), property.toString().toLowerCase()].sort().join('')
    def ownerKey = singular(ownerTable().toLowerCase()) + 'id'
    def key = singular(property.toString().toLowerCase()) + 'id'
    (ids(oldVal) - ids(newVal)).each { ApplianceZoneResource.deleteAllResources(table, [(ownerKey): owner.id, (key): it]) }
    (ids(newVal) - ids(oldVal)).each { ApplianceZoneResource.createResource(table, [(ownerKey): owner.id, (key): it], null, []) }
    return true
}
