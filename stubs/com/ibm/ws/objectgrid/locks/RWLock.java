// Stand-in for the data grid's internal read/write lock interface (only the members the project calls).
package com.ibm.ws.objectgrid.locks;

public interface RWLock {
    void startReading();

    void stopReading();

    void startWriting();

    void stopWriting();
}
