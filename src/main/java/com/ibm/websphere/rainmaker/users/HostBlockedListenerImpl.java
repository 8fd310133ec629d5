/*
 * Reacts to a blocked host by emailing the administrator a localised notice that names the blocked
 * host, the time of the block, this server's host name and the application. The recipient address
 * comes from global configuration, checked under storage first and then under appliance. No mail
 * is sent if both are missing or blank. Any failure while building or sending the mail is logged
 * as a warning and not rethrown, so the code that reported the block carries on.
 */
package com.ibm.websphere.rainmaker.users;

import com.ibm.websphere.rainmaker.core.SMTPSender;
import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.objectgrid.security.block.HostBlockedListener;
import com.ibm.ws.xsa.common.HostUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class HostBlockedListenerImpl implements HostBlockedListener {

    /**
     * Read once at class load, so a configuration name set later is not seen.
     */
    private final static String APPLICATION = (String) GlobalContext.zget("/config/name");
    private final static String HOST_NAME = HostUtils.getPrettyHostNameFromProc();
    private final static String CLASS_NAME = HostBlockedListenerImpl.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    @Override
    public void hostBlocked(String blockedHost, long hostBlockedTime) {
        try {
            /*
             * Create email notification
             * Retrieve admin email address
             */
            String adminEmail = (String) GlobalContext.zget("/storage/rainmaker/mail/sender");
            if (adminEmail == null) {
                adminEmail = (String) GlobalContext.zget("/appliance/rainmaker/mail/sender");
            }
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "hostBlocked", "Found admin email address: " + adminEmail);
            // A null or whitespace-only address skips the mail entirely; only the FINER log above
            // records what was found.
            if (adminEmail != null && !adminEmail.trim().isEmpty()) {
                String lang = (String) GlobalContext.zget("/user/lang");
                String subject = MessageUtils.message(lang, "RM10720");
                // Formatted with the JVM default locale and time zone, not with the user's lang.
                String blockedTime = SimpleDateFormat.getDateTimeInstance().format(new Date(hostBlockedTime));
                StringBuffer buf = new StringBuffer();
                // each new insert is put in front of the previous ones
                List msgInserts = new ArrayList();
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_1")).append("\n\n");
                msgInserts.add(blockedHost);
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_2", msgInserts)).append('\n');
                msgInserts.add(0, blockedTime);
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_3", msgInserts)).append("\n\n");
                msgInserts.add(0, HOST_NAME);
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_4", msgInserts)).append('\n');
                msgInserts.add(0, APPLICATION);
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_5", msgInserts)).append("\n\n");
                buf.append(MessageUtils.message(lang, "HOST_BLOCKED_6")).append('\n');

                SMTPSender.sendEmailToAdmin(adminEmail, subject, buf.toString());

                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "hostBlocked", "Sent email to " + adminEmail);
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "hostBlocked", "Subject: " + subject);
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "hostBlocked", "Content: " + buf.toString());
                }
            }

        } catch (Throwable t) {
            // Catching Throwable, errors included, keeps a mail problem from reaching the
            // listener's caller.
            LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "hostBlocked", "Failed to send out notification email. ", t);
        }
    }
}
