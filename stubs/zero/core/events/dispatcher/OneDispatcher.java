// Stand-in for the web runtime's single-handler dispatcher (the zero.* host, which can't be had):
// EventEngine.fire stops at the first handler whose conditions hold.
package zero.core.events.dispatcher;

public class OneDispatcher {
    public static final OneDispatcher INSTANCE = new OneDispatcher();
}
