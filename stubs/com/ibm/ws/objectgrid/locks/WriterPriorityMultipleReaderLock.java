// Stand-in for the data grid's writer-priority read/write lock: many readers or one writer, and a
// waiting writer keeps new readers out. Built on java.util.concurrent's fair ReentrantReadWriteLock.
package com.ibm.ws.objectgrid.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WriterPriorityMultipleReaderLock implements RWLock {
    private final String name;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    private WriterPriorityMultipleReaderLock(String name) {
        this.name = name;
    }

    public static RWLock createRWLock(String name) {
        return new WriterPriorityMultipleReaderLock(name);
    }

    public void startReading() {
        lock.readLock().lock();
    }

    public void stopReading() {
        lock.readLock().unlock();
    }

    public void startWriting() {
        lock.writeLock().lock();
    }

    public void stopWriting() {
        lock.writeLock().unlock();
    }

    public String toString() {
        return name + lock;
    }
}
