package com.ibm.websphere.rainmaker.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;

/**
 * Messages are cached in GlobalContext under /tmp/messages/<locale>/<id>. The cache is filled
 * lazily on the first lookup, and /tmp/messages/initialized records that this has happened.
 */
public class MessageUtils {
	private final static String CLASS_NAME = MessageUtils.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * loads files of form <LANG_CODE>.properties from appBasePath/app/messages
	 * 
	 * @param appBasePath
	 *            as a string (e.g. "/public/lib/xsa.admin")
	 * @throws IOException 
	 */
	protected static void _addMessages(String appBasePath) throws IOException {
		File messagesDir = new File(appBasePath.toString(), "app/messages");
		if (!messagesDir.exists()) {
			return;
		}
		String[] messagesDirContents = messagesDir.list();
		if (messagesDirContents != null) {
			for (String fileName : messagesDirContents) {
				if (fileName.endsWith(".properties")) {
					Properties msgs = new Properties();
					FileInputStream fi = null;
					try {
						File f = new File(messagesDir, fileName);
						fi = new FileInputStream(f);
						msgs.load(fi);
						// The locale code is the file name up to its first dot. For example,
						// "zh_TW.properties" gives "zh_TW", but "en.v2.properties" gives "en". A
						// later file with the same code overwrites keys that are already cached.
						String localeCode = fileName.substring(0,
								fileName.indexOf("."));
						for (Map.Entry<Object, Object> e : msgs.entrySet()) {
							GlobalContext
									.zput("/tmp/messages/" + localeCode + "/"
											+ e.getKey(), e.getValue());
						}
					} 
					finally {
						// The stream is closed even when load or zput throws. The IOException
						// still propagates and stops loading the remaining files.
						if (fi != null) {
							fi.close();
						}
					}
				}
			}
		}
	}

	protected static void _initializeMessages() throws IOException {
		// load all messages for dependencies
		@SuppressWarnings("unchecked")
		List<String> dependencies = (List<String>) GlobalContext
				.zget("/config/dependencies");
		// "/config/dependencies" must hold a list. If it is null, this loop throws
		// NullPointerException.
		for (String dependency : dependencies) {
			// e.g. /public/lib/xsa.core
			String dependencyLocation = (String) GlobalContext
					.zget("/config/dependencies/" + dependency);

			_addMessages(dependencyLocation);
		}
		
		// load the app messages
		String binariesRoot = (String) GlobalContext
				.zget("/config/rainmaker/binaries/root");
		File messagesDir = new File(binariesRoot + "/xsa.admin/app/messages");
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "_initializeMessages",
					"message file path: " + binariesRoot
							+ "/xsa.admin/app/messages");
		}
		// listFiles returns null when the directory is missing or is not a directory. In that case
		// the fixed default list below is used.
		File[] messageFiles = messagesDir.listFiles();
		String supportedLanguages = "";
		String app = "";
		boolean message_files = false;
		if (messageFiles != null) {
			for (int i = 0; i < messageFiles.length; i++) {
				if (messageFiles[i].isFile()
						&& messageFiles[i].getName().contains(".properties")) {
					// separate from the previously added language
					if (message_files) {
						supportedLanguages += ",";
					}
					app = messageFiles[i].getName();
					// The language is the name before ".properties", cut at the first underscore.
					// For example, "pt_BR.properties" gives "pt". Both "zh_CN" and "zh_TW" give
					// "zh", so the list can contain repeats such as "en,zh,zh".
					app = app.substring(0, app.indexOf(".properties"));
					if (app.contains("_")) {
						app = app.substring(0, app.indexOf("_"));
					}
					supportedLanguages += app;
					message_files = true;
				}
			}
			GlobalContext
					.zput("/tmp/messages/supportedLanguages", supportedLanguages);

		} else { // Default to 10 languages that we have
			GlobalContext
					.zput("/tmp/messages/supportedLanguages",
							"de,en,es,fr,it,ja,ko,pt,ru,zh");
		}
		// Calling this again re-reads every file and overwrites keys with the same name. Keys that
		// were cached earlier are never removed.
		GlobalContext.zput("/tmp/messages/initialized", true);
	}

	public static String getCountryFromLocale(Locale locale) {
		return locale.getCountry();
	}

	public static String getCountryFromLocale(Map<String, String> map) {
		return map.get("country");
	}

	public static String getLanguageFromLocale(Locale locale) {
		return getLanguage(locale.getLanguage(),
				getCountryFromLocale(locale));
	}

	public static String getLanguageFromLocale(Map<String, String> map) {
		return getLanguage(map.get("language"), getCountryFromLocale(map));
	}

	/**
	 * A null or unsupported language falls back to "en". Only "zh" gets a country suffix, for
	 * example ("zh","tw") gives "zh_TW" and ("zh",null) gives "zh_CN".
	 */
	public static String getLanguage(String language, String country) {
		String supportedLanguages = (String) GlobalContext.zget(
				"/tmp/messages/supportedLanguages", "");
		String[] supportedLangs = supportedLanguages.split(",");
		boolean found = false;
		for (int i = 0; i < supportedLangs.length; i++) {
			if (language != null && language.equals(supportedLangs[i])) {
				found = true;
			}
		}
		if (!found) {
			language = "en";
		} else if (language.equals("zh")) {
			if (country != null) {
				language += "_" + country.toUpperCase();
			} else
				language += "_CN";
		}
		return language;

	}

	public static boolean isMessage(String message) {
		// The whole string must match: "RM", exactly five digits, and optionally one parenthesised
		// tail. For example, RM12345 and RM12345("a","b") both match.
		Pattern p = Pattern.compile("RM\\d{5}(\\(.*\\))?");
		Matcher m = p.matcher(message);
		return m.matches();
	}

	public static String message(boolean _finalLanguage, String messageId,
			List<String> substitutions) throws IOException {
		return message(getLanguageFromLocale(Locale.getDefault()), messageId,
				substitutions);
	}

	public static String message(String messageId, List<String> substitutions)
			throws IOException {
		return message(getLanguageFromLocale(Locale.getDefault()), messageId,
				substitutions);
	}

	public static String message(String localeCode, String messageId)
			throws IOException {
		return message(localeCode, messageId, new ArrayList<String>());
	}

	public static String message(String localeCode, String messageId,
			List<String> substitutions) throws IOException {
		// Lookup order: the requested locale, then a reload if reloadOnLookupFailure is set, then
		// "en", and finally the id itself with substitutions applied. A null locale is treated as
		// "en". A null id returns null.
		boolean initialized = (Boolean) GlobalContext.zget(
				"/tmp/messages/initialized", false);
		if (localeCode == null)
			localeCode = "en";
		if (messageId == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(
						Level.FINE,
						CLASS_NAME,
						"message",
						"A null message ID was received by this method. Cannot provide a message with a null message ID.");
			}
			return null;
		}
		if (!initialized) {
			_initializeMessages();
		}
		// An id from messageForLater is looked up without its parenthesised values.
		String lookupId = messageId.replaceFirst("^(RM\\d{5})\\(.*\\)$", "$1");
		String retVal = (String) GlobalContext.zget("/tmp/messages/"
				+ localeCode + "/" + lookupId);
		// If we couldn't find the message and we are set to re-initialize on
		// failure
		// then re-read all the messages
		if (retVal == null
				&& ((Boolean) GlobalContext.zget(
						"/config/rainmaker/messages/reloadOnLookupFailure",
						false)).booleanValue()) {
			_initializeMessages();
		}
		retVal = (String) GlobalContext.zget("/tmp/messages/" + localeCode
				+ "/" + lookupId);
		if (retVal == null) {
			if ("en".equals(localeCode)) {
				return substituteVariablesInMessage(messageId, substitutions);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "message",
							"Untranslated message: " + messageId);
				}
				retVal = (String) GlobalContext.zget("/tmp/messages" + "/en/"
						+ lookupId);
				if (retVal == null) {
					return substituteVariablesInMessage(messageId,
							substitutions);
				}
			}
		}
		if (messageId.indexOf("(") != -1) {
			String pattern = "^(RM\\d{5})\\((.*)\\)$";
			Pattern r = Pattern.compile(pattern);
			Matcher m = r.matcher(messageId);
			if (m.matches()) {
				// now get the comma separated list of formatted replacement
				// text.
				StringTokenizer st = new StringTokenizer(m.group(2), ",");
				List<String> substitute = new ArrayList<String>();
				String t = null;
				while (st.hasMoreTokens()) {
					// each entry will be in the format "<some text>"
					t = st.nextToken();
					substitute.add(URLDecoder.decode(
							t.substring(1, t.length() - 1), "UTF-8"));
				}
				substitutions = substitute;
			}
		}
		// Now process the substitutions list and substitute any RM messages
		// with their
		// resource value.
		Pattern p = Pattern.compile("^RM\\d{5}");
		// An entry that is exactly a bare id such as RM00042 is translated recursively in the same
		// locale. Null entries are dropped, which shifts the index of every later value.
		if (substitutions != null && substitutions.size() > 0) {
			List<String> substituteMessages = new ArrayList<String>();
			for (String entry : substitutions) {
				if (entry != null) {
					Matcher mx = p.matcher(entry);
					if (entry.startsWith("RM") && mx.matches()) {
						substituteMessages
								.add(message(localeCode, entry));
					} else {
						substituteMessages.add(entry);
					}
				}
			}
			// Now make the list of substituteMessages list the one that is
			// passed into the substitute.
			substitutions = substituteMessages;
		}
		return substituteVariablesInMessage(retVal, substitutions);
	}

	/**
	 * Replaces both {n} and ${n} with the n-th value, counting from 0. A backslash and "$" are
	 * escaped because replaceAll reads them in the replacement as an escape and a group reference.
	 */
	private static String substituteVariablesInMessage(String retVal,
			List<String> substitutions) {
		if (substitutions != null) {
			for (int index = 0; index < substitutions.size(); index++) {
				String substitution = substitutions.get(index);
				// preSub is used to re-escape any characters.
				String preSub = substitution.replace("\\", "\\\\").replace("$", "\\$").replace("^",
						"\\^");
				retVal = retVal.replaceAll("(\\$)?\\{" + index + "\\}", preSub);
			}
		}
		return retVal;
	}

	public static String translateField(Map<String, String> map, String key)
			throws IOException {
		return translateField(map, key, null);
	}

	public static String translateField(Map<String, String> map, String key,
			String defaultKey) throws IOException {

		// The session's /user/lang takes precedence over the JVM default locale.
		String lang = (String) GlobalContext.zget("/user/lang");
		if (lang == null) {
			lang = getLanguageFromLocale(Locale.getDefault());
		}
		String retVal = map.get(key);
		if (retVal != null && isMessage(retVal)) {
			retVal = message(lang, retVal);
		}
		// If the key has no value, the fallback is the raw value of defaultKey, which is not
		// translated.
		if (retVal == null) {
			return map.get(defaultKey);
		}
		return retVal;

	}

	/**
	 * This method is used to get a message whose parameter substitution happens
	 * later. The parms are stuck to the message. The result has the format
	 * RMXXXXX("value1","value2",...,"valueN"), where each value is URL-encoded
	 * as UTF-8 and enclosed in double quotes. The () are literals and NOT
	 * delimiters in a regex sense. The message() implementation looks for this
	 * pattern to break it apart and decode the values again.
	 * 
	 * @param message
	 * @throws UnsupportedEncodingException
	 */
	public static String messageForLater(String message)
			throws UnsupportedEncodingException {
		return messageForLater(message, new String[0]);
	}

	/**
	 * Example: ("RM00001", {"a b","x,y"}) gives RM00001("a+b","x%2Cy"). URLDecoder in message()
	 * turns "+" back into a space. A null or empty array returns the message unchanged.
	 */
	public static String messageForLater(String message, String[] valuesM)
			throws UnsupportedEncodingException {
		if (valuesM == null) {
			return message;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(message);
		String sep = "(";
		for (Object o : valuesM) {
			String value = URLEncoder.encode(o.toString(), "UTF-8");
			builder.append(sep);// put in the separator.
			sep = ",";
			// wrap in double quotes to indicate this is a string and support
			// spaces in values.
			builder.append("\"" + value + "\"");
		}
		// close the "(" opened by the first value; with no values the id stays bare.
		if (valuesM.length > 0) {
			builder.append(")");
		}
		return builder.toString();
	}

	/**
	 * Returns every cached message for one prefix, keyed by id. For example, prefix "fr" maps each
	 * id to its French text.
	 */
	public static Map<String, String> messagesToMap(String prefix_key)
			throws IOException {
		boolean initialized = (Boolean) GlobalContext.zget(
				"/tmp/messages/initialized", false);
		if (!initialized) {
			_initializeMessages();
		}
		Map<String, String> map = new HashMap<String, String>();
		List<String> list = GlobalContext.zlist("/tmp/messages/" + prefix_key,
				false);
		if (list != null) {
			for (String key : list) {
				map.put(key,
						(String) GlobalContext.zget("/tmp/messages/"
								+ prefix_key + "/" + key));
			}
		}
		return map;
	}
}
