/*
 * Shared audit logger named "audit", created when the class loads.
 */
package com.ibm.websphere.rainmaker.auditing;

public class AuditLoggerHelper {
	public static AuditLogger alogger = AuditLogger.getAuditLogger("");
}
