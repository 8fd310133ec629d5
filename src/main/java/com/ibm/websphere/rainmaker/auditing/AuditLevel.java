package com.ibm.websphere.rainmaker.auditing;

import java.util.logging.Level;

public class AuditLevel extends Level {
	private static final long serialVersionUID = -2321334663197860100L;
	
	public static final String STRING_AUDIT_LEVEL = "AUDIT";
	/**
	 * The value is SEVERE plus 100, which is 1100. Audit records therefore pass any logger or
	 * handler set to SEVERE or lower.
	 */
	public static final Level AUDIT = new AuditLevel(STRING_AUDIT_LEVEL, SEVERE.intValue() + 100);
	
	/**
     * The constructor of a customized java logging level
     *
     * @param name	name of the logging level
     * @param value	value of the logging level
     */
	public AuditLevel(String name, int value) {
		super(name, value);
	}
	
	/**
	 * The default constructor of the audit logging level
	 */
	public AuditLevel(){
		super(STRING_AUDIT_LEVEL, SEVERE.intValue() + 100);
	}

}
