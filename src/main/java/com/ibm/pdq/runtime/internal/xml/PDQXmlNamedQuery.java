/*
 * Holds a named query with its name and where it is defined, a class or a file plus line and
 * column, and renders it as a namedQuery XML element.
 */
package com.ibm.pdq.runtime.internal.xml;

public class PDQXmlNamedQuery implements XmlExporter
{    
	
	protected String name_;
	protected String definedInClass_; 
	protected String definedInFile_;
	protected Integer line_;
	protected Integer column_;
	
	public PDQXmlNamedQuery() {
		
	}
	
    /**
     * Only one location element is written: definedInClass wins when both are set, and when
     * neither is set the element holds just the name. Line and column become attributes of that
     * element, the location name is its text, and it is closed on the same line.
     */
    public String getXml(int indentSpace) 
    {
      XmlBuf buf = new XmlBuf(indentSpace);
    
      buf.startElement("namedQuery");
      buf.addElement("name", name_);
      if (definedInClass_ != null) {
    	  buf.startElement("definedInClass");
    	  buf.addAttrib("line", line_);
    	  buf.addAttrib("column", column_);
    	  buf.addText(definedInClass_);
    	  buf.endElementSameLine();
      } else if (definedInFile_ != null) {
    	  buf.startElement("definedInFile");
    	  buf.addAttrib("line", line_);
    	  buf.addAttrib("column", column_);
    	  buf.addText(definedInFile_);
    	  buf.endElementSameLine();
      }
      buf.endElement();
      
      return buf.toString();
    } 
    
    public Integer getColumn() {
		return column_;
	}

	public void setColumn(Integer column) {
		column_ = column;
	}

	public Integer getLine() {
		return line_;
	}

	public void setLine(Integer line) {
		line_ = line;
	}
	
	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	public String getDefinedInClass() {
		return definedInClass_;
	}

	public void setDefinedInClass(String definedInClass) {
		definedInClass_ = definedInClass;
	}

	public String getDefinedInFile() {
		return definedInFile_;
	}

	public void setDefinedInFile(String definedInFile) {
		definedInFile_ = definedInFile;
	}
  
}
