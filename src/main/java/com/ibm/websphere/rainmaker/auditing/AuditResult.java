/*
 * Holds the string values for audit outcomes; the fields are public and not final, so any code can
 * reassign them.
 */
package com.ibm.websphere.rainmaker.auditing;

public class AuditResult {
	public static String SUCCESS = "Success";
	public static String FAILED = "Failed";
	public static String AUTHORIZATION_FAILED = "AuthorizationFailed";
	public static String PASSWORD_INVALID = "PasswordInvalid";
	public static String ACCOUNT_SUSPENDED = "AccountSuspended";
	public static String SESSION_TIMED_OUT = "SessionTimedOut";
	public static String INSUFFICIENT_SPACE = "InsufficientSpace";
	public static String HOST_BLOCKED = "HostBlocked";
}
