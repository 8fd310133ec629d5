/*
 * Builds and sends one plain text UTF-8 message per call through a new mail session. The session
 * is set up from the config each time, so config changes apply to the next mail. Sending fails
 * with MessagingException when no host is configured.
 */
package com.ibm.websphere.rainmaker.core;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import zero.core.context.GlobalContext;

/**
 * Sends plain text mail through the SMTP host in config (/config/connection/defaults/smtp/hostname,
 * port /config/connection/defaults/smtp/port, 25 when unset).
 */
public class SMTPSender {

	/**
	 * The appliance's mail sender address: the storage setting first, then the appliance setting.
	 */
	public static String getSender() {
		String sender = (String) GlobalContext.zget("/storage/rainmaker/mail/sender");
		return (sender != null) ? sender : (String) GlobalContext.zget("/appliance/rainmaker/mail/sender");
	}

	/**
	 * Mails destination from the appliance's sender address.
	 */
	public static void sendEmail(String destination, String subject, String body) throws MessagingException {
		// getSender may return null, and send then leaves the From header unset.
		send(getSender(), destination, subject, body);
	}

	/**
	 * Mails the admin, who is also the sender.
	 */
	public static void sendEmailToAdmin(String adminEmail, String subject, String body) throws MessagingException {
		// The admin address is both the From and the To address.
		send(adminEmail, adminEmail, subject, body);
	}

	private static void send(String from, String to, String subject, String body) throws MessagingException {
		String host = (String) GlobalContext.zget("/config/connection/defaults/smtp/hostname");
		// Checked before any message is built, so nothing is sent without a host.
		if (host == null) {
			throw new MessagingException("no SMTP host configured");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// The port may be stored as a number or as text; String.valueOf gives the text the mail
		// properties expect.
		props.put("mail.smtp.port", String.valueOf(GlobalContext.zget("/config/connection/defaults/smtp/port", 25)));
		// Both timeouts are in milliseconds, so a silent host fails the send after 10 seconds
		// instead of blocking the caller.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		if (from != null) {
			message.setFrom(new InternetAddress(from));
		}
		// InternetAddress.parse accepts a comma-separated list, so one destination string can name
		// several recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		Transport.send(message);
	}
}
