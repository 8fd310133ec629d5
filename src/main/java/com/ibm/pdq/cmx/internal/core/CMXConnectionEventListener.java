/*
 * Callback that ConnectionImpl invokes on its reader thread when the link ends without a local
 * close.
 */
package com.ibm.pdq.cmx.internal.core;

/**
 * Notified when a CMX connection is closed by the far end or fails.
 */
public interface CMXConnectionEventListener
{
	public void connectionClosed(CMXConnection connection);
}
