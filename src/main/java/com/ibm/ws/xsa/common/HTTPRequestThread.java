/*
 * Runs an HTTPRequestRunnable on its own thread and keeps a handle to it so its result can be read
 * after the thread ends.
 */
package com.ibm.ws.xsa.common;

import java.util.List;

public class HTTPRequestThread extends Thread {
	private HTTPRequestRunnable httpRequestRunnable;

	public HTTPRequestThread(HTTPRequestRunnable httpRequestRunnable) {
		super( httpRequestRunnable );
		this.httpRequestRunnable = httpRequestRunnable;
	}
	
	public HTTPRequestRunnable getHttpRequestRunnable() {
		return httpRequestRunnable;
	}
	
	/**
	 * Returns -1 for an empty list; every thread must have finished, because a response map that
	 * is still unset has no code to read.
	 */
	public static int getHighestStatusCode(List<HTTPRequestThread> threads) {
		Integer code;
		Integer largestErrorCode = -1;

		for (HTTPRequestThread thread : threads) {
			code = (Integer)thread.getHttpRequestRunnable().getResponse().get( HTTPUtils.CODE );
			if (code > largestErrorCode)
				largestErrorCode = code;
		}
		return largestErrorCode;
	}
	
}
