package com.ibm.websphere.rainmaker.appliance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/** This class provides useful NLS items for cloudburst
 *   Lists the supported locales
 *   Stores and reads the default Locale
 *   Tells whether a default Locale has been stored **/
public class NLSUtils {

	//Populate all the locales that Dp and Cloudburst support
	public static final Locale ENGLISH = Locale.ENGLISH;
	public static final Locale FRENCH = Locale.FRENCH;
	public static final Locale ITALIAN = Locale.ITALIAN;
	public static final Locale SPANISH = new Locale("es");
	public static final Locale GERMAN = Locale.GERMAN;
	public static final Locale JAPANESE = Locale.JAPANESE;
	/**
	 * Portuguese is the Brazilian variant; Spanish carries no country.
	 */
	public static final Locale PORTUGUESE = new Locale("pt", "BR");
	public static final Locale CHINESE_SIMPLIFIED = Locale.SIMPLIFIED_CHINESE;
	public static final Locale CHINESE_TRADITIONAL = Locale.TRADITIONAL_CHINESE;
	public static final Locale KOREAN = Locale.KOREAN;
	
	private static final Locale[] cloudburstLocales = {ENGLISH, FRENCH, ITALIAN, SPANISH, GERMAN,
		JAPANESE, PORTUGUESE, CHINESE_SIMPLIFIED, CHINESE_TRADITIONAL, KOREAN};

	/**
	 * Returns the shared array itself, so a change made by one caller is seen by every later
	 * caller.
	 */
	public static Locale[] getCloudburstLocales(){
		return cloudburstLocales;
	}

	private static final String LOCAL_FILE = "/drouter/local";
	private static final String USER_LOCALE_FILE = "/drouter/local/userLocale.obj";

	/** Write the passed locale to the file in the drouter local partition */
	public static void writeLocale(Locale loc) throws IOException{
		File f;
		// The folder must exist before the stream opens below; an existing file is simply
		// overwritten.
		if(!hasDefault()){
			File folder = new File(LOCAL_FILE);
			folder.mkdirs();
			f = new File(USER_LOCALE_FILE);
			f.createNewFile();
		}
		// The locale is stored with Java serialization, so readLocale must read it back with
		// ObjectInputStream.
		ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(USER_LOCALE_FILE));
		o.writeObject(loc);
		o.close();
	}

	/** Read the locale that is stored in the file in the drouter local partition */
	public static Locale readLocale() throws IOException, ClassNotFoundException {
		// Throws FileNotFoundException when no locale was ever written; check hasDefault first.
		ObjectInputStream oi = new ObjectInputStream(new FileInputStream(USER_LOCALE_FILE));
		Locale ret = (Locale) oi.readObject();
		oi.close();
		return ret;
	}

	/** Has the default locale already been set prior */
	public static boolean hasDefault(){
		 if(new File(USER_LOCALE_FILE).exists()) { 
			 return true;
		 }
		 return false;
	}

}
