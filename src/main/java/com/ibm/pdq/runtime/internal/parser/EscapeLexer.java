/*
 * A tokenizer with one shared read position. hasMoreTokensRecognizeDoubleQuotedStrings skips
 * delimiters and should precede each getUpToNextNotInQuotedStringOrRemainder call; otherwise a
 * piece that starts at a delimiter comes back empty. Each get call moves the position past the
 * piece it returns.
 */
package com.ibm.pdq.runtime.internal.parser;

/**
 * Splits a line into pieces at delimiter characters that are outside double-quoted strings. When
 * escaping is on, a backslash makes the next character literal: it neither delimits nor opens or
 * closes a quoted string. The backslash itself is kept.
 */
public class EscapeLexer {

    private final String text_;
    private final boolean escape_;
    private int position_ = 0;

    public EscapeLexer(String text, boolean escape) {
        text_ = text;
        escape_ = escape;
    }

    /**
     * Skips the delimiters at the current position and tells whether any text is left.
     */
    public boolean hasMoreTokensRecognizeDoubleQuotedStrings(String delimiters) {
        // Quotes are not considered here; only the characters in delimiters are skipped.
        while (position_ < text_.length() && delimiters.indexOf(text_.charAt(position_)) >= 0) {
            position_++;
        }
        return position_ < text_.length();
    }

    /**
     * The text from the current position up to the next delimiter1 or delimiter2 outside a
     * double-quoted string, or the rest of the text when there is none. The delimiter is consumed
     * and, with keepDelimiter, returned at the end of the piece. With removeDoubleQuotes the
     * quotes that enclose strings are left out.
     */
    public String getUpToNextNotInQuotedStringOrRemainder(char delimiter1, char delimiter2, boolean removeDoubleQuotes, boolean keepDelimiter) {
        StringBuilder sb = new StringBuilder();
        // The quote state starts fresh on every call, so an unclosed quote runs to the end of the
        // text.
        boolean inQuotes = false;
        while (position_ < text_.length()) {
            char c = text_.charAt(position_++);
            // A backslash at the very end has nothing to escape and is handled as an ordinary
            // character.
            if (escape_ && c == '\\' && position_ < text_.length()) {
                sb.append(c).append(text_.charAt(position_++));
                continue;
            }
            if (c == '"') {
                inQuotes = !inQuotes;
                if (!removeDoubleQuotes) {
                    sb.append(c);
                }
                continue;
            }
            // Example: for the text a "b,c",d with delimiter ',' and removeDoubleQuotes, the first
            // call gives a b,c and the next call gives d.
            if (!inQuotes && (c == delimiter1 || c == delimiter2)) {
                if (keepDelimiter) {
                    sb.append(c);
                }
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
