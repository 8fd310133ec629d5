/*
 * Turns a label with simple link markup into display pieces in three steps. getHyperLinkTextTokens
 * strips the markup into plain and link tokens, generateUILabel joins their texts, and breakLabel
 * cuts the joined text into lines. Line offsets count characters of the joined token texts, so
 * getHyperLinkTextSubTokens can map each line back to the token pieces it covers while keeping
 * each piece's address.
 */
package com.ibm.autopd.utils.sharedelements;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a label into plain text and hyperlink tokens and breaks it into lines. A hyperlink is
 * written as &lt;a href="url"&gt;text&lt;/a&gt;; &lt;p&gt; and &lt;br&gt; start a new line and
 * other markup is dropped.
 */
public class HyperLinkTextUtils {

    /** A piece of a label: its shown text and, for a hyperlink, the address it opens. */
    public static class Token {
        private String text;
        private String url;

        public Token(String text, String url) {
            this.text = text;
            this.url = url;
        }

        public String getText() { return text; }
        /** The address, or null for plain text. */
        public String getUrl() { return url; }
    }

    /**
     * Group 1 is the href value without its quotes, and group 2 is the link's inner markup. The
     * lazy match ends at the first closing tag, and DOTALL lets a link span several lines.
     */
    private static final Pattern LINK = Pattern.compile(
        "<a\\s+[^>]*?href\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>(.*?)</a\\s*>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BREAK = Pattern.compile("<\\s*(p|br)\\s*/?\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** @return the label's tokens (Token objects) in order */
    public static Vector getHyperLinkTextTokens(String label) {
        Vector tokens = new Vector();
        if (label == null) {
            return tokens;
        }
        Matcher m = LINK.matcher(label);
        int pos = 0;
        // The text before each link becomes a plain token and the link becomes a linked one. pos
        // then moves past the match, so the tail after the last link is added below.
        while (m.find()) {
            addToken(tokens, label.substring(pos, m.start()), null);
            addToken(tokens, m.group(2), m.group(1));
            pos = m.end();
        }
        addToken(tokens, label.substring(pos), null);
        return tokens;
    }

    private static void addToken(Vector tokens, String markup, String url) {
        // Breaks are turned into newlines before the other tags are stripped; in the reverse order
        // a p or br tag would vanish without leaving a line break. Empty results, such as the text
        // between two adjacent links, add no token.
        String text = TAG.matcher(BREAK.matcher(markup).replaceAll("\n")).replaceAll("");
        if (text.length() > 0) {
            tokens.add(new Token(text, url));
        }
    }

    /** @return the text the tokens show, without markup */
    public static String generateUILabel(Vector tokens) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            sb.append(((Token) tokens.elementAt(i)).getText());
        }
        return sb.toString();
    }

    /**
     * Breaks text into lines of at most lineLength characters, at spaces where possible and at
     * every line break.
     * @return HyperLinkBreakObject positions of the lines, in order
     */
    public static Vector breakLabel(String text, int lineLength) {
        Vector lines = new Vector();
        int start = 0;
        // Example with lineLength 8 on "hello world foo": the first pass breaks at the space at 5,
        // giving (0,5). The next breaks at 11, giving (6,11). Then "foo" fits, giving (12,15).
        while (start < text.length()) {
            int nl = text.indexOf('\n', start);
            int lineEnd = (nl < 0) ? text.length() : nl;
            while (start < lineEnd && text.charAt(start) == ' ') {
                start++;
            }
            while (start < lineEnd) {
                int end = lineEnd;
                int next = lineEnd;
                // Only an overlong line is cut. The cut falls at the last space within lineLength
                // characters if one lies after start, otherwise hard at lineLength, so
                // "abcdefghij" with 4 gives (0,4), (4,8) and (8,10).
                if (lineEnd - start > lineLength) {
                    int space = text.lastIndexOf(' ', start + lineLength);
                    if (space > start) {
                        end = space;
                        next = space + 1;
                    } else {
                        end = start + lineLength;
                        next = end;
                    }
                }
                lines.add(new HyperLinkBreakObject(start, end));
                start = next;
                while (start < lineEnd && text.charAt(start) == ' ') {
                    start++;
                }
            }
            // Skips the newline itself, so an empty line between two newlines adds no entry.
            start = lineEnd + 1;
        }
        return lines;
    }

    /** @return the parts of the tokens that cover the characters from start to end of their text */
    public static Vector getHyperLinkTextSubTokens(Vector tokens, int start, int end) {
        Vector sub = new Vector();
        int pos = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = (Token) tokens.elementAt(i);
            int tEnd = pos + t.getText().length();
            // Clips the range to this token's span. For example, tokens "Go to " and linked "docs"
            // with the range 3 to 8 give "to " as plain text and "do" as a link.
            int from = Math.max(start, pos);
            int to = Math.min(end, tEnd);
            if (from < to) {
                sub.add(new Token(t.getText().substring(from - pos, to - pos), t.getUrl()));
            }
            pos = tEnd;
        }
        return sub;
    }
}
