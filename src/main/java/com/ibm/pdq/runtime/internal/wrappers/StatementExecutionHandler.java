/*
 * Holds the static filterComments, which strips SQL comments in a single left-to-right pass.
 */
package com.ibm.pdq.runtime.internal.wrappers;

/**
 * Executes a statement on behalf of the capture runtime.
 */
public interface StatementExecutionHandler {

    /**
     * The SQL without its comments: "--" comments to the end of the line and block comments, but
     * not text inside string literals or delimited identifiers. With trim, the result is trimmed.
     */
    public static String filterComments(String sql, boolean trim) {
        if (null == sql) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                // a doubled quote continues the literal
                while (end != -1 && end + 1 < n && sql.charAt(end + 1) == c) {
                    // For 'it''s' the first closing quote found is doubled, so the search resumes
                    // after the pair and finds the real closing quote.
                    end = sql.indexOf(c, end + 2);
                }
                end = (end == -1) ? n : end + 1;
                sb.append(sql, i, end);
                i = end;
            }
            else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                // i stops on the newline, so it is kept: "a -- x\nb" becomes "a \nb".
                i = (end == -1) ? n : end;
            }
            else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = (end == -1) ? n : end + 2;
                sb.append(' ');
            }
            else {
                sb.append(c);
                i++;
            }
        }
        // trim removes the spaces at either end, such as the one a leading block comment leaves.
        return trim ? sb.toString().trim() : sb.toString();
    }
}
