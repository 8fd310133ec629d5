/*
 * Accumulates text in a StringBuilder while a stack tracks the open elements and a flag marks a
 * start tag still waiting for '>'. Every content method first closes a pending start tag, so
 * attributes can only follow startElement directly. Start and end calls must pair up, because each
 * end pops the stack.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the XML text of a capture file part: elements, attributes, text and nested parts. Each
 * element starts on a new line, indented two spaces per level below the starting indent. An
 * element with no content is closed as an empty element.
 */
public class XmlBuf {

    private final StringBuilder sb_ = new StringBuilder();
    private final int indentSpaces_;
    private final Deque<String> openElements_ = new ArrayDeque<String>();
    /** The last start tag is still open for attributes. */
    private boolean startTagOpen_ = false;

    public XmlBuf(int indentSpaces) {
        indentSpaces_ = indentSpaces;
    }

    private int currentIndent() {
        // Example: XmlBuf(6) with one open element gives 8, which is also the indent a nested
        // branch receives.
        return indentSpaces_ + 2 * openElements_.size();
    }

    private void newLine(int indent) {
        sb_.append(XmlTags.CRLF);
        for (int i = 0; i < indent; i++) {
            sb_.append(' ');
        }
    }

    private void closeStartTag() {
        if (startTagOpen_) {
            sb_.append('>');
            startTagOpen_ = false;
        }
    }

    public void startElement(String name) {
        closeStartTag();
        // The indent is taken before the push, so a start tag sits at its parent's content level,
        // not one level deeper.
        newLine(currentIndent());
        sb_.append('<').append(name);
        openElements_.push(name);
        startTagOpen_ = true;
    }

    /**
     * Adds an attribute to the element just started; a null value adds nothing.
     */
    public void addAttrib(String name, Object value) {
        if (null != value) {
            // The value is escaped for double quotes. Called after content has been added, the
            // attribute text would land in the content, not in the tag.
            sb_.append(' ').append(name).append("=\"").append(escape(value.toString(), true)).append('"');
        }
    }

    /**
     * Adds an element holding text; a null text adds nothing.
     */
    public void addElement(String name, Object text) {
        if (null != text) {
            startElement(name);
            addText(text.toString());
            endElementSameLine();
        }
    }

    public void addText(String text) {
        closeStartTag();
        // Text follows the start tag with no newline, so short text stays on the tag's line.
        sb_.append(escape(text, false));
    }

    /**
     * Adds XML text that is already formed, such as a part kept as read.
     */
    public void addRaw(String xml) {
        if (null != xml) {
            closeStartTag();
            newLine(currentIndent());
            sb_.append(xml);
        }
    }

    /**
     * Adds a nested part; a null part adds nothing.
     */
    public void addBranch(XmlExporter branch) {
        if (null != branch) {
            closeStartTag();
            // The branch's own XmlBuf begins each element with a newline, so none is added here;
            // the branch gets this buffer's next indent level.
            sb_.append(branch.getXml(currentIndent()));
        }
    }

    /**
     * Ends the current element right after its content.
     */
    public void endElementSameLine() {
        // Popped before the check, so the stack stays in step on both paths; an empty stack makes
        // ArrayDeque.pop throw.
        String name = openElements_.pop();
        if (startTagOpen_) {
            sb_.append("/>");
            startTagOpen_ = false;
        }
        else {
            sb_.append("</").append(name).append('>');
        }
    }

    /**
     * Ends the current element on a line of its own.
     */
    public void endElement() {
        if (startTagOpen_) {
            openElements_.pop();
            sb_.append("/>");
            startTagOpen_ = false;
        }
        else {
            // Popping before newLine puts the end tag at the parent depth, which is its start
            // tag's indent; for example, <a> at 6 with a child at 8 ends with </a> at 6.
            String name = openElements_.pop();
            newLine(currentIndent());
            sb_.append("</").append(name).append('>');
        }
    }

    public static String escape(String text, boolean isAttribute) {
        // text must not be null, since its length is read here.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Quotes are escaped only in attributes, where they would end the value;
                // apostrophes are never escaped, because attributes are always written in double
                // quotes.
                case '"': sb.append(isAttribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return sb_.toString();
    }
}
