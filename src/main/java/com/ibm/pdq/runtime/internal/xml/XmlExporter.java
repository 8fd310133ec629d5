package com.ibm.pdq.runtime.internal.xml;

/**
 * A part of a capture file that writes itself as XML text.
 */
public interface XmlExporter {

    /**
     * The XML text of this part, indented by indentSpaces spaces.
     */
    String getXml(int indentSpaces);
}
