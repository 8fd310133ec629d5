/*
 * Translates between java.sql constants and the text that capture files store, in both directions.
 * Type numbers use two parallel arrays whose indexes pair a number with its name, so both arrays
 * must keep the same length and order. Most of the text readers ignore case and fall back to a
 * default instead of failing.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Locale;

/**
 * The names that capture files use for cursor attributes, parameter modes, booleans and database type
 * numbers (the SQLDA type codes; an odd code is the nullable form of the even one).
 */
public class XmlTags {

    /**
     * Written before each new line of output by XmlBuf and PDQXmlWriter.
     */
    public static final String CRLF = "\r\n";

    private static final int[] DB2_TYPE_NUMBERS = { 384, 388, 392, 404, 408, 412, 448, 452, 456, 464, 468, 472, 480, 484, 492, 496, 500, 904, 908, 912, 988, 996 };
    private static final String[] DB2_TYPE_NAMES = { "DATE", "TIME", "TIMESTAMP", "BLOB", "CLOB", "DBCLOB", "VARCHAR", "CHAR", "LONGVARCHAR", "VARGRAPHIC", "GRAPHIC",
                    "LONGVARGRAPHIC", "DOUBLE", "DECIMAL", "BIGINT", "INTEGER", "SMALLINT", "ROWID", "VARBINARY", "BINARY", "XML", "DECFLOAT" };

    public static String getDB2NameFromDB2TypeNumber(int db2TypeNumber) {
        // Clearing the low bit maps a nullable code to its base; for example, 449 becomes 448,
        // found at index 6, which gives VARCHAR.
        int even = db2TypeNumber & ~1;
        for (int i = 0; i < DB2_TYPE_NUMBERS.length; i++) {
            if (DB2_TYPE_NUMBERS[i] == even) {
                return DB2_TYPE_NAMES[i];
            }
        }
        // Codes not in the table, such as 960, come out as OTHER.
        return "OTHER";
    }

    /**
     * The database type number of a name that getDB2NameFromDB2TypeNumber gives, or 0 for another name.
     */
    public static int getDB2TypeNumberFromDB2Name(String db2TypeName) {
        for (int i = 0; i < DB2_TYPE_NAMES.length; i++) {
            if (DB2_TYPE_NAMES[i].equalsIgnoreCase(db2TypeName)) {
                // Always returns the even code, so a round trip drops the nullable bit: 449 gives
                // VARCHAR, which gives 448.
                return DB2_TYPE_NUMBERS[i];
            }
        }
        return 0;
    }

    /**
     * The database type number for a java.sql.Types value; typeName tells apart the types that
     * share one JDBC type (GRAPHIC, VARGRAPHIC, DBCLOB, DECFLOAT, XML). 0 when none fits.
     */
    public static int getDB2TypeNumberFromJdbcType(int jdbcType, String typeName) {
        // Spaces are removed first, so "LONG VARCHAR" becomes LONGVARCHAR and gives 456 whatever
        // jdbcType says. A null typeName matches nothing, and the switch decides.
        int byName = getDB2TypeNumberFromDB2Name(null == typeName ? null : typeName.replace(" ", ""));
        if (0 != byName) {
            return byName;
        }
        switch (jdbcType) {
            case Types.DATE: return 384;
            case Types.TIME: return 388;
            case Types.TIMESTAMP: return 392;
            case Types.BLOB: case Types.LONGVARBINARY: return 404;
            case Types.CLOB: return 408;
            case Types.VARCHAR: return 448;
            case Types.CHAR: return 452;
            case Types.LONGVARCHAR: return 456;
            // All floating-point kinds share the DOUBLE code.
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return 480;
            case Types.DECIMAL: case Types.NUMERIC: return 484;
            case Types.BIGINT: return 492;
            case Types.INTEGER: return 496;
            // Small integer and boolean kinds all fall back to the SMALLINT code.
            case Types.SMALLINT: case Types.TINYINT: case Types.BIT: case Types.BOOLEAN: return 500;
            case Types.ROWID: return 904;
            case Types.VARBINARY: return 908;
            case Types.BINARY: return 912;
            case Types.SQLXML: return 988;
            default: return 0;
        }
    }

    public static String getParameterDirectionName(int parameterMode) {
        switch (parameterMode) {
            case ParameterMetaData.parameterModeIn: return "IN";
            case ParameterMetaData.parameterModeInOut: return "INOUT";
            case ParameterMetaData.parameterModeOut: return "OUT";
            default: return "UNKNOWN";
        }
    }

    public static String getCursorTypeName(int cursorType) {
        switch (cursorType) {
            case ResultSet.TYPE_SCROLL_INSENSITIVE: return "SCROLL_INSENSITIVE";
            case ResultSet.TYPE_SCROLL_SENSITIVE: return "SCROLL_SENSITIVE";
            // Also covers TYPE_FORWARD_ONLY and any unknown value.
            default: return "FORWARD_ONLY";
        }
    }

    /**
     * FORWARD_ONLY, SCROLL_INSENSITIVE or SCROLL_SENSITIVE (a TYPE_ prefix is allowed); any other
     * value is FORWARD_ONLY.
     */
    public static int getCursorTypeNumber(String cursorType) {
        String name = normalize(cursorType, "TYPE_");
        if ("SCROLL_INSENSITIVE".equals(name)) {
            return ResultSet.TYPE_SCROLL_INSENSITIVE;
        }
        if ("SCROLL_SENSITIVE".equals(name)) {
            return ResultSet.TYPE_SCROLL_SENSITIVE;
        }
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public static String getConcurrencyName(int concurrency) {
        return ResultSet.CONCUR_UPDATABLE == concurrency ? "UPDATABLE" : "READ_ONLY";
    }

    /**
     * READ_ONLY or UPDATABLE (a CONCUR_ prefix is allowed); any other value is READ_ONLY.
     */
    public static int getConcurrencyNumber(String concurrency) {
        return "UPDATABLE".equals(normalize(concurrency, "CONCUR_")) ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
    }

    public static String getHoldabilityName(int holdability) {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT == holdability ? "CLOSE_CURSORS_AT_COMMIT" : "HOLD_CURSORS_OVER_COMMIT";
    }

    /**
     * HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT; any other value holds cursors.
     */
    public static int getHoldabilityNumber(String holdability) {
        // The empty prefix strips nothing, since every name starts with it.
        return "CLOSE_CURSORS_AT_COMMIT".equals(normalize(holdability, "")) ? ResultSet.CLOSE_CURSORS_AT_COMMIT : ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public static String getStringValueOfBoolean(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * "true" or "false" in any case; defaultValue for null or any other text.
     */
    public static boolean getValueOfBoolean(String value, boolean defaultValue) {
        if (null != value) {
            if ("true".equalsIgnoreCase(value.trim())) {
                return true;
            }
            if ("false".equalsIgnoreCase(value.trim())) {
                return false;
            }
        }
        return defaultValue;
    }

    private static String normalize(String value, String prefix) {
        if (null == value) {
            return "";
        }
        String name = value.trim().toUpperCase(Locale.ENGLISH);
        // Upper-casing with an English locale keeps matching independent of the default locale,
        // and only one leading prefix is removed. For example, " type_scroll_sensitive " becomes
        // SCROLL_SENSITIVE; null gives an empty name that matches nothing, so callers return their
        // defaults.
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }
}
