/*
 * Sets the JVM-wide default time zone from a time zone key supplied by the caller. Two static
 * tables map keys to Java time zone IDs, one used when BedrockUtils.isBedrock() is true and one
 * otherwise. setTimeZone looks the key up in the chosen table and passes the ID to
 * TimeZone.getTimeZone. The tables take their values from the shared string fields, so an ID is
 * written once and reused by both key sets.
 */
package com.ibm.websphere.rainmaker.appliance;

import com.ibm.bedrock.BedrockUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("nls")
public class TimeZoneUtils {
	/**
	 * The field names are used as they stand; only the values matter, as the IDs handed to
	 * TimeZone.getTimeZone, and some differ from the name, for example AST4ADT holds
	 * "Atlantic/Bermuda".
	 */
	private static String HST10  ="HST";
	private static String AKST9AKDT  ="US/Alaska";
	private static String PST8PDT  ="PST8PDT";
	private static String MST7MDT  ="MST7MDT";
	private static String CST6CDT  ="CST6CDT";
	private static String EST5EDT  ="EST5EDT";
	private static String AST4ADT  ="Atlantic/Bermuda";
	private static String UTC  ="UTC";
	private static String GMT0BST  ="Europe/London";
	private static String CET1CEST  ="CET";
	private static String EET2EEST ="EET";
	private static String AST3  ="Europe/Moscow";
	private static String KRT5  ="Asia/Karachi";
	private static String IST530  ="IST";
	private static String NOVST6NOVDT  ="Asia/Novosibirsk";
	private static String CST8  ="Asia/Shanghai";
	private static String WST8WDT  ="Australia/West";
	private static String JST9  ="JST";
	private static String CST930CDT  ="Australia/South";
	private static String EST10EDT  ="Australia/Queensland";
	
	/**
	 * Keys are matched exactly and case-sensitively, for example "IST-5:30" yields "IST"; the
	 * table has twenty entries, each with its own ID.
	 */
	private static Map<String, String> jvmTzMapperDeprecated = new HashMap<String, String>();
	static {
		jvmTzMapperDeprecated.put("HST10", HST10);
		jvmTzMapperDeprecated.put("AKST9AKDT", AKST9AKDT);
		jvmTzMapperDeprecated.put("PST8PDT", PST8PDT);
		jvmTzMapperDeprecated.put("MST7MDT", MST7MDT);
		jvmTzMapperDeprecated.put("CST6CDT", CST6CDT);
		jvmTzMapperDeprecated.put("EST5EDT", EST5EDT);
		jvmTzMapperDeprecated.put("AST4ADT", AST4ADT);
		jvmTzMapperDeprecated.put("UTC", UTC);
		jvmTzMapperDeprecated.put("GMT0BST", GMT0BST);
		jvmTzMapperDeprecated.put("CET-1CEST", CET1CEST);
		jvmTzMapperDeprecated.put("EET-2EEST", EET2EEST);
		jvmTzMapperDeprecated.put("AST-3", AST3);
		jvmTzMapperDeprecated.put("KRT-5", KRT5);
		jvmTzMapperDeprecated.put("IST-5:30", IST530);
		jvmTzMapperDeprecated.put("NOVST-6NOVDT", NOVST6NOVDT);
		jvmTzMapperDeprecated.put("CST-8", CST8);
		jvmTzMapperDeprecated.put("WST-8WDT", WST8WDT);
		jvmTzMapperDeprecated.put("JST-9", JST9);
		jvmTzMapperDeprecated.put("CST-9:30CDT", CST930CDT);
		jvmTzMapperDeprecated.put("EST-10EDT", EST10EDT);
	}

	/**
	 * Twenty-one keys: "posix/Europe/Moscow" and "posix/Asia/Baghdad" both yield "Europe/Moscow",
	 * and each other key has its own ID.
	 */
	private static Map<String, String> jvmTzMapperBedrock = new HashMap<String, String>();
	static {
		jvmTzMapperBedrock.put("posix/US/Hawaii", HST10);
		jvmTzMapperBedrock.put("posix/US/Alaska", AKST9AKDT);
		jvmTzMapperBedrock.put("posix/US/Pacific", PST8PDT);
		jvmTzMapperBedrock.put("posix/US/Mountain", MST7MDT);
		jvmTzMapperBedrock.put("posix/CST6CDT", CST6CDT);
		jvmTzMapperBedrock.put("posix/EST5EDT", EST5EDT);
		jvmTzMapperBedrock.put("posix/Canada/Atlantic", AST4ADT);
		jvmTzMapperBedrock.put("posix/UTC", UTC);
		jvmTzMapperBedrock.put("posix/GMT", GMT0BST);
		jvmTzMapperBedrock.put("posix/Europe/Berlin", CET1CEST);
		jvmTzMapperBedrock.put("posix/Europe/Istanbul", EET2EEST);
		jvmTzMapperBedrock.put("posix/Europe/Moscow", AST3);
		jvmTzMapperBedrock.put("posix/Asia/Baghdad", AST3);
		jvmTzMapperBedrock.put("Etc/GMT-5", KRT5);
		jvmTzMapperBedrock.put("posix/Asia/Kolkata", IST530);
		jvmTzMapperBedrock.put("Asia/Almaty", NOVST6NOVDT);
		jvmTzMapperBedrock.put("posix/Asia/Taipei", CST8);
		jvmTzMapperBedrock.put("posix/Australia/Perth", WST8WDT);
		jvmTzMapperBedrock.put("posix/Asia/Tokyo", JST9);
		jvmTzMapperBedrock.put("posix/Australia/Adelaide", CST930CDT);
		jvmTzMapperBedrock.put("posix/Australia/Sydney", EST10EDT);
		
	}

	/**
	 * Example: when isBedrock() is true, "posix/Asia/Tokyo" gives "JST", which becomes the default
	 * for the whole JVM. Keys from the other table are not found, so "JST-9" looks up nothing when
	 * isBedrock() is true.
	 */
	public static void setTimeZone(String timeZoneId) {
		if (BedrockUtils.isBedrock()) {
			TimeZone.setDefault(TimeZone.getTimeZone(jvmTzMapperBedrock.get(timeZoneId)));
		} else {
			TimeZone.setDefault(TimeZone.getTimeZone(jvmTzMapperDeprecated.get(timeZoneId)));
		}
	}
}
