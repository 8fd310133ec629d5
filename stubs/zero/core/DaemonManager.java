// Stand-in for the web runtime's daemon manager (the zero.* host, which can't be had): the host's
// state, and stop/recycle requests passed to the host (zero.core.Main).
package zero.core;

public class DaemonManager {
    public enum State { STOPPED, STARTING, STARTED, STOPPING }

    private static volatile State state = State.STOPPED;

    public static State getState() {
        return state;
    }

    static void setState(State s) {
        state = s;
    }

    /** Stops the host: it stops serving and its JVM may end. */
    public static void stop() {
        Main.stopHost();
    }

    /** Restarts the host in this JVM on its port (fires startDaemon again). */
    public static void requestRecycle() {
        Thread t = new Thread(Main::recycle, "DaemonRecycle");
        t.setDaemon(true);
        t.start();
    }
}
