/*
 * At request start, picks the user's language and country and stores them in GlobalContext under
 * /user/lang and /user/Country. An existing language value is left untouched. Otherwise it takes
 * the first client locale whose language has a messages properties file. If none does, it falls
 * back to the JVM default locale.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * Handle requests to set language based on Accept-Language headers.
 * 
 */
public class SetLanguageHandler {
	private static final String CLASS_NAME = SetLanguageHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static String langURI = "/user/lang";
	private static String countryURI = "/user/Country";
	/**
	 * Set language.
	 * 
	 */
	public void onRequestBegin() {
		String methodName = "onRequestBegin";
		
		// If language is already set, just return
		Object obj = GlobalContext.zget(langURI);
		// Any stored language, whatever its value, ends the method, so the country is not
		// rewritten either.
		if (obj != null) {
			return;
		}
		
		String lang = null;
		String country = null;
		
		// See if the client wants a specific language
		List posixLocales = (List)GlobalContext.zget("/request/locales");
		if(logger.isLoggable(Level.FINEST)) {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "Client sent the following locale options: {0}", new Object[] {posixLocales});
		}
		boolean gotLocaleMatch = false;
		if ((posixLocales != null) && (posixLocales.size() > 0)) {
			// The client's order decides: the first locale with a matching file wins. Only the
			// language forms the file name, so the country never affects the match. Example:
			// locales fr-CA then de, with app/messages/fr.properties present, give lang "fr" and
			// country "CA".
			for (Iterator iterator = posixLocales.iterator(); iterator.hasNext();) {
				HashMap posixLocale = (HashMap)iterator.next();
				lang = MessageUtils.getLanguageFromLocale(posixLocale);
				country = MessageUtils.getCountryFromLocale(posixLocale);
				
				String filename = "app/messages/" + lang + ".properties";
				if(logger.isLoggable(Level.FINEST)) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "Searching for message files named ${0}...", new Object[] {filename});
				}
	            File mapFile = VDirectory.getVFile(filename, null);
	            if (mapFile.exists()) {
					if(logger.isLoggable(Level.FINEST)) {
						LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "Found a match - selecting locale based on file ${0}.", new Object[] {mapFile.getPath()});
					}
	               GlobalContext.zput(langURI, lang);
	               GlobalContext.zput(countryURI, country);
	               gotLocaleMatch = true;
	               break;
	            }
			}
		}
		
		// If no match, set default lang
		if(!gotLocaleMatch) {
			// Used when the locale list is null or empty, or when no file matched; this overwrites
			// the lang and country left over from the loop.
			Locale defaultLocale = Locale.getDefault();
			lang = MessageUtils.getLanguageFromLocale(defaultLocale);
			country = MessageUtils.getCountryFromLocale(defaultLocale);
			GlobalContext.zput(langURI, lang);
			GlobalContext.zput(countryURI, country);
		}
		// Traces the final choice, whether it came from a client locale or from the default.
		if(logger.isLoggable(Level.FINEST)) {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "The client's locale is ${0} / ${1}.", new Object[] {lang, country});
		}
	}
}
