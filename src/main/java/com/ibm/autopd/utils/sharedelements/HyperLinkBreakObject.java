/*
 * Holds the offsets of one line produced by HyperLinkTextUtils.breakLabel. Because end is
 * exclusive, text.substring(getStart(), getEnd()) gives that line's characters.
 */
package com.ibm.autopd.utils.sharedelements;

/**
 * One line of a broken label: the characters from start (inclusive) to end (exclusive) of the
 * label text.
 */
public class HyperLinkBreakObject {

    private int start;
    private int end;

    public HyperLinkBreakObject(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() { return start; }
    public int getEnd() { return end; }
}
