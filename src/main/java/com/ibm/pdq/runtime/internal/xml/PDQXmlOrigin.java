package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.tools.DataVersion;

public class PDQXmlOrigin implements XmlExporter
{

	private String originType_;
	private PDQXmlOriginEnvironment pDQXmlOriginEnvironment_;
	private String captureRecordXml_;
	
	public String getOriginType() 
	{
		return originType_;
	}

	public void setOriginType(String originType) 
	{
		originType_ = originType;
	}
	
	public PDQXmlOriginEnvironment getPDQXmlOriginEnvironment() 
	{
		return pDQXmlOriginEnvironment_;
	}

	public void setPDQXmlOriginEnvironment(PDQXmlOriginEnvironment xmlOriginEnvironment) 
	{
		pDQXmlOriginEnvironment_ = xmlOriginEnvironment;
	}

	/**
	 * Keeps the captureRecord as the XML text read.
	 */
	public void setCaptureRecordXml(String captureRecordXml)
	{
		captureRecordXml_ = captureRecordXml;
	}

	/**
	 * getXml - XML text representation for the tag 
	 *          and its contained tags.
	 * @param indentSpaces the number of spaces for XML text indentation.
	 */
    public String getXml(int indentSpaces) 
    {
      XmlBuf buf = new XmlBuf(indentSpaces);
      buf.startElement("origin");
      buf.addElement("originType", originType_);
      // The version written is always that of the running product, not any value held by this
      // object.
      buf.addElement("originVersion", DataVersion.getProductNameAndVersion());	  
      // Nests the environment element after originType and originVersion.
      buf.addBranch(pDQXmlOriginEnvironment_);
      buf.addRaw(captureRecordXml_);
      buf.endElement();
      return buf.toString();
    }  
}
