/*
 * Collects a statement's parameters, either read from JDBC ParameterMetaData by init or added one
 * by one. It exports them as a parameterMetadata XML element, or as a table of ints for building
 * parameter descriptors.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Wrapper around java.sql.ParameterMetaData
 */
public class PDQXmlParameterMetaData implements XmlExporter
{
  private ArrayList<PDQXmlParameter> parameters_ = new ArrayList<PDQXmlParameter>();

  public ArrayList<PDQXmlParameter> getParameters() 
  {
    return parameters_;
  }

  public void setParameters(ArrayList<PDQXmlParameter> parameters) {
    this.parameters_ = parameters;
  }

  public PDQXmlParameter getLast()
  {
    // Needs at least one parameter; on an empty list get(-1) throws IndexOutOfBoundsException.
    return parameters_.get(parameters_.size()-1);
  }
  
  public void add(PDQXmlParameter p)
  {
      parameters_.add(p);
  }
  
  /**
   * Used when creating a ParameterDescriptor from this PDQXmlParameterMetaData.
   * int[0] = jdbcType db2 style (int 700, 701 ...)
   * int[1] = precision 
   * int[2] = scale
   * int[3] = parameter direction 
   * 
   * @return the parameter data, or null if there are no parameters
   */
  public int[][] toIntArray()
  {
	  int numParam = parameters_.size();  
	  if(numParam==0) return null;
	  
	  // Rows are attributes and columns are parameters: two parameters give a 4 by 2 array, with
	  // data[3][1] the mode of the second.
	  int[][] data = new int[4][];
	  for(int i=0;i<4;i++)
	  {
		  data[i] = new int[numParam];
	  }

	  for(int i=0;i<numParam;i++) data[0][i] = parameters_.get(i).getJdbcType();
	  for(int i=0;i<numParam;i++) data[1][i] = parameters_.get(i).getPrecision();
	  for(int i=0;i<numParam;i++) data[2][i] = parameters_.get(i).getScale();
	  for(int i=0;i<numParam;i++) data[3][i] = parameters_.get(i).getParameterMode();

	  return data;
  }
  
  public void init(PreparedStatement pstmt) throws SQLException
  {
    if(pstmt == null) return;
    ParameterMetaData md = pstmt.getParameterMetaData();
    init(md);
  }

  public void init(ParameterMetaData md) throws SQLException 
  {
    // A null metadata object or a count of zero leaves the list unchanged.
    if(md==null ||  md.getParameterCount()<=0) return;
    
    int columnCount = md.getParameterCount();
    
    // JDBC parameter indexes start at 1; new parameters are appended, so calling init twice lists
    // each parameter twice.
    for(int i=1;i<=columnCount; i++)
    {
      PDQXmlParameter param = new PDQXmlParameter();      
      // The JDBC type and type name are turned into a DB2 type number, which toIntArray and getXml
      // later use.
      param.setJdbcType(XmlTags.getDB2TypeNumberFromJdbcType(md.getParameterType(i), md.getParameterTypeName(i)));
      param.setPrecision(md.getPrecision(i));
      param.setScale(md.getScale(i));
      param.setParameterMode(md.getParameterMode(i));
      parameters_.add(param);
    }
  }
  
  public String getXml(int indentSpaces)
  {
    XmlBuf buf = new XmlBuf(indentSpaces);
    buf.startElement("parameterMetadata");
    for(int i=0; i<parameters_.size(); i++)
    {
      buf.addBranch(parameters_.get(i));
    }
    buf.endElement();
    return  buf.toString();
  }
}
