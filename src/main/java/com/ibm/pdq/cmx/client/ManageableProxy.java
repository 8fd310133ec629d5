/*
 * Receives data of a numbered type, together with a flag for whether the proxy is managed.
 */
package com.ibm.pdq.cmx.client;

/**
 * A proxy that accepts data pushed to it by the driver or the application server.
 */
public interface ManageableProxy
{
	public void pushData(int dataType, Object[] data, boolean isManaged);
}
