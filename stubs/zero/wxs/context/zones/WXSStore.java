// Stand-in for the web host's grid-backed persistent zone store (only the members the project calls):
// keeps a serialized copy of each value written to the zone (keys relative to the zone).
package zero.wxs.context.zones;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.zones.GCSerializer;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.ZoneStore;

public class WXSStore implements ZoneStore {
    private final GCSerializer serializer;
    private final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();

    public WXSStore(PersistentZoneHandler config, GCSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public boolean store(String key, Object value, Object oldvalue) throws IllegalStateException {
        try {
            return entries.put(key, serializer.serialize(value)) == null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean delete(String key) {
        return entries.remove(key) != null;
    }
}
