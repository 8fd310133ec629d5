/*
 * Carries one statement parameter's type, precision, scale and direction and writes them as
 * attributes of a parameter element.
 */
package com.ibm.pdq.runtime.internal.xml;

public class PDQXmlParameter extends PDQXmlDataTypeInfo  implements XmlExporter
{
  private int parameterMode_;  

  public int getParameterMode() 
  {
    return parameterMode_;
  }

  public void setParameterMode(int parameterMode) 
  {
    this.parameterMode_ = parameterMode;
  }


  @Override
  public String getXml(int indentSpaces) 
  {
    XmlBuf buf = new XmlBuf(indentSpaces);
    buf.startElement("parameter");
    buf.addAttrib("jdbcType",XmlTags.getDB2NameFromDB2TypeNumber(jdbcType_));
    buf.addAttrib("precision", Integer.valueOf(precision_));
    buf.addAttrib("scale", Integer.valueOf(scale_));
    // parameterMode_ holds the JDBC ParameterMetaData mode number; XmlTags maps it to a direction
    // name for the XML.
    buf.addAttrib("parameterMode", XmlTags.getParameterDirectionName(parameterMode_));
    buf.endElement();
    return buf.toString();
  }
}
