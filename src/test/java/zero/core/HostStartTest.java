package zero.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HostStartTest {

    @Test
    void unroutedPathIs404() throws Exception {
        HostTestSupport.start();
        assertEquals(DaemonManager.State.STARTED, DaemonManager.getState());
        assertEquals(404, HostTestSupport.http("GET", "/no/such/route", null).status);
    }
}
