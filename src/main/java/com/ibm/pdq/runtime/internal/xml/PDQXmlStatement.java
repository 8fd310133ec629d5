/*
 * Holds one captured statement and renders it as a statement element. The attributes map becomes
 * the element's attributes, the descriptor is nested one level deeper, and the metadata text is
 * copied in after it. Callers fill the map through getAttributes and set both parts before calling
 * getXml.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A statement of a capture file: its attributes (id, sectionNumber, ...), its descriptor and its
 * statementMetadata, which is kept as the XML text read.
 */
public class PDQXmlStatement implements XmlExporter {

    /**
     * LinkedHashMap keeps insertion order, so getXml writes the attributes in the order they were
     * put; an entry with a null value is dropped by addAttrib.
     */
    private final Map<String, String> attributes_ = new LinkedHashMap<String, String>();
    private PDQXmlStatementDescriptor statementDescriptor_;
    private String statementMetadataXml_;

    public Map<String, String> getAttributes() {
        return attributes_;
    }

    public PDQXmlStatementDescriptor getPDQXmlStatementDescriptor() {
        return statementDescriptor_;
    }

    public void setPDQXmlStatementDescriptor(PDQXmlStatementDescriptor statementDescriptor) {
        statementDescriptor_ = statementDescriptor;
    }

    public void setStatementMetadataXml(String statementMetadataXml) {
        statementMetadataXml_ = statementMetadataXml;
    }

    public String getXml(int indentSpaces) {
        XmlBuf buf = new XmlBuf(indentSpaces);
        buf.startElement("statement");
        for (Map.Entry<String, String> attribute : attributes_.entrySet()) {
            buf.addAttrib(attribute.getKey(), attribute.getValue());
        }
        buf.addBranch(statementDescriptor_);
        // Goes in as is on a new line and is never escaped, so it must already be well-formed XML;
        // null adds nothing.
        buf.addRaw(statementMetadataXml_);
        buf.endElement();
        return buf.toString();
    }
}
