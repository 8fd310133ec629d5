/*
 * Resolves display text from resource bundles and falls back to the key itself, so a missing
 * translation shows the key instead of failing.
 */
package com.ibm.autopd.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up translated strings in the tool's resource bundles.
 */
public class LanguageSupport {

    /**
     * @return the text for key in the named bundle, or key itself when the bundle or the key is
     *         missing
     */
    public static String getTranslatedStr(String key, String bundle) {
        if (key == null || bundle == null) {
            return key;
        }
        try {
            // getBundle uses the default locale. MissingResourceException covers both a missing
            // bundle and a missing key.
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
