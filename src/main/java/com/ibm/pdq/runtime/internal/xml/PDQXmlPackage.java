/*
 * Describes one database package of a statement set and renders it as a package element made only
 * of attributes. Statements are not stored here: getStatements reads them from the parent
 * statement set given through setParentStatementSet, so that call must come first.
 */
package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;

import java.util.ArrayList;

public class PDQXmlPackage implements XmlExporter
{
    private String packageName_;
    private String collectionName_;
    /**
     * Kept as a long and written out as text through StatementDescriptorImpl.getTimestampAsString.
     */
    private long consistencyToken_;
    private String packageVersion_;
    private String bindOptions_;
    /**
     * A package counts as bindable until setBindable(false) is called.
     */
    private boolean bindable_ = true;
    private boolean forceSingleBindIsolation_ = false;
    /**
     * The isDDLPackage attribute as read, or null when there is none.
     */
    private String ddlPackage_;
    private PDQXmlStatementSet   parentStatementSet_;
    
	public void setParentStatementSet(PDQXmlStatementSet parent)
	{
		parentStatementSet_ = parent;
	}
    
	public String getCollectionName() {
		return collectionName_;
	}


	public void setCollectionName(String collectionName) {
		this.collectionName_ = collectionName;
	}


	public long getConsistencyToken() {
		return consistencyToken_;
	}


	public void setConsistencyToken(long consistencyToken) {
		this.consistencyToken_ = consistencyToken;
	}


	public String getPackageName() {
		return packageName_;
	}


	public void setPackageName(String packageName) {
		this.packageName_ = packageName;
	}


	public String getPackageVersion() {
		return packageVersion_;
	}


	public void setPackageVersion(String packageVersion) {
		this.packageVersion_ = packageVersion;
	}

	/**
	 * Returns whatever list the parent set returns, or null before setParentStatementSet has been
	 * called.
	 */
	public ArrayList<PDQXmlStatement> getStatements()
	{
		if (parentStatementSet_ != null)
		{
			return parentStatementSet_.getStatements();
		}
		else
			return null;
	}

	public String getBindOptions() 
	{
		return bindOptions_;
	}

	public void setBindOptions(String bindOptions) 
	{
		this.bindOptions_ = bindOptions;
	}

    /**
     * getXml - XML text representation for the tag and its contained tags.
     * 
     * @param indentSpaces the number of spaces for XML text indentation.
     */
    public String getXml(int indentSpaces) 
    {
        XmlBuf buf = new XmlBuf(indentSpaces);
        buf.startElement("package");
        // Name, version and bind options go in as stored, possibly null.
        buf.addAttrib("name", packageName_);
        buf.addAttrib("consistencyToken", StatementDescriptorImpl.getTimestampAsString(consistencyToken_));
        // A missing collection is written as NULLID rather than left out.
        if (collectionName_ != null)
        	buf.addAttrib("collection", collectionName_);
        else 
        	buf.addAttrib("collection", "NULLID");
        buf.addAttrib("version", packageVersion_);
        buf.addAttrib("bindOptions", bindOptions_);
        // Booleans become the strings true or false, so a package with default flags writes
        // isBindable="true" and forceSingleBindIsolation="false".
        buf.addAttrib("isBindable", Boolean.valueOf(bindable_).toString());
        buf.addAttrib("forceSingleBindIsolation", Boolean.valueOf(forceSingleBindIsolation_).toString());
        // ddlPackage_ is passed through as read, so it is null when the source had no isDDLPackage
        // attribute.
        buf.addAttrib("isDDLPackage", ddlPackage_);
        buf.endElement();
        return buf.toString();
    }

	public boolean isBindable() 
	{
		return bindable_;
	}

	public void setBindable(boolean bindable) 
	{
		this.bindable_ = bindable;
	}

	public boolean isForceSingleBindIsolation() 
	{
		return forceSingleBindIsolation_;
	}

	public void setForceSingleBindIsolation(boolean forceSingleBindIsolation) 
	{
		this.forceSingleBindIsolation_ = forceSingleBindIsolation;
	}

	public void setDDLPackage(String ddlPackage)
	{
		this.ddlPackage_ = ddlPackage;
	}

}
