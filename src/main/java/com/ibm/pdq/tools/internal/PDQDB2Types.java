/*
 * Answers type questions for the tools from database type numbers. Every check first reduces a
 * number to its even code, so nullable and non-nullable forms behave alike. Column elements from a
 * parsed capture file are checked by turning their jdbcType attribute, a type name, into a number
 * through XmlTags.
 */
package com.ibm.pdq.tools.internal;

import com.ibm.pdq.runtime.internal.xml.XmlTags;

import java.sql.Types;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Database type numbers (the SQLDA type codes, odd for the nullable form) and what the tools need to
 * know about them.
 */
public class PDQDB2Types {

    /**
     * Whether a type number is a LOB (BLOB, CLOB, DBCLOB or their locators) or XML.
     */
    private static boolean isLobOrXml(int db2Type) {
        // Example: 409 becomes 408 and counts; codes outside the list, including 0 for an unknown
        // name, do not.
        switch (db2Type & ~1) {
            case 404: case 408: case 412: case 960: case 964: case 968: case 988:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether any column element of a capture file's resultSetMetadata is of a LOB or XML type.
     * A null list has none.
     */
    public static boolean doColumnsContainLobOrXml(NodeList columns) {
        if (null != columns) {
            for (int i = 0; i < columns.getLength(); i++) {
                // Each node must be an Element or the cast fails. A missing attribute reads as an
                // empty string and gives 0, and names only yield table codes, so here just BLOB,
                // CLOB, DBCLOB and XML can match.
                if (isLobOrXml(XmlTags.getDB2TypeNumberFromDB2Name(((Element) columns.item(i)).getAttribute("jdbcType")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether any of the database type numbers is of a LOB or XML type. A null array has none.
     */
    public static boolean doColumnsContainLobOrXml(int[] db2Types) {
        if (null != db2Types) {
            for (int db2Type : db2Types) {
                if (isLobOrXml(db2Type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The java.sql.Types value of a database type number. Character types with CCSID 65535 hold bit
     * data and map to the binary types.
     */
    public static int mapDB2DataTypeToJDBCType(boolean isDescribed, int db2Type, long length, int ccsid) {
        // Only CCSID 65535 counts as bit data, and it changes only the character codes below.
        boolean bitData = 65535 == ccsid;
        switch (db2Type & ~1) {
            case 384: return Types.DATE;
            case 388: return Types.TIME;
            case 392: return Types.TIMESTAMP;
            case 404: case 960: return Types.BLOB;
            case 408: case 412: case 964: case 968: return Types.CLOB;
            // Codes 464, 468 and 472 map like 448, 452 and 456; for example, 449 with CCSID 65535
            // gives VARBINARY.
            case 448: case 464: return bitData ? Types.VARBINARY : Types.VARCHAR;
            case 452: case 468: return bitData ? Types.BINARY : Types.CHAR;
            case 456: case 472: return bitData ? Types.LONGVARBINARY : Types.LONGVARCHAR;
            // The length picks the precision: 4 gives REAL, and any other length, such as 8, gives
            // DOUBLE.
            case 480: return 4 == length ? Types.REAL : Types.DOUBLE;
            case 484: return Types.DECIMAL;
            case 492: return Types.BIGINT;
            case 496: return Types.INTEGER;
            case 500: return Types.SMALLINT;
            case 904: return Types.ROWID;
            case 908: return Types.VARBINARY;
            case 912: return Types.BINARY;
            case 988: return Types.SQLXML;
            case 996: return Types.DECIMAL;
            default: return Types.OTHER;
        }
    }
}
