/*
 * Exposes three static test operations (start with a port, perform with an integer id, stop), each
 * handing its arguments unchanged to a private native counterpart with no Java-side checks or
 * state.
 */
package com.ibm.bedrock.services;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.core.BedrockCore;

public class ServicesUtils extends BedrockCore {
    public static int startTest(String testName, int port) throws BedrockException {
        return _startTest(testName, port);
    }
    public static void performTest(String testName, int id) throws BedrockException {
        _performTest(testName, id);
    }
    public static boolean stopTest(String testName) throws BedrockException {
        return _stopTest(testName);
    }
    /**
     * Declared native, so the implementation and any BedrockException it raises come from native
     * code reached through JNI.
     */
    private static native int _startTest(String testName, int port)
    throws BedrockException;

    private static native void _performTest(String testName, int id)
    throws BedrockException;

    private static native boolean _stopTest(String testName)
    throws BedrockException;
}
