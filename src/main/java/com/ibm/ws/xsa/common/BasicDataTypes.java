/*
 * Formats a timestamp, or the current time when none is given, as a medium-length date and time in
 * the locale taken from the context's /user/lang and /user/country values, falling back to the JVM
 * default locale.
 */
package com.ibm.ws.xsa.common;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import zero.core.context.GlobalContext;

public class BasicDataTypes {
    public static String renderDateTime() {
        return renderDateTime(null);
    }

    public static String renderDateTime(Long timestamp) {
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }
        Date date = new Date(timestamp.longValue());

        String userLang = (String) GlobalContext.zget("/user/lang");
        Locale currentLocale;
        if (userLang != null) {
            // Only the part before the first underscore is kept as the language, so "en_US"
            // becomes "en"; the country is read separately, and when it is absent a language-only
            // locale is used.
            String lang = userLang.split("_")[0];
            String country = (String) GlobalContext.zget("/user/country");

            if (country != null) {
                currentLocale = new Locale(lang, country);
            } else {
                currentLocale = new Locale(lang);
            }
        } else {
            currentLocale = Locale.getDefault();
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale);

        return dateFormat.format(date);
    }
}
