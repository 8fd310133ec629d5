package com.ibm.pdq.runtime.internal.proxy;

/**
 * Marks the invocation handlers that stand behind the JDBC proxies of the runtime.
 */
public interface PDQProxy
{
}
