/*
 * The object PDQXmlHandler fills while parsing a capture file: a version string, one origin and
 * the statement sets in the order they are added.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A capture file as read: its format version, its origin and its statement sets.
 */
public class PDQXml {

    /**
     * Stays "3" unless the parsed programSet element carries a version attribute.
     */
    private String version_ = "3";
    private PDQXmlOrigin origin_;
    private final List<PDQXmlStatementSet> statementSets_ = new ArrayList<PDQXmlStatementSet>();

    public String getVersion() {
        return version_;
    }

    public void setVersion(String version) {
        version_ = version;
    }

    public PDQXmlOrigin getOrigin() {
        return origin_;
    }

    public void setOrigin(PDQXmlOrigin origin) {
        origin_ = origin;
    }

    public List<PDQXmlStatementSet> getStatementSets() {
        // The list itself is returned, not a copy, so changes made by a caller change this object.
        return statementSets_;
    }

    public void addStatementSet(PDQXmlStatementSet statementSet) {
        statementSets_.add(statementSet);
    }
}
