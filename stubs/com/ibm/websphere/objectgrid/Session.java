// Stand-in for a data grid client session (only the members the project calls). Writes are
// buffered in the session's transaction and applied to the grid at commit; without begin() each
// write commits on its own (auto-commit).
package com.ibm.websphere.objectgrid;

import com.ibm.websphere.objectgrid.plugins.TransactionCallbackException;
import com.ibm.ws.objectgrid.InMemoryCatalog;
import com.ibm.ws.objectgrid.InMemoryGrid;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class Session {
    private final InMemoryGrid grid;
    private final Subject subject;
    private Map<String, Map<Object, Object>> transaction;

    Session(InMemoryGrid grid, Subject subject) {
        this.grid = grid;
        this.subject = subject;
    }

    /**
     * Any map name gives an ObjectMap in this stub, unlike the data grid client, which throws
     * UndefinedMapException for a map the grid does not define.
     */
    public ObjectMap getMap(String mapName) throws ObjectGridException {
        return new ObjectMap(this, mapName);
    }

    public void begin() throws ObjectGridException {
        // This stub throws the base ObjectGridException here, where the data grid client throws
        // TransactionAlreadyActiveException.
        if (transaction != null) {
            throw new ObjectGridException("A transaction is already active on this session");
        }
        transaction = new HashMap<String, Map<Object, Object>>();
    }

    public void commit() throws ObjectGridException {
        if (transaction == null) {
            throw new ObjectGridException("No transaction is active on this session");
        }
        Map<String, Map<Object, Object>> writes = transaction;
        transaction = null;
        apply(writes);
    }

    public void rollback() throws ObjectGridException {
        if (transaction == null) {
            throw new ObjectGridException("No transaction is active on this session");
        }
        transaction = null;
    }

    private void apply(Map<String, Map<Object, Object>> writes) throws ObjectGridException {
        try {
            grid.commit(writes);
        } catch (IllegalStateException e) {
            throw new TransactionCallbackException(e.getMessage(), e);
        }
    }

    /** Checks a map permission (1 read, 2 write, 4 insert, 8 remove) when the grid has security enabled. */
    void check(String mapName, String action) throws ObjectGridException {
        if (grid.isSecurityEnabled() && !InMemoryCatalog.getInstance().authorize(subject, grid.getName() + "." + mapName, action)) {
            throw new ObjectGridException("Access to " + grid.getName() + "." + mapName + " for " + action + " is denied");
        }
    }

    Object read(String mapName, Object key) {
        Map<Object, Object> pending = transaction == null ? null : transaction.get(mapName);
        if (pending != null && pending.containsKey(key)) {
            return pending.get(key);
        }
        return grid.get(mapName, key);
    }

    void write(String mapName, Object key, Object value) throws ObjectGridException {
        if (transaction != null) {
            transaction.computeIfAbsent(mapName, k -> new HashMap<Object, Object>()).put(key, value);
        } else {
            Map<Object, Object> one = new HashMap<Object, Object>();
            one.put(key, value);
            Map<String, Map<Object, Object>> writes = new HashMap<String, Map<Object, Object>>();
            writes.put(mapName, one);
            apply(writes);
        }
    }
}
