/*
 * Single shared audit file handler, created lazily by the synchronized getHandler and set to the
 * AUDIT level by its constructor.
 */
package com.ibm.websphere.rainmaker.auditing;

import com.ibm.websphere.rainmaker.logging.LogFileHandler;

public class AuditFileHandler extends LogFileHandler {
	private static AuditFileHandler handler = null;
	
	public AuditFileHandler(){
		super();
		
		setLevel(AuditLevel.AUDIT);
	}
	
	/**
	 * Get the only instance of the AuditFileHandler
	 * 
	 * @return
	 */
	public static synchronized AuditFileHandler getHandler(){
		if (handler == null) {
			handler = new AuditFileHandler();
		}
		return handler;
	}
}
