/*
 * Makes the admin user's password on the appliance match the encrypted password stored under the
 * watched key. Adding or updating the key calls validateCurrentSetting. That method decrypts the
 * stored value with the collective secret key and tries an appliance login with it, and when the
 * login fails it sets the appliance password to the decrypted one. Both the username and the
 * password bindings are static, so every instance shares them.
 */
package com.ibm.ws.xsa.app;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xsa.config.notification.Listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import rainmaker.setup.SetupTasks;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.encryption.SecretToken;
import zero.groovy.bindings.PasswordBindings;

public class ApplianceUserListener implements Listener {

    private static final String CLASS_NAME = ApplianceUserListener.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * One bindings object, shared by all instances, performs both the login check and the password
     * change.
     */
    private static PasswordBindings passwordBindings = new PasswordBindings();

    /**
     * Stays null when the message lookup fails, and that null is then passed as the username to
     * login and change-password.
     */
    private static String adminUsername = null;

    static {

        // attempt to load the admin username which will be used to log into the appliance
        try {
            // The username comes from a localized message, looked up once when the class loads.
            adminUsername = MessageUtils.message("en", "RM02009");
        }
        catch (Exception e) {
            // value not found, the username stays null
        }

    }

    protected void validateCurrentSetting(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateCurrentSetting", key);
        }

        // A key that has been removed is skipped, so keyDeleted needs no logic of its own.
        if (GlobalContext.zcontains(key)) {

            // Nothing happens unless the code runs on an appliance.
            if (SetupTasks.onAppliance()) {

                String encryptedPassword = (String) GlobalContext.zget(key);

                try {

                    // get the secret key
                    String secret = (String) GlobalContext.zget("/config/security/collectiveSecretKey");

                    // The stored value is ciphertext, which the collective secret key decrypts; a
                    // wrong key or damaged value throws and ends up in the catch below.
                    String password = SecretToken.decryptString(secret, encryptedPassword);

                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateCurrentSetting", "attempting to login with current password");
                    }

                    // login
                    boolean ok = (Boolean) passwordBindings.applianceLogin(adminUsername, password);

                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateCurrentSetting", "login with current password result -->" + ok);
                    }

                    // A successful login means the passwords already match, so the change is made
                    // only when they differ.
                    if (!ok) {
                        // the adminUser password on the appliance does not match the stored one,
                        // so set the appliance password to the stored one
                        if (logger.isLoggable(Level.FINE)) {
                            LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateCurrentSetting", "changing password -->" + ok);
                        }

                        passwordBindings.applianceChangePassword(adminUsername, password);
                    }

                }
                catch (Throwable e) {
                    // Catching Throwable means no failure, including a ClassCastException from the
                    // Boolean cast, ever reaches the notifier; it is only logged at SEVERE.
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateCurrentSetting", "exception occured during validation of adminUser", e);
                }

            }

        }
    }

    @Override
    public void keyAdded(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "keyAdded", key);
        }
        validateCurrentSetting(key);

    }

    @Override
    public void keyDeleted(final String key) {
    // do nothing

    }

    @Override
    public void valueUpdated(final String key) {

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "valueUpdated", key);
        }
        validateCurrentSetting(key);

    }

}
