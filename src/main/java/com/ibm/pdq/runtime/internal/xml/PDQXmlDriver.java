/*
 * Two strings that the parser sets from driverName and driverVersion, written back as a driver
 * element by getXml.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The JDBC driver a capture was made with.
 */
public class PDQXmlDriver implements XmlExporter {

    private String driverName_;
    private String driverVersion_;

    public void setDriverName(String driverName) {
        driverName_ = driverName;
    }

    public void setDriverVersion(String driverVersion) {
        driverVersion_ = driverVersion;
    }

    public String getXml(int indentSpaces) {
        XmlBuf buf = new XmlBuf(indentSpaces);
        buf.startElement("driver");
        // An unset field is passed to addElement as null.
        buf.addElement("driverName", driverName_);
        buf.addElement("driverVersion", driverVersion_);
        buf.endElement();
        return buf.toString();
    }
}
