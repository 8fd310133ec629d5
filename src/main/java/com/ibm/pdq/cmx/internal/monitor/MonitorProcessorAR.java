/*
 * Client-side monitor processor, used when connecting to give the processor name and the version
 * to negotiate. It ignores asynchronous messages and returns no reply to requests.
 */
package com.ibm.pdq.cmx.internal.monitor;

import com.ibm.pdq.cmx.internal.core.CMXConnection;
import com.ibm.pdq.cmx.internal.core.Message;
import com.ibm.pdq.cmx.internal.core.ProcessingException;
import com.ibm.pdq.cmx.internal.core.Processor;

/**
 * This is a dummy monitor processor that is used on the client side.
 */
public class MonitorProcessorAR implements Processor {

	public void processAsynchronousMessage(Message request, CMXConnection connection) throws Exception {
	}

	/**
	 * MonitorAgentImpl.getConnection compares the negotiated level against this value.
	 */
	public int getVersion() {
		return Constants.PROCESSOR_VERSION;
	}

	public String getProcessorName() {
		return Constants.PROCESSOR_NAME;
	}

	public Message processRequest(Message request, CMXConnection connection) throws ProcessingException {
		return null;
	}
}
