// Stand-in for a map of a data grid as a client session sees it (only the members the project calls).
package com.ibm.websphere.objectgrid;

public class ObjectMap {
    private final Session session;
    private final String name;

    ObjectMap(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object get(Object key) throws ObjectGridException {
        session.check(name, "read");
        return session.read(name, key);
    }

    public void put(Object key, Object value) throws ObjectGridException {
        if (value == null) {
            throw new ObjectGridException("A null value cannot be stored");
        }
        session.check(name, session.read(name, key) == null ? "insert" : "write");
        session.write(name, key, value);
    }

    public Object remove(Object key) throws ObjectGridException {
        session.check(name, "remove");
        Object old = session.read(name, key);
        session.write(name, key, null);
        return old;
    }
}
