/*
 * Describes one result-set column: its name and CCSID on top of the inherited type, precision and
 * scale. getXml writes them as attributes of a column element.
 */
package com.ibm.pdq.runtime.internal.xml;

public class PDQXmlRSColumn extends PDQXmlDataTypeInfo  
{
  private int ccsid_;
  private String columnName_;

  public int getCcsid() 
  {
    return ccsid_;
  }

  public void setCcsid(int ccsid) 
  {
    this.ccsid_ = ccsid;
  }

  public String getColumnName() 
  {
    return columnName_;
  }

  /**
   * @param columnName The columnName to set.
   */
  public void setColumnName(String columnName) 
  {
    this.columnName_ = columnName;
  }
  
  @Override
  public String getXml(int indentSpaces) 
  {
    XmlBuf buf = new XmlBuf(indentSpaces);
    buf.startElement("column");
    buf.addAttrib("columnName", columnName_);
    // The stored type number is written as the DB2 type name that XmlTags gives for it.
    buf.addAttrib("jdbcType",XmlTags.getDB2NameFromDB2TypeNumber(jdbcType_));
    buf.addAttrib("precision", Integer.valueOf(precision_));
    buf.addAttrib("scale", Integer.valueOf(scale_));
    buf.addAttrib("ccsid",Integer.valueOf(ccsid_));
    buf.endElement();
    return buf.toString();
  }
}
