// Stand-in for the web runtime's persistent zone handler (the zero.* host, which can't be had):
// names the zone ("/appliance") whose writes a ZoneStore receives.
package zero.core.context.zones;

public class PersistentZoneHandler {
    private final String name;

    public PersistentZoneHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
