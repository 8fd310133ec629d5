// Stand-in for the application server's first-failure data capture interface.
package com.ibm.ws.ffdc;

public interface FFDCSelfIntrospectable {

    /** Lines describing the object's state, added to an incident report. */
    String[] introspectSelf();
}
