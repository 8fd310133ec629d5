/*
 * Two strings that the parser sets from databaseProductName and databaseProductVersion, written
 * back as a database element by getXml.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The database a capture was made against.
 */
public class PDQXmlDatabase implements XmlExporter {

    private String databaseProductName_;
    private String databaseProductVersion_;

    public void setDatabaseProductName(String databaseProductName) {
        databaseProductName_ = databaseProductName;
    }

    public void setDatabaseProductVersion(String databaseProductVersion) {
        databaseProductVersion_ = databaseProductVersion;
    }

    public String getXml(int indentSpaces) {
        XmlBuf buf = new XmlBuf(indentSpaces);
        buf.startElement("database");
        // Fields never set are passed as they are, so addElement can receive null.
        buf.addElement("databaseProductName", databaseProductName_);
        buf.addElement("databaseProductVersion", databaseProductVersion_);
        buf.endElement();
        return buf.toString();
    }
}
