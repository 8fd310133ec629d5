/*
 * Exposes the internal buffer without copying; only its first size() bytes hold data.
 */
package com.ibm.ws.xsa.app;

import java.io.ByteArrayOutputStream;

public class SimpleByteArrayOutputStream extends ByteArrayOutputStream {
	public byte[] getBytes() {
		return buf;
	}
}
