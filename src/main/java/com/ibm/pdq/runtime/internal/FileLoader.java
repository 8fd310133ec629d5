/*
 * Runs small File queries through one helper: via AccessController.doPrivileged under a security
 * manager, otherwise directly. Either way, callers get a PrivilegedActionException on failure.
 * binderClassLoader holds a separate value for each thread.
 */
package com.ibm.pdq.runtime.internal;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * File checks that run privileged under a security manager, and the class loader the binder
 * loads capture files and options files through.
 */
public class FileLoader {

    /**
     * The class loader of the current bind; when unset, the context class loader is used.
     */
    public static final ThreadLocal<ClassLoader> binderClassLoader = new ThreadLocal<ClassLoader>();

    public static boolean fileExists(final String fileName) throws PrivilegedActionException {
        return run(new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() {
                return new File(fileName).exists();
            }
        });
    }

    public static long fileLength(final String fileName) throws PrivilegedActionException {
        return run(new PrivilegedExceptionAction<Long>() {
            public Long run() {
                // File.length gives 0 for a missing file, so fileLength alone cannot tell a
                // missing file from an empty one.
                return new File(fileName).length();
            }
        });
    }

    @SuppressWarnings("removal")
    private static <T> T run(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        if (DataProperties.runningUnderSecurityManager_) {
            return AccessController.doPrivileged(action);
        }
        // Without a security manager the action runs directly, and any exception it throws,
        // checked or not, is wrapped in PrivilegedActionException.
        try {
            return action.run();
        }
        catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }
}
