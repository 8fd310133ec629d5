/*
 * Holds, unchanged after construction, the attributes and trace elements of one statement from the
 * merged file, so Merge can compare a newly read statement against it; the constructor sets every
 * field once and the getters only read them back.
 */
package com.ibm.pdq.tools.internal.binder;

import org.w3c.dom.Element;

/**
 * What Merge keeps of a statement already in the merged file: the attributes it compares and the
 * trace elements. An absent attribute is held as "".
 */
public class MergeStatementInfo {

    private final String cursorName_;
    /**
     * The DOM elements are kept by reference, not copied, so changes made to those nodes elsewhere
     * show through the getters, and the elements stay tied to their owning document.
     */
    private final Element defTraceInfo_;
    private final Element exeTraceInfo_;
    private final String paramType_;
    private final String allowStaticRowSetCursors_;
    private final String isBindable_;

    public MergeStatementInfo(String cursorName, Element defTraceInfo, Element exeTraceInfo, String paramType, String allowStaticRowSetCursors, String isBindable) {
        cursorName_ = cursorName;
        defTraceInfo_ = defTraceInfo;
        exeTraceInfo_ = exeTraceInfo;
        paramType_ = paramType;
        allowStaticRowSetCursors_ = allowStaticRowSetCursors;
        isBindable_ = isBindable;
    }

    public String getCursorName() {
        return cursorName_;
    }

    public Element getDefTraceInfo() {
        return defTraceInfo_;
    }

    public Element getExeTraceInfo() {
        return exeTraceInfo_;
    }

    public String getParamType() {
        return paramType_;
    }

    public String getAllowStaticRowSetCursors() {
        return allowStaticRowSetCursors_;
    }

    public String getIsBindable() {
        return isBindable_;
    }
}
