/*
 * Groups the driver, database and connection descriptions of a capture origin and nests their XML,
 * in that order, inside an originEnvironment element.
 */
package com.ibm.pdq.runtime.internal.xml;

public class PDQXmlOriginEnvironment implements XmlExporter
{

	private PDQXmlDriver pDQXmlDriver_;
	private PDQXmlDatabase pDQXmlDatabase_;
	private PDQXmlConnection pDQXmlConnection_;
	
	public PDQXmlConnection getPDQXmlConnection() 
	{
		return pDQXmlConnection_;
	}

	public void setPDQXmlConnection(PDQXmlConnection xmlConnection) 
	{
		pDQXmlConnection_ = xmlConnection;
	}
	
	public PDQXmlDatabase getPDQXmlDatabase() 
	{
		return pDQXmlDatabase_;
	}

	public void setPDQXmlDatabase(PDQXmlDatabase xmlDatabase) 
	{
		pDQXmlDatabase_ = xmlDatabase;
	}
	
	public PDQXmlDriver getPDQXmlDriver() 
	{
		return pDQXmlDriver_;
	}

	public void setPDQXmlDriver(PDQXmlDriver xmlDriver) 
	{
		pDQXmlDriver_ = xmlDriver;
	}
	
	/**
	 * getXml - XML text representation for the tag 
	 *          and its contained tags.
	 * @param indentSpaces the number of spaces for XML text indentation.
	 */
  public String getXml(int indentSpaces) 
  {
    // Each child is added through addBranch; the order of the three calls fixes the order of the
    // elements in the output.
    XmlBuf buf = new XmlBuf(indentSpaces);
    buf.startElement("originEnvironment");
    buf.addBranch(pDQXmlDriver_);
    buf.addBranch(pDQXmlDatabase_);
    buf.addBranch(pDQXmlConnection_);
    buf.endElement();
    return buf.toString();
  }  
}
