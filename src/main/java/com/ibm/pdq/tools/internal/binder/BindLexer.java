/*
 * Trims the SQL and strips at most one trailing semicolon: "SELECT 1 ; " gives "SELECT 1" and
 * "a;;" gives "a;", while SQL without one comes back as passed, blanks included.
 */
package com.ibm.pdq.tools.internal.binder;

/**
 * Lexical helpers for the SQL text the binder binds.
 */
public class BindLexer {

    /**
     * The SQL without a trailing ';' (and the blanks around it).
     */
    public static String removeFinalSemicolon(String sql) {
        if (null == sql) {
            return null;
        }
        String trimmed = sql.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : sql;
    }
}
