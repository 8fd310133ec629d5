/*
 * Looks up settings in layers. getProperty tries system properties, then the global
 * pdq.properties, which is loaded lazily once. getPropertyInteger parses either those or a given
 * Properties object. getAppSpecificProperties loads the application files fresh on every call.
 */
package com.ibm.pdq.runtime.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The pdq.* settings. A system property wins over the global file pdq.properties found on the
 * class path. Application-specific settings come from pdq.appwide.properties and, for a named
 * data source, pdq.&lt;name&gt;.properties, found through the application's class loader.
 */
public class DataProperties {

    /**
     * Checked once, when the class initializes. FileLoader reads it to decide whether to run
     * privileged.
     */
    @SuppressWarnings("removal")
    public static final boolean runningUnderSecurityManager_ = null != System.getSecurityManager();

    private static Properties globalProperties_ = null;

    /**
     * Synchronized so concurrent first calls load the file only once. Later calls return the
     * cached object, so edits to the file after that point are not seen.
     */
    private static synchronized Properties getGlobalProperties() {
        if (null == globalProperties_) {
            globalProperties_ = new Properties();
            load(globalProperties_, DataProperties.class.getClassLoader(), "pdq.properties");
        }
        return globalProperties_;
    }

    private static void load(Properties properties, ClassLoader cl, String resourceName) {
        // Classes loaded by the bootstrap loader report a null class loader, so the system loader
        // is used instead.
        if (null == cl) {
            cl = ClassLoader.getSystemClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(resourceName)) {
            if (null != in) {
                properties.load(in);
            }
        }
        catch (IOException e) {
            // an unreadable file gives no settings
        }
    }

    /**
     * The value of the setting name, or null when it is not set.
     */
    public static String getProperty(String name) {
        String value = System.getProperty(name);
        return null != value ? value : getGlobalProperties().getProperty(name);
    }

    /**
     * The integer value of name, read from properties or, when properties is null, from the
     * global settings; 1 when it is not set or not a number.
     */
    public static int getPropertyInteger(Properties properties, String name) {
        String value = null == properties ? getProperty(name) : properties.getProperty(name);
        try {
            // Trims before parsing, so " 5 " gives 5. With a non-null properties object, neither
            // system properties nor pdq.properties are consulted.
            return null == value ? 1 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    public static Properties getAppSpecificProperties(ClassLoader cl, String dataSourceName) {
        Properties properties = new Properties();
        load(properties, cl, "pdq.appwide.properties");
        if (null != dataSourceName) {
            // Loaded after the appwide file into the same object, so its values replace appwide
            // ones: x=1 there and x=2 here gives 2.
            load(properties, cl, "pdq." + dataSourceName + ".properties");
        }
        return properties;
    }
}
