/*
 * Models the connection part of a capture document. init copies the user name and URL from JDBC
 * DatabaseMetaData, or the setters fill them. getXml then writes a connection element whose url
 * child comes from four regex helpers that split a jdbc:db2 URL into host, port, database name and
 * properties. Each helper must match the whole stored URL and returns null when the URL is null or
 * has another shape.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDQXmlConnection implements XmlExporter
{	
	private String connectionURL_;
	private String connectionUserName_;
	private String connectionSchema_;
	
    /**
     * Writes the raw URL as urlString and also its parsed pieces under url; any piece a helper
     * cannot find is handed to XmlBuf as null.
     */
    public String getXml(int indentSpace)
    {
      XmlBuf buf = new XmlBuf(indentSpace);

      buf.startElement("connection");
      buf.addElement("urlString", connectionURL_);
      buf.startElement("url");
      buf.addElement("ipName",getIpName());
      buf.addElement("port", getPort());
      buf.addElement("databaseName",getDbName());
      buf.addElement("properties",getProperties());
      buf.endElement();
      buf.addElement("connectionUserName",connectionUserName_);
      buf.endElement();
      
      return buf.toString();
    }
    
    private String getIpName(){
        if(this.connectionURL_ ==null) return null;
        Pattern p = Pattern.compile("jdbc:db2://(.*?):.*?/.*");
        Matcher m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }
        p = Pattern.compile("jdbc:db2://(.*?)/.*");
        m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }
        return null;
    }
    
    private String getPort(){
        if(this.connectionURL_ ==null) return null;
        Pattern p = Pattern.compile("jdbc:db2://.*?:(.*?)/.*");
        Matcher m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }
        return null;       
    }
    
    private String getDbName(){
        if(this.connectionURL_ ==null) return null;
        Pattern p = Pattern.compile("jdbc:db2://.*?/(.*?):.*");
        Matcher m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }
        p = Pattern.compile("jdbc:db2://.*?/(.*?)");
        m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }
        return null;        
    }
    
    private String getProperties(){
        if(this.connectionURL_ ==null) return null;
        Pattern p = Pattern.compile("jdbc:db2://.*?/.*?:(.*?)");
        Matcher m = p.matcher(this.connectionURL_);
        if (m.matches()) {
            return m.group(1);
        }       
        return null;        
    }
    
    
    /**
     * Sets only the user name and URL; the schema keeps whatever value it had.
     */
    public void init(DatabaseMetaData md) throws SQLException
    {
      this.connectionUserName_ = md.getUserName();
      this.connectionURL_ = md.getURL();
    }

    public String getConnectionURL() {
      return connectionURL_;
    }

    public void setConnectionURL(String connectionURL) {
      this.connectionURL_ = connectionURL;
    }

    public String getConnectionUserName() {
      return connectionUserName_;
    }

    public void setConnectionUserName(String connectionUserName) {
      this.connectionUserName_ = connectionUserName;
    }

    public String getConnectionSchema() {
      return connectionSchema_;
    }

    public void setConnectionSchema(String connectionSchema) {
      this.connectionSchema_ = connectionSchema;
    }

}
