/*
 * Shared names and defaults for SSL settings: property keys, the default key and trust store paths
 * under the binaries root, and enums for protocols and SP800-131 options with lookup by display
 * string. It also holds a table of the SP800-131 options each protocol permits. Static
 * initialization runs in declaration order: APP_HOME and the store paths are read from
 * GlobalContext once at class load, then the options table is filled and the two default-store
 * messages are replaced by their translations.
 */
package com.ibm.ws.xsa.common;

import com.ibm.websphere.rainmaker.logging.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class SSLConstants {
    public static final String SSL_PROPS_INITIALIZED = "sslPropsInitialized";
    public static final String UPDATE_STORAGE_PROPS = "updateStorageProps";
    public static final String STOP_REMOTE_SERVERS = "stopRemoteServers";

    public static final String ALIASES_OPTIONS = "aliasesOptions";
    public static final String ALIAS = "alias";

    public static final String KEY_STORE = "keyStore";
    public static final String TRUST_STORE = "trustStore";
    public static final String KEY_STORE_PASSWORD = "keyStorePassword";
    public static final String KEY_STORE_TYPE = "keyStoreType";
    public static final String KEY_STORE_CHECK_SUM = "keyStoreCheckSum";
    public static final String KEY_STORE_TIME_STAMP = "keyStoreTimeStamp";
    public static final String TRUST_STORE_PASSWORD = "trustStorePassword";
    public static final String TRUST_STORE_TYPE = "trustStoreType";
    public static final String TRUST_STORE_CHECK_SUM = "trustStoreCheckSum";
    public static final String TRUST_STORE_TIME_STAMP = "trustStoreTimeStamp";
    public static final String PROTOCOL = "protocol";
    public static final String CLIENT_AUTHENTICATION = "clientAuthentication";
    public static final String FIPS = "fips";
    public static final String SP800 = "sp800";
    public static final String SP800_OPTIONS = "sp800Options";
    public static final String SP800_STRICT = "strict";
    public static final String SP800_TRANSITION = "transition";

    /**
     * Not final, because the later static block overwrites it with the translated text. If
     * translation throws IOException, this placeholder remains.
     */
    public static String DEFAULT_KEY_STORE_MESSAGE = "default key store message";
    public static final String REMOTE_APPLIANCE = "remoteAppliance";
    /**
     * Read once at class load, so later changes to the configured root have no effect here. The
     * root must end with a slash; with the default, the key store path is
     * /opt/ibm/xsa/xsa.app/config/xsakeystore.jks.
     */
    public static final String APP_HOME = (String) GlobalContext.zget(
            "/config/rainmaker/binaries/root", "/opt/ibm/xsa/");
    public static final String DEFAULT_KEY_STORE_NAME = APP_HOME
            + "xsa.app/config/xsakeystore.jks";
    public static String DEFAULT_TRUST_STORE_MESSAGE = "default trust store message";
    public static final String DEFAULT_TRUST_STORE_NAME = APP_HOME
            + "xsa.app/config/xsatruststore.jks";

    // temporary directory
    public static final String TEMP_DIR = "/drouter/temporary";

    /**
     * Constants with SP800 capability strings
     */
    public static final String CYPTOGRAPHY_BASIC = "Basic";
    public static final String CYPTOGRAPHY_TLSV1 = "TLSv1";
    public static final String CYPTOGRAPHY_FIPS = "FIPS 140-2";
    public static final String CYPTOGRAPHY_SP800_TRANSITION = "SP800-131a Transition";
    public static final String CYPTOGRAPHY_SP800_TRANSITION_TLSV12 = "SP800-131a Transition with TLSv1.2";
    public static final String CYPTOGRAPHY_SP800_STRICK = "SP800-131a Strict";

    /**
     * Enumeration of Keystore / Truststore types
     *
     */
    public enum StoreType {
        KEY, TRUST
    };

    /**
     * Enumeration of selectable Protocols
     *
     */
    public enum ProtocolType {

        /**
         * Constant names and display strings differ only for TLSv1_2, whose display string is
         * TLSv1.2.
         */
        SSL_TLS("SSL_TLS"), TLS("TLS"), TLSv1("TLSv1"),

        TLSv1_2("TLSv1.2");

        private final String toString;

        /**
         * Tries display strings first, so TLSv1.2 gives TLSv1_2. It then falls back to the
         * constant name, which also accepts TLSv1_2 and throws IllegalArgumentException for
         * anything else. A null name throws NullPointerException.
         */
        public static ProtocolType getValueOf(String name) {

            ProtocolType protocol;

            for (ProtocolType p : ProtocolType.values()) {
                if (name.equals(p.toString())) {
                    return p;
                }
            }

            protocol = ProtocolType.valueOf(name);

            return protocol;

        }

        ProtocolType(String s) {
            toString = s;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Enumeration of selectable SP800 131 options
     * 
     */
    public enum SP800_131Type {
        OFF("Off"), STRICT("Strict"), TRANSITION("Transition");

        private final String toString;

        /**
         * Same lookup order as ProtocolType: Strict matches by display string, STRICT matches by
         * constant name, and strict matches neither and throws.
         */
        public static SP800_131Type getValueOf(String name) {

            SP800_131Type type;

            for (SP800_131Type t : SP800_131Type.values()) {
                if (name.equals(t.toString())) {
                    return t;
                }
            }

            type = SP800_131Type.valueOf(name);

            return type;

        }

        SP800_131Type(String s) {
            toString = s;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * List of possible SP800_131a settings for each protocol
     */
    public static final Map<ProtocolType, List<SP800_131Type>> PROTOCOL_SP800_131_OPTIONS;

    static {

        // Only TLSv1 and TLSv1_2 get entries, so get returns null for SSL_TLS and TLS. Each option
        // list is unmodifiable, but the map itself is a plain HashMap.
        PROTOCOL_SP800_131_OPTIONS = new HashMap<ProtocolType, List<SP800_131Type>>();

        List<SP800_131Type> p;

        p = new ArrayList<SP800_131Type>();

        p.add(SSLConstants.SP800_131Type.OFF);
        p.add(SSLConstants.SP800_131Type.TRANSITION);

        PROTOCOL_SP800_131_OPTIONS.put(ProtocolType.TLSv1,
                Collections.unmodifiableList(p));

        p = new ArrayList<SP800_131Type>();

        p.add(SSLConstants.SP800_131Type.OFF);
        p.add(SSLConstants.SP800_131Type.TRANSITION);
        p.add(SSLConstants.SP800_131Type.STRICT);

        // TLSv1.2 adds STRICT to the OFF and TRANSITION choices offered for TLSv1.
        PROTOCOL_SP800_131_OPTIONS.put(ProtocolType.TLSv1_2,
                Collections.unmodifiableList(p));

    }

    static {
        try {
            // Both lookups use the language at /user/lang as it stands at class load, so these
            // messages do not follow a later language change.
            DEFAULT_KEY_STORE_MESSAGE = MessageUtils.message(
                    (String) GlobalContext.zget("/user/lang"),
                    "ssl.settings.default.key.store.message", null);
        } catch (IOException e) {
        }
        try {
            DEFAULT_TRUST_STORE_MESSAGE = MessageUtils.message(
                    (String) GlobalContext.zget("/user/lang"),
                    "ssl.settings.default.trust.store.message", null);
        } catch (IOException e) {
        }
    }

}
