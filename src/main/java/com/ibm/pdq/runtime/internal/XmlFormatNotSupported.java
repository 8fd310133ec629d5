/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.ibm.pdq.runtime.internal;

/**
 * Thrown when a capture file's format or version is one this runtime cannot read.
 */
public class XmlFormatNotSupported extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XmlFormatNotSupported(String message) {
        super(message);
    }
}
