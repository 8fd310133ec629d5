import zero.core.context.GlobalContext

// Marks the sessions of a user (session: the session map, or the user id) for revalidation by
// ValidateSession on their next request.
def invalidateSession(session) {
    def id = (session instanceof Map) ? session.id : session
    def ids = new ArrayList(GlobalContext.zget('/storage/rainmaker/sessions/invalid') ?: [])
    if (!ids.contains(id)) ids << (id as Integer)
    GlobalContext.zput('/storage/rainmaker/sessions/invalid', ids)
    return true
}
