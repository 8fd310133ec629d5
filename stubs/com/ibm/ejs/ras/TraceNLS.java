// Stand-in for the application server's com.ibm.ejs.ras.TraceNLS: resolves a message bundle by name.
package com.ibm.ejs.ras;

import java.util.Locale;
import java.util.ResourceBundle;

public class TraceNLS {

    /** A null locale means the default locale; a missing bundle throws MissingResourceException. */
    public static ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale);
    }
}
