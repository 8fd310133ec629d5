package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.FileLoader;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.XmlFileHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.wrappers.StatementExecutionHandler;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.internal.StatementUtilities;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;

import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a pureXML capture file and turns each bindable package into the parallel arrays
 * BindMetaDataInfo needs for BIND. For each package, bindSectionNum_, bindStatements_,
 * hostVariableInfo_, sqlId_ and originalSqlStmtList_ must grow in step, one entry per bound
 * section. populateData asserts this at the end.
 */
public class ProfilerBinderHelper {

    /**
     * NodeList that contain all the statementSets in the XML file. Each element of the list represent one single package.
     */
    private NodeList statementSetList_ = null;

    private XmlFileHelper xmlHelper_;
    
    /**
     * List of indexes of only those packages that are bindable from the list of statementSets in the XML file.
     */
    private ArrayList<Integer> bindablePkgIndex_ = new ArrayList<Integer>();

    /**
     * List of indexes of all bindable statements in a package.
     */
    private ArrayList<Integer> bindableStmtInPkgList_ = new ArrayList<Integer>();

    /**
     * List of SQL statements as they are in pureXML file, which are to be bound.
     */
    private ArrayList<String> originalSqlStmtList_;

    /**
     * List of SQL statements to be bound.
     */
    private ArrayList<String> bindStatements_;

    /**
     * Array containing the numeric section of each SQL statement to be bound. 
     */
    private ArrayList<Integer> bindSectionNum_;

    /**
     * List of information for each host variable of each SQL statement to be bound.
     */
    private ArrayList<SQLJColumnMetaData> hostVariableInfo_;
    
    /**
     * The binder's connection.
     */
    private DB2Connection bindConn_;

    /** 
     * The pureXML file.
     */
    private File xmlFile_;
    
    
    InputStream xmlInputStream_ = null;
    
    /**
     * The property or bind string stored in PureXML file that contains all options 
     * that PROFILER must bind with.
     */
    private String storedBindOptions_;
    
    /**
     * If true, the PROFILERED statement being processed contains a FOR READ ONLY prepare
     * option and the FOR UPDATE clause should not be added in the DECLARE CURSOR
     * statement that is bound in the package.
     */
    private boolean prepareOptionReadOnly_;
    
    /**
     * List that stores the id of each bindable statement added to package.
     */
    private ArrayList<String> sqlId_;
    
    /**
     * Loads the input xml and collects the indexes of the bindable packages
     */
    public void loadData(ArtifactOptionsSet artifactOptionsSet, BindMetaDataInfo bindMetaDataInfo){
        String requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        boolean foundRequestedBasePackageName = false;
        boolean foundBindablePackage = false;
        
        String xmlfileName = artifactOptionsSet.getArtifactName();
        Element rootElem = null;
        try{
            xmlHelper_ = new XmlFileHelper();
            xmlFile_ = new File(xmlfileName);
            
        // A name that is not an existing file is loaded as a resource through the binder class
        // loader instead. xmlInputStream_ stays null when the file exists.
        if(xmlFile_ ==null || !xmlFile_.exists()){
            try{
                // Under a security manager the resource lookup runs inside doPrivileged.
                if( DataProperties.runningUnderSecurityManager_ ) 
                   xmlInputStream_  = AccessController.doPrivileged( getResourceAsInputStreamUseBinderClassLoaderPriv( xmlfileName ) );
                else
                    xmlInputStream_ = getResourceAsInputStreamUseBinderClassLoader( xmlfileName );
            }catch (Exception ex) {
                throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,Messages.getText("ERR_PROFILER_CAPTURE_FILE_NOT_FOUND",xmlFile_), null, ex, 10505);
            }
        }
        
        
            xmlHelper_.initRootElementForXmlDocument(xmlFile_,xmlInputStream_);
            
            if ((rootElem = xmlHelper_.getRootElement()) != null) {
                Configuration.checkCompatibilityOfXmlForClientOptmizer(rootElem);

                statementSetList_ = rootElem.getElementsByTagName("statementSet");
                if (statementSetList_ != null) {
                    Element pkgElement = null;
                    Element stmtsElement = null;
                    String packageName;
                    int stmtSetLen = statementSetList_.getLength();
                    for (int i = 0; i < stmtSetLen; i++) {
                        pkgElement = (Element) ((Element) statementSetList_.item(i)).getElementsByTagName("package").item(0);
                        stmtsElement = (Element) ((Element) statementSetList_.item(i)).getElementsByTagName("statements").item(0);
                        packageName = pkgElement.getAttribute("name");
                        // A null requested package name selects every package.
                        if ((null == requestedBasePackageName) || requestedBasePackageName.equals(packageName)) {
                            foundRequestedBasePackageName = true;
                            if (pkgElement.getAttribute("isBindable").equalsIgnoreCase("true")) {
                                foundBindablePackage = true;
                                Element secElem = null;
                                String bindableStmt = null;
                                int validStmtCount = 0;
                                NodeList nodeList = stmtsElement.getElementsByTagName("statement");
                                int nlLen = 0;
                                if (nodeList != null)
                                    nlLen = nodeList.getLength();
                                // Stops at the first bindable statement. validStmtCount is only
                                // ever 0 or 1 and just marks that the package has one.
                                for (int j = 0; j < nlLen; j++) {
                                    secElem = (Element) nodeList.item(j);
                                    bindableStmt = ((Element) secElem.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
                                    if (bindableStmt.equalsIgnoreCase("true")) {
                                        validStmtCount++;
                                        break;
                                    }
                                }
                                if (validStmtCount > 0) {
                                    // Stores the position in statementSetList_, which
                                    // loadDataForNextPackage takes back as pkgIndex.
                                    bindablePkgIndex_.add(new Integer(i));
                                }
                            }
                        }
                    }
                }
            }
            // foundRequestedBasePackageName is set even when no matching package is bindable, so
            // the two flags can tell a missing name apart from a package with nothing to bind.
            StaticBinderImpl.addErrorsAndWarningsFromBind(bindMetaDataInfo, xmlfileName, requestedBasePackageName, foundBindablePackage, foundRequestedBasePackageName);
        } catch (SQLException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_IO_XML", xmlfileName), e, 10491);
        }
    }

    /**
     * @param bindMetaDataInfo BindMetaData to be set with information read from PureQuery XML
     * @param pkgIndex index of the node in XML representing the package to be bound
     * @throws SQLException if the statements of the package cannot be processed
     */
    protected void loadDataForNextPackage(BindMetaDataInfo bindMetaDataInfo, int pkgIndex) throws SQLException {

        Element statementSet = (Element) statementSetList_.item(pkgIndex);
        Element pkgNode = (Element)statementSet.getElementsByTagName("package").item(0);
        
        // get package name, collection name and version id's etc. from pkgNode
        String collectionName = pkgNode.getAttribute("collection");
        String rootPkgName = pkgNode.getAttribute("name");
        String version = pkgNode.getAttribute("version");
        String conToken = pkgNode.getAttribute("consistencyToken");
        String isDDLPackage = pkgNode.getAttribute("isDDLPackage");
        storedBindOptions_ = pkgNode.getAttribute("bindOptions");
        
        NodeList stmtNodelist = statementSet.getElementsByTagName("statement");
        String forceSingleBindIsolation = pkgNode.getAttribute("forceSingleBindIsolation");
        // A package with no statement elements leaves bindMetaDataInfo untouched.
        if (stmtNodelist != null && stmtNodelist.getLength() > 0) {
            populateData(bindMetaDataInfo, statementSet);

            //set collection name, package name, version and consistency token.
            bindMetaDataInfo.setCollectionNameFromPdqxmlOrImpl(collectionName);
            bindMetaDataInfo.setRootPkgName(rootPkgName);
            // Boolean.valueOf is true only for "true", ignoring case, so a missing attribute gives
            // false.
            bindMetaDataInfo.setForceSingleBindIsolation(Boolean.valueOf(forceSingleBindIsolation));
            bindMetaDataInfo.validateCollectionAndPackageNameLength(collectionName, rootPkgName);
            
            bindMetaDataInfo.setBindStatements(bindStatements_.toArray(new String[bindStatements_.size()]));
            
            bindMetaDataInfo.setPkgVersion(version);
            bindMetaDataInfo.setIsDDLPackage(Boolean.valueOf(isDDLPackage));

            //Set section number array
            int[] sectionNumArray = new int[bindSectionNum_.size()];
            for (int i = 0; i < sectionNumArray.length; i++) {
                sectionNumArray[i] = (bindSectionNum_.get(i)).intValue();
            }
            
            bindMetaDataInfo.setSectionNumber(sectionNumArray);
            bindMetaDataInfo.setHostVariableInfo(hostVariableInfo_.toArray(new SQLJColumnMetaData[hostVariableInfo_.size()]));
            bindMetaDataInfo.setConsistencyToken(XmlFileHelper.getConsistencyTokenAsByteArray(conToken));

            if(storedBindOptions_ !=null && storedBindOptions_.length() > 0)
                bindMetaDataInfo.setBindOptionsStringFromPureQueryXml(storedBindOptions_);

            bindMetaDataInfo.setOriginalSQLStmtArray_(originalSqlStmtList_.toArray(new String[originalSqlStmtList_.size()]));
            bindMetaDataInfo.setSqlIdArray(sqlId_.toArray(new String[sqlId_.size()]));
        }
    }

    /**
     * @return an ArrayList of the index of bindable packages in the pdq.xml file
     */
    public ArrayList getBindablePkgList() {
        // Returns the live list, not a copy.
        return bindablePkgIndex_;
    }

    private String getBindableSQL(Element stmtElement) {

        String processedSQL = null;
        String prepareSQL = stmtElement.getElementsByTagName("prepareSql").item(0).getTextContent();
        NodeList nl = stmtElement.getElementsByTagName("processedSql");
        // processedSql is used only when present and not blank; otherwise prepareSql is bound.
        // Either way, comments are filtered out.
        if (nl != null && nl.getLength() > 0) {
            if (!nl.item(0).getTextContent().trim().equals(""))
                processedSQL = nl.item(0).getTextContent();
        }
        // Every call appends prepareSql as the original text, so this must be called exactly once
        // per statement to keep originalSqlStmtList_ aligned.
        originalSqlStmtList_.add(prepareSQL);

        if (processedSQL != null)
            return StatementExecutionHandler.filterComments(processedSQL, true);
        else
            return StatementExecutionHandler.filterComments(prepareSQL, true);
    }

    private String getStatementType(Element stmtElement) {
        return stmtElement.getElementsByTagName("statementType").item(0).getTextContent();
    }

    private boolean isBindableStmt(Element stmtElement) {
        Element stmtAttrNode = (Element)stmtElement.getElementsByTagName("statementAttributes").item(0);
        // A missing attribute reads as an empty string and so counts as not bindable.
        String isBindStr = stmtAttrNode.getAttribute("isBindable");
        if (isBindStr.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    private Integer getSectionNumber(Element stmtElement){
        // sectionNumber is required. A missing attribute reads as an empty string and throws
        // NumberFormatException.
        return new Integer(stmtElement.getAttribute("sectionNumber"));
    }
    
    private int getReservedSectionCount(Element stmtElement){
        int reservedSecCount = 0;
        // A missing or empty attribute means no reserved sections. A non-numeric value throws
        // NumberFormatException.
        String reserveSecStr = stmtElement.getAttribute("numReservedSections");
        if(reserveSecStr !=null && reserveSecStr.length() > 0)
           reservedSecCount = Integer.parseInt(reserveSecStr);
        return reservedSecCount;  
    }
    
    private String getSqlID(Element stmtElement){
        return stmtElement.getAttribute("id");
    }
    
    private String getValuefromStatementAttributes(Element stmtElement, String propName){
        
        Element stmtAttrNode = (Element)stmtElement.getElementsByTagName("statementAttributes").item(0);
        // Returns null rather than the empty string DOM gives for a missing attribute, so callers
        // can tell absent from empty.
        if (stmtAttrNode.hasAttribute(propName))
            return stmtAttrNode.getAttribute(propName);
        return null;
    }
    
    /** 
     * @param stmtElement is the element for which isautoGenKeyArrayStmt is checked.
     * @return returns true if the statement has auto generated column names or
     * auto generated column indexes.
     */
    private boolean isAutoGeneratedKeysArrayStatement(Element stmtElement){
        boolean isAutoGenKeyArrayStmt = false;
        NodeList autoGenColName = stmtElement.getElementsByTagName("autoGeneratedColumnNames");
        NodeList autoGenColIndex = stmtElement.getElementsByTagName("autoGeneratedColumnIndexes");
        if ((autoGenColName != null && autoGenColName.getLength() > 0) || (autoGenColIndex != null && autoGenColIndex.getLength() > 0)){
            isAutoGenKeyArrayStmt = true;
        }   
        return isAutoGenKeyArrayStmt;
    }
    /**
     * This method is called when a new package statementSet is to be processed.
     * Information such as bindable SQL, section number, and host variable details are extracted here from the PQXML.
     * @param stmtSetNode statementSet element of the package
     * @throws SQLException 
     */
    private void populateData(BindMetaDataInfo bindMetaDataInfo, Element stmtSetNode) throws SQLException {

        int columns = 0;
        SQLJColumnMetaData paramMetaDataInfo = null;
        String sqlStr = null;

        NodeList nodelist = stmtSetNode.getElementsByTagName("statement");
        if (nodelist != null) {
            int len = nodelist.getLength();
            // Positions in nodelist of this package's bindable statements.
            bindableStmtInPkgList_ = new ArrayList<Integer>();
            for (int i = 0; i < len; i++) {
                if (isBindableStmt((Element) nodelist.item(i))) {
                    bindableStmtInPkgList_.add(new Integer(i));
                }
            }
        }
        if (!bindableStmtInPkgList_.isEmpty()) {
            
            int numHostVars = 0;
            
            initialize(bindableStmtInPkgList_.size());
            Iterator itr = bindableStmtInPkgList_.iterator();
            int ind = 0;
            int i = 0;
            BindUtils parser = new BindUtils();
            while (itr.hasNext()) {
                ind = ((Integer) itr.next()).intValue();
                Element nodeElement = (Element) nodelist.item(ind);
                sqlStr = getBindableSQL(nodeElement);
                // nativeSQL needs the binder connection, so setBindConnection must be called
                // before a package is loaded.
                sqlStr = BindLexer.removeFinalSemicolon(bindConn_.nativeSQL(sqlStr));
                
                // These two entries, together with the original SQL from getBindableSQL, cover the
                // statement's own section. Reserved sections add their own entries in
                // createReservedSection.
                bindSectionNum_.add(getSectionNumber(nodeElement));
                sqlId_.add(getSqlID(nodeElement));

                NodeList topMetaDatalist = nodeElement.getElementsByTagName("parameterMetadata"); 
                if (topMetaDatalist != null && topMetaDatalist.getLength() > 0) {
                    Element topMetaDataElement = (Element) topMetaDatalist.item(0);
                    NodeList metaDataNodeList = topMetaDataElement.getElementsByTagName("parameter");
                    if (metaDataNodeList != null) {
                        columns = metaDataNodeList.getLength();
                        
                        boolean[] nullables = new boolean[columns];
                        int[] sqlPrecisions =  new int[columns];
                        int[] sqlScales =  new int[columns];
                        long[] sqlLengths =  new long[columns];
                        int[] sqlTypes =  new int[columns];
                        int[] sqlCcsids =  new int[columns];
                        String[] sqlNames = new String[columns];

                        for (int j = 0; j < columns; j++) {
                            Element metaDataElement = (Element) metaDataNodeList.item(j);
                            //Populate all parameters from the pdq.xml parameters
                            if (metaDataElement.hasAttribute("nullable")){
                                nullables[j] = Boolean.valueOf(metaDataElement.getAttribute("nullable")).booleanValue();
                            }
                            else
                                nullables[j] = true;
                            if (metaDataElement.hasAttribute("precision"))
                                sqlPrecisions[j] = new Integer(metaDataElement.getAttribute("precision")).intValue();
                            if (metaDataElement.hasAttribute("scale"))
                                sqlScales[j] = new Integer(metaDataElement.getAttribute("scale")).intValue();
                            if (metaDataElement.hasAttribute("length"))
                                sqlLengths[j] = new Integer(metaDataElement.getAttribute("length")).longValue();
                            else
                                sqlLengths[j] = sqlPrecisions[j];
                            if (metaDataElement.hasAttribute("jdbcType"))
                                sqlTypes[j] = XmlTags.getDB2TypeNumberFromDB2Name(metaDataElement.getAttribute("jdbcType"));
                            if (metaDataElement.hasAttribute("ccsid"))
                                sqlCcsids[j] = new Integer(metaDataElement.getAttribute("ccsid")).intValue();
                            if (metaDataElement.hasAttribute("columnName"))
                                sqlNames[j] = metaDataElement.getAttribute("columnName");
                        }
                        paramMetaDataInfo = new SQLJColumnMetaData(columns, nullables, sqlPrecisions, sqlScales, sqlLengths, sqlTypes, sqlCcsids, sqlNames);
                        numHostVars = paramMetaDataInfo.columns*2;
                    }//end of metadatanodelist
                } 
                // Must run before the entry is built, because the build methods read the last
                // hostVariableInfo_ element as this statement's host variables.
                processHostVariables(paramMetaDataInfo, numHostVars);
                // Reset so that a following statement without parameterMetadata gets a zero-column
                // entry instead of reusing this statement's metadata.
                paramMetaDataInfo = null;
                numHostVars = 0;

                //Check if statement is autogenerated keys array statement.
                boolean isautoGenKeyArrayStmt = (isAutoGeneratedKeysArrayStatement(nodeElement) && getStatementType(nodeElement).equals("INSERT"));
                 
                if (getStatementType(nodeElement).equals("QUERY") || isautoGenKeyArrayStmt){
                    //cursor case
                    buildCursorEntry(bindMetaDataInfo,nodeElement, parser, sqlStr);
                }else{
                    buildNonCursorEntry(bindMetaDataInfo,nodeElement, parser, sqlStr); 
                }
                //to reduce memory footprint of the ArrayList, use the following calls to
                //trim down the arrays to correct size.
                bindSectionNum_.trimToSize();
                bindStatements_.trimToSize();
                hostVariableInfo_.trimToSize();
                i++;
            }
        }
        int sizeOfArray = bindSectionNum_.size();
        // Index k of each of the five lists describes the same bound section.
        assert (bindStatements_.size() == sizeOfArray) : "size of bindStatements_ array differs from that of bindSectionNum_ array";
        assert (hostVariableInfo_.size() == sizeOfArray) : "size of hostVariableInfo_ array differs from that of bindSectionNum_ array";
        assert (sqlId_.size() == sizeOfArray) : "size of sqlId_ array differs from that of bindSectionNum_ array";
        assert (originalSqlStmtList_.size() == sizeOfArray) : "size of originalSqlStmtList_ array differs from that of bindSectionNum_ array";
    }

    /**
     * @param elementCount which is the max. number of bindable statments in the package.
     * Method to initialize and allocate memory for data structures.
     */
    private void initialize(int elementCount) {
        
        originalSqlStmtList_ = new ArrayList<String>();
        hostVariableInfo_ = new ArrayList<SQLJColumnMetaData>();
        bindStatements_ = new ArrayList<String>();
        bindSectionNum_ = new ArrayList<Integer>();
        sqlId_ = new ArrayList<String>();
    }

    /**
     * Method to process the parameter meta-data indexes and set them up for BIND.
     * The parameters of indexed column names are populated from the PDQ.xml information
     * This method will add an "ind@" (indicator variable type) after every column entry
     */
    private void processHostVariables(SQLJColumnMetaData paramInfo, int numHostVars) {

        // Host variables are interleaved, each parameter in an even slot with its indicator right
        // after it. For 3 parameters numHostVars is 6: data at 0, 2 and 4, indicators ind@1, ind@2
        // and ind@3 at 1, 3 and 5. With no parameter metadata numHostVars is 0, so the loop never
        // reads paramInfo, and a zero-column entry is still added to keep the lists aligned.
        SQLJColumnMetaData hostVarInfo = new SQLJColumnMetaData(numHostVars);
        int twiceIndex = 0;
        for (int index = 0; index < numHostVars/2; index++){
            twiceIndex = index * 2;
            hostVarInfo.sqlTypes[twiceIndex] = paramInfo.sqlTypes[index];
            hostVarInfo.nullables[twiceIndex] = paramInfo.nullables[index];
            // 484 and 485 are the DB2 decimal types
            if (hostVarInfo.sqlTypes[twiceIndex] == 484 || hostVarInfo.sqlTypes[twiceIndex] == 485){
                // For the decimal types, precision and scale are kept and length is 0. Every other
                // type keeps only the length.
                hostVarInfo.sqlPrecisions[twiceIndex] = paramInfo.sqlPrecisions[index];
                hostVarInfo.sqlScales[twiceIndex] = paramInfo.sqlScales[index];
                hostVarInfo.sqlLengths[twiceIndex] = 0;
            }
            else {
                hostVarInfo.sqlPrecisions[twiceIndex] = 0;
                hostVarInfo.sqlScales[twiceIndex] = 0;
                hostVarInfo.sqlLengths[twiceIndex] = paramInfo.sqlLengths[index];
            }
            hostVarInfo.sqlCcsids[twiceIndex] = paramInfo.sqlCcsids[index];
            // A missing or empty column name becomes "p" plus the zero-based index, while
            // indicator names count from 1, so p0 pairs with ind@1.
            if (paramInfo.sqlNames[index] != null && !paramInfo.sqlNames[index].equals(""))
                hostVarInfo.sqlNames[twiceIndex] = paramInfo.sqlNames[index];
            else
                hostVarInfo.sqlNames[twiceIndex] = "p"+index;
                
            // Each indicator is a non-nullable two-byte small integer (501) with no precision or
            // scale.
            hostVarInfo.nullables[twiceIndex+1] = false;
            hostVarInfo.sqlLengths[twiceIndex+1] = 2;
            hostVarInfo.sqlPrecisions[twiceIndex+1] = 0;
            hostVarInfo.sqlScales[twiceIndex+1] = 0;
            // DB2 small integer type for the indicator variable
            hostVarInfo.sqlTypes[twiceIndex+1] = 501;
            hostVarInfo.sqlNames[twiceIndex+1] = "ind@" + (index+1);
        }  
        hostVariableInfo_.add(hostVarInfo);
    }

    /**
     * Method to process all the non cursor statements 
     * @param parser to parse the SQL text for DB2
     * @param nodeElement statement to be bound
     * @param sqlStr SQL statement text to be bound
     */
    private void buildNonCursorEntry(BindMetaDataInfo bindMetaDataInfo, Element nodeElement, BindUtils parser, String sqlStr) throws SQLException {
        
        String bindText = sqlStr;
        // columns counts host variables including indicators, so it is 0 only when the statement
        // has no parameters. Only then are parseSQLTextForDB2 and the MRI handling skipped.
        boolean performUpdatableRowsetCheck = hostVariableInfo_.get(hostVariableInfo_.size()-1).columns > 0;
        if (performUpdatableRowsetCheck) {
            bindText = parser.parseSQLTextForDB2(bindText);

            //used for MRI processing
            String not_atomic_clause = " NOT ATOMIC CONTINUE ON SQLEXCEPTION ";
            String multi_row_clause = " FOR :H ROWS ";
            String atomic_clause = " ATOMIC ";

            if(getStatementType(nodeElement).equals("INSERT") && "MULTI_ROW_PARAMETERS".equals(getValuefromStatementAttributes(nodeElement, "parameterType"))
                    && bindMetaDataInfo.isSupportsZosMRIFormat()){
                
                bindStatements_.add(bindText);
                int currentSectionNumber = getSectionNumber(nodeElement);
                int reservedSections = getReservedSectionCount(nodeElement);
                // A missing or zero numReservedSections is treated as one reserved section. Values
                // above 2 add only the statement itself.
                if (reservedSections==0)
                    reservedSections=1;

                //Create a non atomic section after the current section.
                if (reservedSections == 1){
                    // With section s and one reserved section, s holds the plain INSERT and s+1
                    // the NOT ATOMIC multi-row form.
                    int nonAtomicSectionNumber = currentSectionNumber + reservedSections;
                    String nonAtomicMRIBindText = bindText + multi_row_clause + not_atomic_clause;
                    createReservedSection(nodeElement, nonAtomicSectionNumber, nonAtomicMRIBindText, bindText, hostVariableInfo_.get(hostVariableInfo_.size()-1), false);
                }
                //Create a non atomic section in the first reserved section.
                if (reservedSections == 2){
                    // With two reserved sections and s = 5, section 5 holds the plain INSERT, 6
                    // the NOT ATOMIC multi-row form and 7 the ATOMIC form.
                    int nonAtomicSectionNumber = currentSectionNumber + reservedSections-1;
                    String nonAtomicMRIBindText = bindText + multi_row_clause + not_atomic_clause;
                    createReservedSection(nodeElement, nonAtomicSectionNumber, nonAtomicMRIBindText, bindText, hostVariableInfo_.get(hostVariableInfo_.size()-1), false);
                    //Create an atomic section for MRI operation. This is the last reserved 
                    //section in the statement.
                    int atomicSectionNumber = currentSectionNumber + reservedSections;
                    String atomicMRIbindText = bindText + multi_row_clause + atomic_clause;
                    // size-2, not size-1: the previous createReservedSection already appended the
                    // MRI entry with numRows. So size-2 is still the statement's own host
                    // variables, and this section also gets exactly one numRows added.
                    createReservedSection(nodeElement, atomicSectionNumber, atomicMRIbindText, bindText, hostVariableInfo_.get(hostVariableInfo_.size()-2), false);
                }
                // Returning skips the FOR ROW n OF ROWSET handling and the final add, since the
                // plain text was already added above.
                return;
            }
            //Add MRI format for merge statements for **ZOS** platform.
            if( getStatementType(nodeElement).equals("MERGE")
                    && ((getValuefromStatementAttributes(nodeElement, "parameterType") == null) 
                            /* the parameter type may be missing for MRI statements */
                      || getValuefromStatementAttributes(nodeElement, "parameterType").equals("MULTI_ROW_PARAMETERS"))
                      && bindMetaDataInfo.isSupportsZosMRIFormat())
            {
                //If a reserved section is present, keep the statement and create a non_atomic section after it.
                int currentSectionNumber = getSectionNumber(nodeElement);
                // Unlike INSERT, zero reserved sections stays 0 here. With 0 the plain MERGE is
                // not bound: the section already recorded in populateData gets the NOT ATOMIC
                // text, and its host variables are replaced in place. With n > 0 the plain MERGE
                // stays at s and the NOT ATOMIC form goes to s+n.
                int reservedSections = getReservedSectionCount(nodeElement);
                if (reservedSections!=0){  
                    bindStatements_.add(bindText);
                }

                int nonAtomicSectionNumber = currentSectionNumber + reservedSections;
                
                //Append :H ROWS to the Merge statement
                
                Matcher m1 = StaticProfileConstants.asPat.matcher(bindText);
                Matcher m2 = StaticProfileConstants.noAsPat.matcher(bindText);
                
                StringBuffer sb = new StringBuffer();
                // Only the first match is replaced. asPat is tried before noAsPat, so text
                // matching both gets the " AS " form.
                if(m1.find()){
                    m1.appendReplacement(sb, multi_row_clause+" )"+" AS ");
                    m1.appendTail(sb);
                }else if(m2.find()){
                    m2.appendReplacement(sb, multi_row_clause+" )"+" ON ");
                    m2.appendTail(sb);
                }
                
                String nonAtomicMRIBindText = sb.toString() + not_atomic_clause;
                
                if(reservedSections == 0){
                    createReservedSection(nodeElement, nonAtomicSectionNumber, nonAtomicMRIBindText, bindText, hostVariableInfo_.get(hostVariableInfo_.size()-1), true);
                }else{
                    createReservedSection(nodeElement, nonAtomicSectionNumber, nonAtomicMRIBindText, bindText, hostVariableInfo_.get(hostVariableInfo_.size()-1),false);
                }
                return;
            }
            
        } // End of processing of SQL statement having parameter markers.
        
        //Remove the FOR ROW n OF ROWSET clause if any.
        Matcher m1 = StaticProfileConstants.forRowNOfRowsetPat.matcher(bindText);
        StringBuffer tempSB = new StringBuffer();
        if (m1.find()){
            
            m1.appendReplacement(tempSB, " ");
            m1.appendTail(tempSB);
            bindText = tempSB.toString();
            
            ToolsLogger.getLogger().log(Level.FINER, Messages.getText("MSG_PROFILER_UPDATABLE_ROWSET_NOT_SUPPORTED_NOARGS"));
        }
        bindStatements_.add(bindText);
        return;  
    }

    /**
     * Method to create a section for the MRI in a reserved section number.
     */
    private void createReservedSection(Element nodeElement, int sectionNumber, String modifiedBindText, String originalSQL, SQLJColumnMetaData hostVarInfoForThisStmt, boolean doReplaceLastStatementDescription){ 
        // When replacing, the section number, id and original SQL were already recorded for this
        // section by populateData and getBindableSQL. Adding them again would break the list
        // alignment.
        if (!doReplaceLastStatementDescription){
            bindSectionNum_.add(new Integer(sectionNumber));
            sqlId_.add(getSqlID(nodeElement));
            originalSqlStmtList_.add(originalSQL);
        }
        addHostVariableForMRI(hostVarInfoForThisStmt, doReplaceLastStatementDescription);
        bindStatements_.add(modifiedBindText);
    }

    /**
     * Adds the newly created host variable representing MRI INSERT/MERGE to the hostVariableInfo_ array.
     */
    private void addHostVariableForMRI(SQLJColumnMetaData hostVarInfoForThisStmt, boolean doReplaceLastStatementDescription){
       
        // The MRI metadata is the statement's host variables plus one trailing numRows. For 2
        // parameters (4 host variables) it has 5 entries, with numRows at index 4.
        SQLJColumnMetaData mriHostVar = new SQLJColumnMetaData(hostVarInfoForThisStmt.columns +1);
        int destPos = 0;
       
        mriHostVar.isDescribed = hostVarInfoForThisStmt.isDescribed;
        if (hostVarInfoForThisStmt.nullables != null)
            System.arraycopy(hostVarInfoForThisStmt.nullables, 0, mriHostVar.nullables, destPos, hostVarInfoForThisStmt.nullables.length);
        if (hostVarInfoForThisStmt.sqlCcsids != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlCcsids, 0, mriHostVar.sqlCcsids, destPos, hostVarInfoForThisStmt.sqlCcsids.length);
        if (hostVarInfoForThisStmt.sqlLabels != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlLabels, 0, mriHostVar.sqlLabels, destPos, hostVarInfoForThisStmt.sqlLabels.length);
        if (hostVarInfoForThisStmt.sqlLengths != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlLengths, 0, mriHostVar.sqlLengths, destPos, hostVarInfoForThisStmt.sqlLengths.length);
        if (hostVarInfoForThisStmt.sqlNames != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlNames, 0, mriHostVar.sqlNames, destPos, hostVarInfoForThisStmt.sqlNames.length);
        if (hostVarInfoForThisStmt.sqlPrecisions != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlPrecisions, 0, mriHostVar.sqlPrecisions, destPos, hostVarInfoForThisStmt.sqlPrecisions.length);
        if (hostVarInfoForThisStmt.sqlScales != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlScales, 0, mriHostVar.sqlScales, destPos, hostVarInfoForThisStmt.sqlScales.length);
        if (hostVarInfoForThisStmt.sqlTypes != null)
            System.arraycopy(hostVarInfoForThisStmt.sqlTypes, 0, mriHostVar.sqlTypes, destPos, hostVarInfoForThisStmt.sqlTypes.length);
        
        //Add a new hostVariable ( NumRows ) to the mriHostvar array.
        //At this point the number of host variables from metadata info in the pdq.xml is equal to
        // the last index of the array.
        int ndx = hostVarInfoForThisStmt.columns;
        // numRows is a non-nullable four-byte INTEGER (496) with no indicator of its own.
        mriHostVar.nullables[ndx] = false;
        mriHostVar.sqlLengths[ndx] = 4;
        mriHostVar.sqlPrecisions[ndx] = 0;
        mriHostVar.sqlScales[ndx] = 0;
        // DB2 integer type
        mriHostVar.sqlTypes[ndx] = 496;
        mriHostVar.sqlNames[ndx] = "numRows";
        // true overwrites the last hostVariableInfo_ entry, so that entry must belong to the
        // statement being processed.
        if (doReplaceLastStatementDescription)
            hostVariableInfo_.set(hostVariableInfo_.size()-1, mriHostVar);
        else
            hostVariableInfo_.add(mriHostVar);
    }
    
    /**
     * Method to process SQLs that are of cursor types
     * @param nodeElement statement to be bound
     * @param sqlStr SQL statement text to be bound
     */
    private void buildCursorEntry(BindMetaDataInfo bindMetaDataInfo, Element nodeElement, BindUtils parser, String sqlStr) throws SQLException {
        
        int resultSetConcurrencyInt = XmlTags.getConcurrencyNumber(getValuefromStatementAttributes(nodeElement, "resultSetConcurrency"));
        String resultSetHoldability = getValuefromStatementAttributes(nodeElement, "resultSetHoldability");
        String cursorAttributes = getValuefromStatementAttributes(nodeElement, "prepareOptions");
        String cursorName = getValuefromStatementAttributes(nodeElement, "cursorName");
        // A cursor statement must carry a non-blank cursorName.
        if (cursorName == null || cursorName.trim().length() == 0) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_NULL_CURSORNAME", sqlStr, getSqlID(nodeElement)), null, 10773);
        }
        
        boolean pdqxmlSaysToUseStaicRowsetCursor = XmlTags.getValueOfBoolean(getValuefromStatementAttributes(nodeElement, "allowStaticRowsetCursors"),false);
        StringBuffer bindTextSB = new StringBuffer();
        
        boolean bindStaticCursorWithRowsetPositioning = StatementUtilities.checkIfShouldUseRowsetCursorInBindAndStaticExecution(pdqxmlSaysToUseStaicRowsetCursor, bindMetaDataInfo.getDatabaseMetaData(), true);
        
        // Names not starting with DB_PDQ_SPC are wrapped in double quotes as delimited
        // identifiers.
        if(!cursorName.startsWith("DB_PDQ_SPC"))
            cursorName = "\"" + cursorName + "\"";
        
        bindTextSB.append("DECLARE " + cursorName);
        // Must run before the concurrency checks below, because it sets prepareOptionReadOnly_
        // from the prepare options.
        appendCursorAttributes(bindTextSB, cursorAttributes, resultSetHoldability, bindStaticCursorWithRowsetPositioning);
        boolean performUpdatableRowsetCheck = hostVariableInfo_.get(hostVariableInfo_.size()-1).columns > 0;
        if (performUpdatableRowsetCheck) {
            //Parse the SQL text for DB2 when the statement has parameters.
            sqlStr = parser.parseSQLTextForDB2(sqlStr);
        }

        String bindText = bindTextSB.toString() + " FOR " + sqlStr;
        // An updatable query "SELECT C FROM T" with cursor C1 and no prepare options or hold
        // becomes DECLARE "C1" CURSOR FOR SELECT C FROM T FOR UPDATE, spacing aside. A FOR READ
        // ONLY prepare option overrides updatable concurrency and falls to the read-only branch.
        // Other concurrency values add no clause.
        if( ResultSet.CONCUR_UPDATABLE == resultSetConcurrencyInt && !prepareOptionReadOnly_){
            //Add FOR UPDATE clause  only if there is none in the query.
            if (!StaticProfileConstants.forUpdateOfPat.matcher(bindText).find())
                bindText = bindText + " FOR UPDATE ";            
        }else if( ResultSet.CONCUR_READ_ONLY == resultSetConcurrencyInt || prepareOptionReadOnly_) {
            //If there is a for update clause or a for read only clause or a for fetch only clause, 
            //leave the query as it is.
            boolean addForReadOnlyClause = false;
            // An existing FOR READ ONLY, FOR UPDATE or FOR FETCH ONLY clause is left as is. FOR
            // READ ONLY is appended only when none of them is present.
            if (!StaticProfileConstants.forReadOnlyPat.matcher(bindText).find() &&
                    !StaticProfileConstants.forUpdateOfPat.matcher(bindText).find() &&
                    !StaticProfileConstants.forFetchOnlyPat.matcher(bindText).find() ){
                addForReadOnlyClause = true;
            }
            
            if (addForReadOnlyClause)
                bindText = bindText + " FOR READ ONLY ";
        }
        
        bindStatements_.add(bindText);
    }
    
    private void appendCursorAttributes(StringBuffer bindTextSB, String cursorAttributes, String resultSetHoldability, boolean useRowsetCursorForStatic){

        String scrollStr = "";
        prepareOptionReadOnly_ = false;
        if(cursorAttributes !=null){
            String tempStr = cursorAttributes;
            // WITH ROWSET POSITIONING and FOR UPDATE are stripped from the prepare options before
            // the read-only and scroll checks. Rowset positioning is decided separately by
            // useRowsetCursorForStatic.
            Matcher m1 = StaticProfileConstants.withRowsetPositioningPat.matcher(cursorAttributes);
            StringBuffer tempSB = new StringBuffer();
            if (m1.find()){
                m1.appendReplacement(tempSB, " ");
                m1.appendTail(tempSB);
                tempStr = tempSB.toString();
            }
            
            tempSB = new StringBuffer();
            Matcher m2 = StaticProfileConstants.forUpdateOfPat.matcher(tempStr);
            if (m2.find()){
                m2.appendReplacement(tempSB, " ");
                m2.appendTail(tempSB);
                tempStr = tempSB.toString();
            }
            tempSB = new StringBuffer();
            
            Matcher m4 = StaticProfileConstants.forReadOnlyPat.matcher(tempStr);
            if (m4.find())
                prepareOptionReadOnly_ = true;
            else
                prepareOptionReadOnly_ = false;
            
            Matcher m3 = StaticProfileConstants.scrollPat.matcher(tempStr);
            if (m3.find())
                scrollStr = m3.group(1);

            // tempSB is empty at this point, so of the prepare options only the scroll text
            // captured by scrollPat reaches the DECLARE.
            bindTextSB.append( " " + tempSB.toString() + " " + scrollStr );
        }
        bindTextSB.append(" CURSOR ");
        if (useRowsetCursorForStatic) {
            bindTextSB.append(" WITH ROWSET POSITIONING ");
        }

        // resultSetHoldability must be present. HOLD_CURSORS_OVER_COMMIT adds WITH HOLD; any other
        // value adds nothing.
        if (resultSetHoldability.equalsIgnoreCase("HOLD_CURSORS_OVER_COMMIT"))
            bindTextSB.append(" WITH HOLD ");
    }

    public void setBindConnection(DB2Connection bindConn) {
        bindConn_ = bindConn;
    }
    
    /**
     * Simple method to get Resource as input stream
     */

    private static InputStream getResourceAsInputStreamUseBinderClassLoader( String resourceName )
    {
        // The binder class loader, when set, takes precedence over this class's own loader.
        if( FileLoader.binderClassLoader.get() != null )
            return (FileLoader.binderClassLoader.get()).getResourceAsStream( resourceName );
        return ProfilerBinderHelper.class.getResourceAsStream( resourceName );
    }
    private static final PrivilegedAction<InputStream> getResourceAsInputStreamUseBinderClassLoaderPriv( final String resourceName )
    {
        return new PrivilegedAction<InputStream>(){
            public InputStream run(){ return getResourceAsInputStreamUseBinderClassLoader( resourceName );}
        };
    }
    
    public XmlFileHelper getXmlHelper() {
        return xmlHelper_;
    }   
}
