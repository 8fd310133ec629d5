// Stand-in for the grid's host blocking listener: told when a host gets blocked.
package com.ibm.ws.objectgrid.security.block;

public interface HostBlockedListener {
    void hostBlocked(String blockedHost, long hostBlockedTime);
}
