/*
 * Rewrites JDBC-style SQL into bindable text in a single pass over its characters, tracking
 * whether the scan is inside a quoted span.
 */
package com.ibm.pdq.tools.internal.binder;

/**
 * Turns the SQL of a captured statement into the text the database binds.
 */
public class BindUtils {

    /**
     * Replaces each parameter marker '?' outside string literals and delimited identifiers with
     * the host variable and indicator pair the binder declares for it: the n-th marker (from 0)
     * becomes ":H:H". The host variable names come from the statement's host variable info, so
     * the text only marks the positions.
     */
    public String parseSQLTextForDB2(String sql) {
        StringBuilder sb = new StringBuilder(sql.length() + 16);
        // Holds the quote character that opened the current literal or delimited identifier, or 0
        // outside one.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Inside quotes everything is copied and only the same quote character closes the
            // span, so a doubled '' closes and at once reopens it, and the state stays right.
            if (0 != quote) {
                if (c == quote) {
                    quote = 0;
                }
                sb.append(c);
            }
            else if (c == '\'' || c == '"') {
                quote = c;
                sb.append(c);
            }
            else if (c == '?') {
                // Example: "SELECT 'a?', ? FROM T" becomes "SELECT 'a?', :H:H FROM T".
                sb.append(":H:H");
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
