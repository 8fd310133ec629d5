/*
 * Mails the configured sender address about a failed log-in and never lets a mail failure reach
 * the caller.
 */
package com.ibm.websphere.rainmaker.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Tells the admin (the appliance's mail sender address) about a failed log-in. Failures to mail
 * are only logged, so the log-in path goes on.
 */
public class SMTPMessageForFailedLoginService {

	private static final String CLASS_NAME = SMTPMessageForFailedLoginService.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public static void emailToAdminUser(String username, String details) {
		String admin = SMTPSender.getSender();
		// With no sender configured, or only blanks, nothing is sent and nothing is logged.
		if (admin == null || admin.trim().isEmpty()) {
			return;
		}
		try {
			SMTPSender.sendEmailToAdmin(admin, "Failed log-in for user " + username, details);
		} catch (Throwable t) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "emailToAdminUser", "Failed to send failed log-in email.", t);
		}
	}
}
