// Stand-in for one data grid held by the in-memory catalog (see InMemoryCatalog): its settings
// (as the grid admin endpoint receives them), its maps and entries, per-partition revisions, time
// to live and the entry cap (gridcap, with or without LRU eviction).
package com.ibm.ws.objectgrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class InMemoryGrid {
    public static final int DEFAULT_PARTITIONS = 13;

    private final String name;
    private final String template;
    private final Map<String, Object> settings = new HashMap<String, Object>();
    /** map name to entries, in access order so the first entry is the least recently used */
    private final Map<String, LinkedHashMap<Object, Entry>> maps = new HashMap<String, LinkedHashMap<Object, Entry>>();
    private final AtomicLong[] revisions;
    private final long lifetimeId = System.nanoTime();

    static class Entry {
        final Object value;
        final long created = System.currentTimeMillis();
        long lastAccess = created;

        Entry(Object value) {
            this.value = value;
        }
    }

    public InMemoryGrid(String name, String template, Map<String, Object> settings) {
        this.name = name;
        this.template = template;
        this.settings.putAll(settings);
        int partitions = DEFAULT_PARTITIONS;
        Object p = settings.get("numPartitions");
        if (p != null) {
            partitions = Integer.parseInt(p.toString());
            if (partitions < 1) {
                throw new IllegalArgumentException("numPartitions must be at least 1: " + p);
            }
        }
        revisions = new AtomicLong[partitions];
        for (int i = 0; i < partitions; i++) {
            revisions[i] = new AtomicLong();
        }
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }

    /** The admin resource id of the grid: name.template */
    public String getId() {
        return name + "." + template;
    }

    public synchronized Map<String, Object> getSettings() {
        Map<String, Object> copy = new HashMap<String, Object>(settings);
        copy.put("numPartitions", String.valueOf(revisions.length));
        return copy;
    }

    /** Replaces each settings group given (replication, security, ttl, gridcap, timeouts). */
    public synchronized void updateSettings(Map<String, Object> changes) {
        for (String key : new String[] { "replication", "security", "ttl", "gridcap", "timeouts" }) {
            Object value = changes.get(key);
            if (value instanceof Map) {
                Map<String, Object> merged = new HashMap<String, Object>();
                if (settings.get(key) instanceof Map) {
                    merged.putAll((Map<String, Object>) settings.get(key));
                }
                merged.putAll((Map<String, Object>) value);
                settings.put(key, merged);
            }
        }
        applyGridCap();
    }

    public int getNumberOfPartitions() {
        return revisions.length;
    }

    public long getLifetimeId() {
        return lifetimeId;
    }

    public long getRevision(int partition) {
        return revisions[partition].get();
    }

    public int partitionOf(Object key) {
        return Math.floorMod(key.hashCode(), revisions.length);
    }

    public String getSetting(String group, String key) {
        Object g = getSettings().get(group);
        Object v = g instanceof Map ? ((Map<?, ?>) g).get(key) : null;
        return v == null ? null : v.toString();
    }

    public int getReplicas(String kind) {
        String v = getSetting("replication", kind);
        return v == null ? 0 : Integer.parseInt(v);
    }

    public boolean isSecurityEnabled() {
        return "true".equalsIgnoreCase(getSetting("security", "securityEnable"));
    }

    public synchronized Object get(String map, Object key) {
        LinkedHashMap<Object, Entry> entries = maps.get(map);
        Entry e = entries == null ? null : entries.get(key);
        if (e == null) {
            return null;
        }
        if (expired(e, System.currentTimeMillis())) {
            entries.remove(key);
            return null;
        }
        e.lastAccess = System.currentTimeMillis();
        return e.value;
    }

    /** Applies the writes of one committed transaction; a null value removes the key. */
    public synchronized void commit(Map<String, Map<Object, Object>> writes) {
        long now = System.currentTimeMillis();
        int cap = gridCap();
        for (Map.Entry<String, Map<Object, Object>> mapWrites : writes.entrySet()) {
            LinkedHashMap<Object, Entry> entries = maps.get(mapWrites.getKey());
            if (entries == null) {
                entries = new LinkedHashMap<Object, Entry>(16, 0.75f, true);
                maps.put(mapWrites.getKey(), entries);
            }
            for (Map.Entry<Object, Object> w : mapWrites.getValue().entrySet()) {
                if (w.getValue() == null) {
                    entries.remove(w.getKey());
                } else {
                    if (cap >= 0 && !entries.containsKey(w.getKey()) && size() >= cap && !useLRU()) {
                        throw new IllegalStateException("The grid " + name + " holds its cap of " + cap + " entries");
                    }
                    entries.put(w.getKey(), new Entry(w.getValue()));
                }
                revisions[partitionOf(w.getKey())].incrementAndGet();
            }
        }
        evictExpired(now);
        applyGridCap();
    }

    private boolean expired(Entry e, long now) {
        String evictor = getSetting("ttl", "defaultEvictor");
        String ttl = getSetting("ttl", "ttlValue");
        if (evictor == null || "NONE".equalsIgnoreCase(evictor) || ttl == null) {
            return false;
        }
        long base = "LAST_ACCESS_TIME".equalsIgnoreCase(evictor) ? e.lastAccess : e.created;
        return now - base >= Long.parseLong(ttl) * 1000L;
    }

    private void evictExpired(long now) {
        for (LinkedHashMap<Object, Entry> entries : maps.values()) {
            entries.values().removeIf(e -> expired(e, now));
        }
    }

    private int gridCap() {
        String cap = getSetting("gridcap", "gridCap");
        return cap == null ? -1 : Integer.parseInt(cap);
    }

    private boolean useLRU() {
        return "true".equalsIgnoreCase(getSetting("gridcap", "useLRU"));
    }

    /** With LRU on, drops least recently used entries until the grid is within its cap. */
    private void applyGridCap() {
        int cap = gridCap();
        if (cap < 0 || !useLRU()) {
            return;
        }
        while (size() > cap) {
            LinkedHashMap<Object, Entry> oldest = null;
            long oldestAccess = Long.MAX_VALUE;
            for (LinkedHashMap<Object, Entry> entries : maps.values()) {
                if (!entries.isEmpty()) {
                    Entry first = entries.values().iterator().next();
                    if (first.lastAccess <= oldestAccess) {
                        oldestAccess = first.lastAccess;
                        oldest = entries;
                    }
                }
            }
            Iterator<Entry> it = oldest.values().iterator();
            it.next();
            it.remove();
        }
    }

    public synchronized int size() {
        int n = 0;
        for (Map<Object, Entry> entries : maps.values()) {
            n += entries.size();
        }
        return n;
    }

    /**
     * The shard types of one partition in placement order: the primary, then the synchronous and
     * the asynchronous replicas.
     */
    public List<String> shardTypes() {
        List<String> types = new ArrayList<String>();
        types.add("Primary");
        for (int i = 0; i < getReplicas("maxSyncReplicas"); i++) {
            types.add("SynchronousReplica");
        }
        for (int i = 0; i < getReplicas("maxAsyncReplicas"); i++) {
            types.add("AsynchronousReplica");
        }
        return types;
    }
}
