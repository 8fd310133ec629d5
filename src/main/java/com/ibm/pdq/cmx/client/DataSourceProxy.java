package com.ibm.pdq.cmx.client;

/**
 * A proxy standing between an application and its data source.
 */
public interface DataSourceProxy
{
}
