// Stand-in for the web runtime's persistent zone store contract (the zero.* host, which can't be had):
// GlobalContext passes each write to a global zone that has a store (keys relative to the zone).
package zero.core.context.zones;

public interface ZoneStore {
    /** oldvalue is Context.NO_VALUE when the key is new. */
    boolean store(String key, Object value, Object oldvalue);

    boolean delete(String key);
}
