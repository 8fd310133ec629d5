package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.WarningFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.XmlFileHelper;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.wrappers.StatementExecutionHandler;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.internal.StatementUtilities;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.PrivilegedActionException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StatementBinderHelper {

    /**
     * Built once per instance by initializeConfiguredDocument. It becomes the helper's document at
     * the end of createPackages.
     */
    private Document configuredDocument_;

    // List of statement elements from the config document for processing
    private List<Element> statementList_ = new ArrayList<Element>();

    // list of statement element sets returned after analyzing the statements
    // and objects
    private List<Element> newStatementSetList_ = new ArrayList<Element>();

    private boolean isUnnamedPkgDDLFound_ = false;
    /**
     * Distinct DDL texts in first-seen order. They form the DDL script and are used to count DDL.
     */
    private ArrayList<String> ddlList_ = new ArrayList<String>();

    /**
     * The most statements placed in one set before a new one is started. getSqlLimit defaults it
     * to 100.
     */
    private int sqlLimit_ = 0;
    private int currentPkgSqlCount_ = 0;
    // used to determine which package naming algorithm to use (single or
    // multiple)
    private boolean isSinglePkgReq_ = false;
    /**
     * Set only by resolveCursorNames when an unnamed FINAL set is met.
     */
    private boolean finalUnnamedPkgFound_ = false;

    // next package name
    private String rootPkgName_ = null;
    /**
     * The suffix for the next generated package name; currentPkgSuffixLength_ must always equal
     * its length.
     */
    private String currentPkgSuffix_ = "A";
    private int currentPkgSuffixLength_ = 1;

    // consistency token for new packages
    private String conToken_;
    // mark or unmark all DDL packages for bind to run on DB (possible values -
    // true/false)
    private boolean markDDLUnspecified_ = false;
    /**
     * Copied as-is into DDL isBindable attributes when the option was given.
     */
    private String markDDLForBind_ = "false"; // default to false

    /**
     * The index used for the next generated DB_PDQ_SPC cursor name.
     */
    private int currentCursorNdx_ = 1;
    private HashMap<String, String> stmtKeyToCursorMap_ = new HashMap<String, String>();
    private List<Element> replaceablePosUpdateStmtList_ = new ArrayList<Element>();
    private boolean isConfigStatusChangeReqd_ = false;

    /**
     * The configureStatus of a statementSet. FINAL sets are only checked, AUTO sets are corrected
     * where needed, and REQUIRED sets are always rebuilt and then marked AUTO.
     */
    private enum ConfigureStatusValues {
        FINAL, AUTO, REQUIRED;

        public static ConfigureStatusValues getValueOf(String stringValue) {
            // Matching ignores case. A missing, empty or unrecognised value counts as REQUIRED.
            if (null == stringValue || "" == stringValue || REQUIRED.name().equalsIgnoreCase(stringValue))
                return REQUIRED;
            else if (AUTO.name().equalsIgnoreCase(stringValue))
                return AUTO;
            else if (FINAL.name().equalsIgnoreCase(stringValue))
                return FINAL;
            else
                return REQUIRED;
        }
    }

    /**
     * The outcome of checking one statement, combined per package in checkAndPossiblyFixPackage.
     */
    private enum ConfigureResult {
        /** Represents the case where the statementSet was not changed. */
        NO_CHANGE_NEEDED,
        /**
         * Represents a changed statementSet to reset the configureStatus back to
         * REQUIRED.
         */
        CHANGED,
        /**
         * Represents an changed statementSet that needs to be found and reported on in
         * case the configureStatus is FINAL.
         */
        CHANGE_NEEDED_BUT_FINAL;

        /** Check configureResult */
        public void checkConfigureResult(ConfigureStatusValues configureStatus) {
            if (ConfigureResult.CHANGED == this && ConfigureStatusValues.FINAL == configureStatus || ConfigureResult.CHANGE_NEEDED_BUT_FINAL == this && ConfigureStatusValues.FINAL != configureStatus) {

                // A FINAL package must never be changed, and only a FINAL package
                // can report a needed change; anything else is an internal error.
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE", this), null, //$NON-NLS-1$
                        10816);
            }
        }
    }

    /**
     * This method makes decisions on how many packages will be needed based on the input statements. This method also puts in the static information regarding the packages. For example names,
     * consistency tokens, package qualification info, statement list, etc. Package names are defined based on the value provided for /pn option and /sqllimit options.
     * 
     * Once the namespace for the package name has been built, this method will also set the new document as the root of the given XML file helper.
     * 
     * @param captureFile
     * @param artifactOptionsSet
     * @param xmlFileHelper
     * @param printWriter
     * @throws IOException
     */
    public XmlFileHelper createPackages(File captureFile, ArtifactOptionsSet artifactOptionsSet, XmlFileHelper xmlFileHelper, PrintWriter printWriter) throws IOException, SQLException, PrivilegedActionException, SAXException {
        // Get Options (PNAME, SQLLIMIT, )
        rootPkgName_ = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME);
        sqlLimit_ = getSqlLimit(artifactOptionsSet);

        Element originalRootElement = xmlFileHelper.getRootElement();
        NodeList packages = originalRootElement.getElementsByTagName("package");
        // Without any package element there is nothing to configure. Null tells configurePackages
        // to skip section numbering.
        if (packages.getLength() == 0) {
            printWriter.println(Messages.getText("ERR_NO_SQL"));
            return null;
        }
        // One token is shared by every set created in this run.
        conToken_ = StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis());
        statementList_.clear();
        ddlList_.clear();
        // The new document is created only on the first call for this instance. It holds a shallow
        // copy of the root element, with its attributes but no children, plus a deep copy of
        // origin.
        initializeConfiguredDocument(xmlFileHelper, originalRootElement);

        // Set the markDDLForBind through command line
        setMarkDDLForBind(artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.MARKDDLFORBIND));

        // This fills statementList_ and copies non-bindable, non-DDL sets unchanged. The copied
        // sets come before the DDL and bindable sets in the new document.
        initializeStatementsForProcessingOrCopy(originalRootElement, artifactOptionsSet, printWriter);

        // first is a potential DDL check that populates a DDL part (statement
        // Set) if needed
        filterOutDdlIntoStmtSetAndFile(captureFile.getCanonicalPath(), originalRootElement);

        // A DDL set takes the root name or a suffix, so any DDL forces suffixed naming for the
        // bindable sets.
        if (ddlList_.size() > 0) {
            isSinglePkgReq_ = false;
        }
        else {
            // Set this value based on the limit and the number of statements
            isSinglePkgReq_ = statementList_.size() <= sqlLimit_ ? true : false;
        }

        Element targetStatementSet = null;

        // process all the statements and put them in the right package
        if (ddlList_ == null || statementList_.size() > ddlList_.size())
            targetStatementSet = initializeBindableStmtSet();

        // DDL statements are skipped here. In multi-package mode, a statement carrying
        // referencedQuery and no cursor is also skipped; it is placed only together with the
        // statement it references.
        for (int i = 0; i < statementList_.size(); i++) {
            Node currentStatement = statementList_.get(i);
            String sqlType = ((Element) currentStatement).getElementsByTagName("statementType").item(0).getTextContent();

            if (!StaticProfileCaptureHelper.isDDLStatementTag(sqlType)) {

                if (!isSinglePkgReq_) {
                    // If SELECT, INSERT, UPDATE, MERGE, DELETE statements
                    // containing the FOR UPDATE clause or the WITH RR USE AND
                    // KEEP UPDATE LOCKS clause and all statements with
                    // referencedQuery attribute set, they are moved as a unit.
                    // We need to move these statements along with all
                    // statements that have positioned update features and
                    // maintain the hierarchy of the movement of the statements
                    // based on the rule that all positioned update features
                    // reference FOR UPDATE or WITH RR statements which contain
                    // a pdq:ref_query Attribute in the captured query.

                    String cursorName = xmlFileHelper.getUpdatableCursorName(currentStatement);

                    if (cursorName != null && cursorName.length() != 0) {

                        // The limit is checked only before the cursor statement. Its dependents
                        // follow it into the same set, so a set can exceed sqlLimit_. With limit
                        // 2, a cursor with two dependents gives a set of 3.
                        if (checkForNewPackage()) {
                            targetStatementSet = initializeBindableStmtSet();
                        }
                        // Adds the SELECT, INSERT, UPDATE, MERGE, DELETE
                        // statements to the package
                        addStatement(targetStatementSet, statementList_.get(i), false);

                        // and adds the statements with referencedQuery
                        // attribute set to the same package
                        SqlStatementKey stmtKey = MergeImpl.getStmtKey((Element) currentStatement);
                        String refQueryValue = stmtKey.toString();
                        addAllStmtsWithRefQueryForSelect(targetStatementSet, refQueryValue, i);
                    }
                    else if (!isStmtWithRefQueryAttr(statementList_.get(i))) {
                        if (checkForNewPackage()) {
                            targetStatementSet = initializeBindableStmtSet();
                        }
                        addStatement(targetStatementSet, statementList_.get(i), false);
                    }
                }
                else {
                    addStatement(targetStatementSet, statementList_.get(i), false);
                }
            }
        }

        // Every set of the new document that is still REQUIRED, whether created above or copied,
        // is marked AUTO.
        NodeList stmtSetList = configuredDocument_.getDocumentElement().getElementsByTagName("statementSet");
        int stmtSetLen = stmtSetList.getLength();
        for (int i = 0; i < stmtSetLen; i++) {
            Element currentStmtSet = (Element) stmtSetList.item(i);
            ConfigureStatusValues configureStatus = ConfigureStatusValues.getValueOf(currentStmtSet.getAttribute("configureStatus"));
            if (ConfigureStatusValues.REQUIRED == configureStatus) {
                currentStmtSet.setAttribute("configureStatus", "AUTO");
            }
        }

        // From here on the helper works on the new document instead of the original.
        xmlFileHelper.initRootElementForXmlDocument(configuredDocument_);
        return xmlFileHelper;

    }

    private static int getSqlLimit(ArtifactOptionsSet artifactOptionsSet) {
        String sqlLimitString = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.SQL_LIMIT);

        // Without the option, the limit is 100. An explicit 0 also means 100. A non-numeric value
        // stops the run with ERR_PROFILER_SQLLIMIT_INTEGER.
        int sqlLimit = 100;
        if (null != sqlLimitString) {
            try {
                sqlLimit = Integer.parseInt(sqlLimitString);
                if (sqlLimit == 0)
                    sqlLimit = 100;
            }
            catch (NumberFormatException ex) {
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_PROFILER_SQLLIMIT_INTEGER", "SQLLIMIT", sqlLimitString), //$NON-NLS-1$ //$NON-NLS-2$
                        ex, 10519);
            }
        }
        return sqlLimit;
    }

    private void checkAndPossiblyFixPackages(XmlFileHelper xmlFileHelper, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        int len = stmtSetList.getLength();
        for (int ii = 0; ii < len; ii++) {
            Element statementSet = (Element) stmtSetList.item(ii);
            checkAndPossiblyFixPackage(statementSet, artifactOptionsSet, printWriter);
        }
    }

    private void checkAndPossiblyFixPackage(Element statementSetElement, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) {
        ConfigureStatusValues configureStatus = ConfigureStatusValues.getValueOf(statementSetElement.getAttribute("configureStatus"));
        NodeList stmtNodeList = statementSetElement.getElementsByTagName("statement");
        Element packageElement = (Element) statementSetElement.getElementsByTagName("package").item(0);
        String packageName = packageElement.getAttribute("name");

        // Messages are collected only for a package that arrived as FINAL. They are all reported
        // together after the loop.
        List<String> errorMessages = (ConfigureStatusValues.FINAL == configureStatus) ? new ArrayList<String>() : null;

        // If this is an unnamed package, we cannot allow statements to be marked as FINAL.
        // If this is a cleanConfigure=true command, then the user is starting fresh and therefore we must
        // be assured of generating the correct allowStaticRowSetCursors XML attributes on the statements
        // of the package.
        // So in these cases, even if the package was originally FINAL, mark it as REQUIRED.
        if (ConfigureStatusValues.REQUIRED != configureStatus && (null == packageName || packageName.matches("\\s*") || //$NON-NLS-1$
                artifactOptionsSet.getOptionValueBoolean(PossibleArgs.CLEAN_CONFIGURE))) {
            configureStatus = ConfigureStatusValues.REQUIRED;
        }

        ConfigureResult configureResultForPackage = ConfigureResult.NO_CHANGE_NEEDED;

        int stmtNodeLen = stmtNodeList.getLength();
        for (int ii = 0; ii < stmtNodeLen; ii++) {
            Element currentStatement = (Element) stmtNodeList.item(ii);

            ConfigureResult configureResultForStatement;
            configureResultForStatement = checkAndPossiblyFixAllowStaticRowsetCursors(configureStatus, packageName, currentStatement,
                    artifactOptionsSet.getOptionValueFromPredefinedOptionValues(PossibleArgs.ALLOW_STATIC_ROWSET_CURSORS), errorMessages, printWriter);
            configureResultForStatement.checkConfigureResult(configureStatus);

            // If the configureResultForStatement is not NO_CHANGE_NEEDED, then it is either CHANGED or CHANGE_NEEDED_BUT_FINAL.
            // Remember that result for the package.
            if (ConfigureResult.NO_CHANGE_NEEDED != configureResultForStatement && configureResultForStatement != configureResultForPackage) {
                configureResultForPackage = configureResultForStatement;
            }
        }

        if (ConfigureResult.CHANGE_NEEDED_BUT_FINAL == configureResultForPackage) {

            StringBuilder errorString = new StringBuilder();
            if (null != errorMessages && 0 < errorMessages.size()) {
                // There might be multiple statements that needed to be changed. Report all errors of the
                // package at the same time, so that the user does not have to fix the package over and over again.
                errorString.append("\n"); //$NON-NLS-1$
                for (int ii = 0; ii < errorMessages.size(); ii++) {
                    // Each message is numbered and put on its own line, for example "(1) ..." and
                    // "(2) ...".
                    errorString.append(("(" + (ii + 1) + ") " + errorMessages.get(ii) + "\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }

            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FINAL_PACKAGE_HAS_ERROR", packageName, "configureStatus", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "statementSet", "FINAL", "REQUIRED", errorString.toString()), (Throwable) null, //$NON-NLS-1$ //$NON-NLS-2$
                    10693);
        }

        if (ConfigureResult.CHANGED == configureResultForPackage) {
            // A changed set goes back to REQUIRED so that the REQUIRED validation pass renumbers
            // it and gives it a new token.
            statementSetElement.setAttribute("configureStatus", "REQUIRED");
        }

    }

    /**
     * Decides the allowStaticRowsetCursors attribute for one statement and reports what changed.
     * FINAL statements are never modified. AUTO and REQUIRED statements are corrected in place.
     */
    private ConfigureResult checkAndPossiblyFixAllowStaticRowsetCursors(ConfigureStatusValues configureStatus, String packageName, Element currentStatement,
            PossibleArgs.PredefinedOptionValues commandLineAllowStaticRowsetCursorsValue, List<String> errorMessages, PrintWriter printWriter) {
        ConfigureResult valueToReturn = ConfigureResult.NO_CHANGE_NEEDED;

        String sql = currentStatement.getElementsByTagName("prepareSql").item(0).getTextContent();
        String statementId = currentStatement.getAttribute("id");

        String sqlStatementTypeString = currentStatement.getElementsByTagName("statementType").item(0).getTextContent();
        SqlStatementType sqlStatementType = SqlStatementType.getSqlStatementType(sqlStatementTypeString);

        Element statementAttributes = (Element) currentStatement.getElementsByTagName("statementAttributes").item(0);
        String cursorTypeString = statementAttributes.getAttribute("resultSetType");
        // An empty resultSetType counts as ResultSet.TYPE_FORWARD_ONLY (1003), and an empty
        // resultSetConcurrency as ResultSet.CONCUR_READ_ONLY (1007).
        int cursorType = (null == cursorTypeString || 0 == cursorTypeString.trim().length()) ? 1003 : XmlTags.getCursorTypeNumber(cursorTypeString);
        String concurrencyString = statementAttributes.getAttribute("resultSetConcurrency");
        int concurrency = (null == concurrencyString || 0 == concurrencyString.trim().length()) ? 1007 : XmlTags.getConcurrencyNumber(concurrencyString);

        String oldValueOfAllowStaticRowsetCursorsXmlAttributeString = statementAttributes.hasAttribute("allowStaticRowsetCursors") ? statementAttributes.getAttribute("allowStaticRowsetCursors") : null;
        boolean oldValueOfAllowStaticRowsetCursorsXmlAttribute = XmlTags.getValueOfBoolean(oldValueOfAllowStaticRowsetCursorsXmlAttributeString, false);

        NodeList resultSetMetadata = currentStatement.getElementsByTagName("resultSetMetadata");
        NodeList columns = (null != resultSetMetadata && 0 < resultSetMetadata.getLength()) ? ((Element) resultSetMetadata.item(0)).getElementsByTagName("column") : null;

        // A reason is gathered only for a FINAL or AUTO statement that now has the attribute true,
        // because only those cases put the reason into a message.
        StringBuffer reason = (ConfigureStatusValues.REQUIRED != configureStatus && oldValueOfAllowStaticRowsetCursorsXmlAttribute) ? new StringBuffer() : null;
        boolean pureQueryAllowsSQLToUseRowsetsCursors = StatementUtilities.doesPureQueryAllowSQLToUseRowsetCursors(sql, sqlStatementType, false, concurrency, columns, (int[]) null, reason);
        String reasonPDQDoesNotAllowSQLToUseRowsetCursors = (null != reason) ? reason.toString() : "";

        boolean newValueOfAllowStaticRowsetCursorsXmlAttribute;
        // With no command-line value, the current attribute is kept. Otherwise the option decides,
        // based on the cursor type.
        if (null == commandLineAllowStaticRowsetCursorsValue) {
            newValueOfAllowStaticRowsetCursorsXmlAttribute = oldValueOfAllowStaticRowsetCursorsXmlAttribute;
        }
        else {
            switch (commandLineAllowStaticRowsetCursorsValue) {
                case NEVER:
                    newValueOfAllowStaticRowsetCursorsXmlAttribute = false;
                    break;
                case READ_ONLY_SCROLLABLE:
                    newValueOfAllowStaticRowsetCursorsXmlAttribute = (ResultSet.TYPE_SCROLL_INSENSITIVE == cursorType) || (ResultSet.TYPE_SCROLL_SENSITIVE == cursorType);
                    break;
                case READ_ONLY_FORWARD_ONLY:
                    newValueOfAllowStaticRowsetCursorsXmlAttribute = (ResultSet.TYPE_FORWARD_ONLY == cursorType);
                    break;
                case READ_ONLY:
                    newValueOfAllowStaticRowsetCursorsXmlAttribute = true;
                    break;
                default:
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE", //$NON-NLS-1$
                            commandLineAllowStaticRowsetCursorsValue), null, 10818);
            }
        }

        // Whatever was requested, the value can be true only where the SQL allows rowset cursors.
        newValueOfAllowStaticRowsetCursorsXmlAttribute &= pureQueryAllowsSQLToUseRowsetsCursors;

        switch (configureStatus) {
            case FINAL:
                // Only a true attribute that the SQL does not allow counts as an error for FINAL.
                // FINAL ignores the command-line option otherwise.
                if (oldValueOfAllowStaticRowsetCursorsXmlAttribute && !pureQueryAllowsSQLToUseRowsetsCursors) {
                    valueToReturn = ConfigureResult.CHANGE_NEEDED_BUT_FINAL;
                    if (null != errorMessages) {
                        errorMessages.add(Messages.getText("ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML", //$NON-NLS-1$
                                packageName, statementId, "allowStaticRowsetCursors", "true", reasonPDQDoesNotAllowSQLToUseRowsetCursors));
                    }
                }
                break;
            case AUTO:
            case REQUIRED:
                // A disallowed SQL loses the attribute. This counts as a change only when the
                // attribute was true, because an absent attribute reads as false.
                if (!pureQueryAllowsSQLToUseRowsetsCursors) {
                    statementAttributes.removeAttribute("allowStaticRowsetCursors");

                    if (oldValueOfAllowStaticRowsetCursorsXmlAttribute) {
                        valueToReturn = ConfigureResult.CHANGED;
                    }
                }
                else if (null != commandLineAllowStaticRowsetCursorsValue) {
                    String stringValueToSet = XmlTags.getStringValueOfBoolean(newValueOfAllowStaticRowsetCursorsXmlAttribute);
                    statementAttributes.setAttribute("allowStaticRowsetCursors", stringValueToSet);

                    if (oldValueOfAllowStaticRowsetCursorsXmlAttribute != newValueOfAllowStaticRowsetCursorsXmlAttribute) {
                        valueToReturn = ConfigureResult.CHANGED;
                    }
                }

                // If we changed the old allowStaticRowsetCursors attribute to a new allowStaticRowsetCursors value
                // because the capture type and SQL was marked in pureQuery as not allowing static rowset cursors
                // and the configureStatus=AUTO and there wasn't a commandLine parameter that explicitly asked us
                // to possibly add allowStaticRowsetCursors to the XML file, then warn the user about the change.
                if (ConfigureStatusValues.AUTO == configureStatus && !pureQueryAllowsSQLToUseRowsetsCursors && ConfigureResult.CHANGED == valueToReturn
                        && null == commandLineAllowStaticRowsetCursorsValue) {
                    String message = Messages.getText("ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML_AUTO", statementId, packageName, //$NON-NLS-1$
                            "allowStaticRowsetCursors", "true", "false", reasonPDQDoesNotAllowSQLToUseRowsetCursors);
                    printWriter.println(message);
                    WarningFactory.createPureQueryWarningForToolsLogOnly(message, 10832, getClass(),
                            "checkAndPossiblyFixAllowStaticRowsetCursors");
                }

                break;
            default:
                break;
        }
        return valueToReturn;
    }

    /**
     * @param markDDLForBind
     *            value of the markDDLForBind option, or <code>null</code> if it was not specified.
     */
    private void setMarkDDLForBind(String markDDLForBind) {
        if (markDDLForBind != null) {
            markDDLForBind_ = markDDLForBind;
        }
        else {
            markDDLUnspecified_ = true;
        }
    }

    /**
     * This method will check for a statement with refQuery type to ensure that if a select is found, its update locking statements, etc, will move along with it in the same package/section pair. They
     * are a unit to be moved together. This also means that the update locking statement should not be used in any intersections.
     */
    private boolean isStmtWithRefQueryAttr(Node node) {
        // The DOM returns "" for a missing attribute, so any non-empty referencedQuery marks a
        // dependent statement.
        Node stmtAttr = ((Element) node).getElementsByTagName("statementAttributes").item(0);
        String refQuery = ((Element) stmtAttr).getAttribute("referencedQuery");
        if (!(refQuery.equals("")))
            return true;
        else
            return false;
    }

    /**
     * Add a statement element to the statement set.
     * 
     * @param targetStatementSet
     *            target statement set element to add statement to.
     * @param statement
     *            statement to add.
     * @param isDDL
     *            <code>true</code> if the statement is a DDL statement.
     */
    private void addStatement(Element targetStatementSet, Node statement, boolean isDDL) {
        // The statement is copied into the new document. For a DDL statement with an explicit
        // markDDLForBind value, isBindable is first overwritten on the original statement element
        // itself.
        Node statements = targetStatementSet.getElementsByTagName("statements").item(0);
        String isBindable = ((Element) ((Element) statement).getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
        // With markDDLForBind unspecified, each DDL statement keeps its own isBindable. One "true"
        // statement makes the whole DDL package bindable.
        if (isDDL && markDDLUnspecified_) {
            if (isBindable.equalsIgnoreCase("true")) { //$NON-NLS-1$
                setPackageLevelIsBindable(targetStatementSet);
            }
        }
        if (isDDL && !markDDLUnspecified_) {
            ((Element) ((Element) statement).getElementsByTagName("statementAttributes").item(0)).setAttribute("isBindable", markDDLForBind_);
        }
        statements.appendChild(configuredDocument_.importNode(statement, true));
        // DDL statements count as well, but initializeBindableStmtSet resets the count for each
        // new bindable set.
        currentPkgSqlCount_++;
    }

    private void setPackageLevelIsBindable(Element targetStatementSet) {
        ((Element) targetStatementSet.getElementsByTagName("package").item(0)).setAttribute("isBindable", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void addAllStmtsWithRefQueryForSelect(Element targetStatementSet, String selRefQuery, int i) {
        // Only statements after position i are scanned. Each match goes into the same set without
        // a limit check.
        for (int j = i + 1; j < statementList_.size(); j++) {

            if (checkForReferencedQueryAttribute(statementList_.get(j), selRefQuery)) {
                addStatement(targetStatementSet, statementList_.get(j), false);
            }
        }
    }

    private boolean checkForReferencedQueryAttribute(Node node, String selRefQuery) {
        Element posStmtAttrElem = (Element) ((Element) node).getElementsByTagName("statementAttributes").item(0);
        String posRefQuery = posStmtAttrElem.getAttribute("referencedQuery");

        // Exact match against the SqlStatementKey text of the referenced statement.
        if (posRefQuery.equals(selRefQuery))
            return true;
        else
            return false;
    }

    /**
     * This method will initialize the statements and either ignore them or process them based on the value of isBindable.
     * 
     * @param originalRootElement
     */
    private void initializeStatementsForProcessingOrCopy(Element originalRootElement, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) {
        NodeList originalStatementSetList = originalRootElement.getElementsByTagName("statementSet");
        List<Element> ignoredStmtSetList = new ArrayList<Element>();
        
        // 1. get list of StatementSets
        int orgStmtSetLen = originalStatementSetList.getLength();
        for (int i = 0; i < orgStmtSetLen; i++) {
            Element currentStmtSet = (Element) originalStatementSetList.item(i);
            Element currentPackage = (Element) currentStmtSet.getElementsByTagName("package").item(0);
            String bindableString = currentPackage.getAttribute("isBindable");
            String isDDLPackage = currentPackage.getAttribute("isDDLPackage");

            // The package is checked and corrected before its statements are collected, so the
            // collected statements carry the corrected allowStaticRowsetCursors values. A FINAL
            // package that needs a change stops the run here.
            checkAndPossiblyFixPackage(currentStmtSet, artifactOptionsSet, printWriter);

            // if package is DDL, just keep processing the package;
            // otherwise, only add to newXml if(isBindable = true)
            if ((null == bindableString || Boolean.valueOf(bindableString)) || Boolean.valueOf(isDDLPackage)) {

                NodeList stmtList = currentStmtSet.getElementsByTagName("statement");
                int stmtListLen = stmtList.getLength();
                Element currStmt = null;

                for (int j = 0; j < stmtListLen; j++) {
                    currStmt = (Element) stmtList.item(j);

                    // mark the statement as not bindable if needed
                    checkAndSetIfNonBindable(currStmt);

                    statementList_.add(currStmt);
                }

            }
            else if ("false".equals(bindableString)) {
                // package is not bindable, and not DDL package
                ignoredStmtSetList.add(currentStmtSet);

            }
            else {
                // Invalid isBindable value
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_ISBINDABLE", bindableString, "isBindable"), null,
                        10480);
            }

        }

        // copy the ignored packages unchanged into the new document.
        for (Element stmtSet : ignoredStmtSetList) {
            // importNode makes deep copies; the original sets stay in the original document.
            configuredDocument_.getDocumentElement().appendChild(configuredDocument_.importNode(stmtSet, true));
        }
    }

    /**
     * Method to determine if the statement is a CallableStatement with parameters marked as arrays or a non-bindable statement. If the statement is considered to be non-bindable, then set the isBindable
     * to false for that statement.
     * 
     * @param currStmt
     */
    private void checkAndSetIfNonBindable(Element currStmt) {
        String sqlType = currStmt.getElementsByTagName("statementType").item(0).getTextContent();
        if (sqlType.equals("OTHERSQL") || sqlType.equals("SET")) { //$NON-NLS-1$ //$NON-NLS-2$
            String sql = currStmt.getElementsByTagName("prepareSql").item(0).getTextContent();
            // Comments are filtered first so that a leading comment cannot hide COMMIT, ROLLBACK,
            // SAVEPOINT or SET CURRENT PACKAGE from the patterns.
            sql = StatementExecutionHandler.filterComments(sql, true);
            Matcher commitPattern = StaticProfileConstants.COMMITPat.matcher(sql);
            Matcher rollbackPattern = StaticProfileConstants.ROLLBACKPat.matcher(sql);
            Matcher savepointPattern = StaticProfileConstants.SAVEPOINTPat.matcher(sql);
            Matcher setCurrentPackagePattern = StaticProfileConstants.SetCurrentPackagePat.matcher(sql);
            if (commitPattern.find() || rollbackPattern.find() || savepointPattern.find() || setCurrentPackagePattern.find()) {
                Element stmtAttrib = (Element) currStmt.getElementsByTagName("statementAttributes").item(0);
                stmtAttrib.setAttribute("isBindable", "false");
            }
        }
        else if (sqlType.equals("CALL")) { //$NON-NLS-1$
            NodeList pMetaDataNL = currStmt.getElementsByTagName("parameterMetadata");

            if (pMetaDataNL != null && pMetaDataNL.getLength() > 0) {
                NodeList parameterList = ((Element) pMetaDataNL.item(0)).getElementsByTagName("parameter");

                if (parameterList != null) {
                    int len = parameterList.getLength();
                    boolean isArray = false;
                    for (int i = 0; i < len; i++) {
                        // A single array parameter makes the whole CALL non-bindable.
                        isArray = Boolean.valueOf(((Element) parameterList.item(i)).getAttribute("isArray"));
                        if (isArray) {
                            Element stmtAttrib = (Element) currStmt.getElementsByTagName("statementAttributes").item(0);
                            stmtAttrib.setAttribute("isBindable", "false");
                            break;
                        }
                    }
                }
            }
        }
    }

    private void initializeConfiguredDocument(XmlFileHelper xmlFileHelper, Element originalRootElement) {
        if (null == configuredDocument_) {
            configuredDocument_ = xmlFileHelper.getDocumentBuilder().newDocument();
            configuredDocument_.appendChild(configuredDocument_.importNode(originalRootElement, false));
            configuredDocument_.getDocumentElement().appendChild(configuredDocument_.importNode(originalRootElement.getElementsByTagName("origin").item(0), true));
        }
    }

    /**
     * This method will initialize and return a statementSet section.
     * 
     * @return the new statementSet element
     */
    private Element initializeBindableStmtSet() {
        String pkgName;
        if (isSinglePkgReq_) {
            pkgName = rootPkgName_;
        }
        else {
            pkgName = getNextPkgName();
        }

        Element statementSet = configuredDocument_.createElement("statementSet");
        // New sets start as REQUIRED; createPackages marks them AUTO once all statements are
        // placed. NULLID and the empty version are replaced in createSectionNumber.
        statementSet.setAttribute("configureStatus", "REQUIRED");
        Element packageElement = configuredDocument_.createElement("package");
        Element stmtsElem = configuredDocument_.createElement("statements");
        packageElement.setAttribute("name", pkgName);
        packageElement.setAttribute("consistencyToken", conToken_);
        packageElement.setAttribute("version", "");
        packageElement.setAttribute("collection", "NULLID");
        packageElement.setAttribute("isDDLPackage", "false");
        packageElement.setAttribute("isBindable", "true");
        statementSet.appendChild(packageElement);
        statementSet.appendChild(stmtsElem);
        configuredDocument_.getDocumentElement().appendChild(statementSet);
        // The count restarts so checkForNewPackage measures only this set.
        currentPkgSqlCount_ = 0;

        return statementSet;
    }

    /**
     * Returns the name for the current suffix and then advances the suffix in base-26 style over
     * 'A'..'Z'. With root "P" and suffix "A" it returns "PA" and leaves "B". Suffix "Z" returns
     * "PZ" and leaves "AA". "AZ" leaves "BA", "ZZ" leaves "AAA", and "AZZ" leaves "BAA".
     * currentPkgSuffix_ and currentPkgSuffixLength_ must stay in step for this to work.
     */
    private String getNextPkgName() {
        int k;
        String pkgName = rootPkgName_ + currentPkgSuffix_;
        String prefix = "";
        char nextChar = (char) ((char) currentPkgSuffix_.charAt(currentPkgSuffix_.length() - 1) + 1);

        if (nextChar > 'Z') {
            if (currentPkgSuffixLength_ == 1) {
                // next suffix after Z is AA
                currentPkgSuffix_ = "AA";
                currentPkgSuffixLength_++;
                return pkgName;
            }
            // The last character has passed 'Z'. Reset it to 'A' and carry leftwards. Each 'Z' met
            // on the way becomes 'A'. If every position was 'Z', the suffix grows by one letter of
            // all 'A's.
            currentPkgSuffix_ = currentPkgSuffix_.substring(0, currentPkgSuffixLength_ - 1).concat("A");
            for (k = currentPkgSuffixLength_ - 1; k > 0; k--) {
                if (currentPkgSuffix_.charAt(k - 1) != 'Z') {
                    // plus one to the next upper character
                    currentPkgSuffix_ = currentPkgSuffix_.substring(0, k - 1) + (char) ((char) currentPkgSuffix_.charAt(k - 1) + 1)
                            + currentPkgSuffix_.substring(k, currentPkgSuffix_.length());
                    return pkgName;
                }
                else {
                    if (k == 1) {
                        currentPkgSuffixLength_++;
                        currentPkgSuffix_ = "";
                        for (int count = currentPkgSuffixLength_; count > 0; count--) {
                            currentPkgSuffix_ = currentPkgSuffix_.concat("A");
                        }
                        return pkgName;
                    }
                    currentPkgSuffix_ = currentPkgSuffix_.substring(0, k - 1) + "A" + currentPkgSuffix_.substring(k, currentPkgSuffix_.length());
                    continue;
                }
            }
        }
        else {
            // No carry is needed. Keep the leading characters and bump only the last one, so "AB"
            // becomes "AC".
            if (currentPkgSuffixLength_ > 1) {
                prefix = currentPkgSuffix_.substring(0, currentPkgSuffix_.length() - 1);
            }
            currentPkgSuffix_ = prefix + nextChar;
        }
        return pkgName;
    }

    private boolean checkForNewPackage() {
        // if limit reached return true else false
        if (currentPkgSqlCount_ >= sqlLimit_)
            return true;
        return false;
    }

    /**
     * Method to extract DDL statements and create the output file.
     * 
     * @param capFileName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void filterOutDdlIntoStmtSetAndFile(String capFileName, Element originalRootElement) throws FileNotFoundException, IOException {

        Element configuredDdlStmtSet = null;

        // find DDLs and put them into a single statement set
        for (int i = 0; i < statementList_.size(); i++) {
            Element currentStatement = statementList_.get(i);
            String sqlType = ((Element) currentStatement.getElementsByTagName("statementType").item(0)).getTextContent();

            if (StaticProfileCaptureHelper.isDDLStatementTag(sqlType)) {

                // All DDL statements go into one set. Duplicate texts are still copied as
                // statements, but each text appears only once in ddlList_ and the script.
                if (null == configuredDdlStmtSet) {
                    configuredDdlStmtSet = initializeDdlStatementSet();
                }

                // This will copy out the statement that's determined to be DDL
                // so that it can
                // be moved to the new statement list.
                addStatement(configuredDdlStmtSet, statementList_.get(i), true);

                String sqlStr = ((Element) currentStatement.getElementsByTagName("prepareSql").item(0)).getTextContent();

                // This will remove duplicated ddl statements
                if (!ddlList_.contains(sqlStr))
                    ddlList_.add(sqlStr);
            }
        }

        // The DDL set is named after it is filled. It gets the root name only when every statement
        // is a distinct DDL statement; otherwise it takes the next suffix, ahead of the bindable
        // sets.
        if (ddlList_.size() > 0)
            setDDLPackageName(configuredDdlStmtSet, ddlList_.size() == statementList_.size());

        String ddlFileName = getDDLFileNameFromCaptureFile(capFileName);

        if (null != ddlList_ && !ddlList_.isEmpty()) {
            createDLLScriptFile(ddlFileName);
        }
    }

    /**
     * @param configuredDdlStmtSet
     * @param noSuffixRequired
     */
    private void setDDLPackageName(Element configuredDdlStmtSet, boolean noSuffixRequired) {

        if (noSuffixRequired) {
            ((Element) configuredDdlStmtSet.getElementsByTagName("package").item(0)).setAttribute("name", rootPkgName_);
        }
        else {
            ((Element) configuredDdlStmtSet.getElementsByTagName("package").item(0)).setAttribute("name", getNextPkgName());
        }
    }

    /**
     * @param capFileName
     */
    private String getDDLFileNameFromCaptureFile(String capFileName) {
        String filename = null;
        // Find the last . in the file name
        int lastDot = capFileName.lastIndexOf('.');
        // Examples: "cap.xml" and "cap.pdqxml" give "cap.ddl", "cap." gives "cap.ddl", "cap.txt"
        // gives "cap.txt.ddl", and "cap" gives "cap.ddl". A dot only in a directory name, as in
        // "/a.b/cap", yields "/a.b/cap.ddl".
        if (lastDot == -1) // if the file name has no extension
        {
            filename = capFileName + ".ddl"; //$NON-NLS-1$
        }
        else {
            String suffix = capFileName.substring(lastDot + 1);
            if (suffix.equals("") || suffix.equalsIgnoreCase("xml") || suffix.equalsIgnoreCase("pdqxml")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            {
                filename = capFileName.substring(0, lastDot + 1) + "ddl";
            }
            else {
                filename = capFileName + ".ddl";
            }
        }
        return filename;
    }

    /**
     * Method to initialize a statement set for a DDL package.
     * 
     * @return The configured statement set for DDLs.
     */
    private Element initializeDdlStatementSet() {
        Element configuredDdlStmtSet = configuredDocument_.createElement("statementSet");
        configuredDdlStmtSet.setAttribute("configureStatus", "REQUIRED");

        Element configuredDdlPkg = configuredDocument_.createElement("package");

        configuredDdlPkg.setAttribute("consistencyToken", conToken_);
        configuredDdlPkg.setAttribute("version", "");
        configuredDdlPkg.setAttribute("collection", "NULLID");
        // The package isBindable is the markDDLForBind string as given, "false" by default.
        configuredDdlPkg.setAttribute("isBindable", markDDLForBind_);
        configuredDdlPkg.setAttribute("isDDLPackage", "true");

        Element configuredDdlStmts = configuredDocument_.createElement("statements");

        configuredDdlStmtSet.appendChild(configuredDdlPkg);
        configuredDdlStmtSet.appendChild(configuredDdlStmts);

        configuredDocument_.getDocumentElement().appendChild(configuredDdlStmtSet);

        return configuredDdlStmtSet;
    }

    /**
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void createDLLScriptFile(String ddlFileName) throws FileNotFoundException, IOException {
        // Any existing script file is replaced. Each distinct DDL text is written followed by ";"
        // and CRLF.
        BufferedWriter out = new BufferedWriter(new FileWriter(ddlFileName));

        for (int i = 0; i < ddlList_.size(); i++) {
            out.write(ddlList_.get(i));
            out.write(";"); //$NON-NLS-1$
            out.write("\r\n"); //$NON-NLS-1$
            out.flush();
        }
        out.close();
    }

    /**
     * This method will get the section number for each of the packages and put it in the static information. It will rewrite the information to the captureFile or input file and if there are no sql
     * statements for binding it will give a message to the user.
     * 
     * @param xmlFileHelper
     * @param artifactOptionsSet
     * @param capFile
     * @param printWriter
     * @throws SQLException
     * @throws IOException
     */
    public void createSectionNumber(XmlFileHelper xmlFileHelper, ArtifactOptionsSet artifactOptionsSet, File capFile, PrintWriter printWriter) throws SQLException, IOException,
            PrivilegedActionException {

        String bindOptionsStr = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.BIND_OPTIONS, "");
        String collectionName = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.COLLECTION, "NULLID");
        String forceSingleBindIsolation = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.FORCE_SINGLE_BIND_ISOLATION);
        String pkgVersion = null;
        int validPkg = 0;

        NodeList pkgNodeList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        Element elem;
        String bindableStmt = null;
        int nodeListlen = 0;
        // This will assign section numbers to the statements in each package and
        // write the results to the static profile
        int pkgNodeLen = pkgNodeList.getLength();
        for (int j = 0; j < pkgNodeLen; j++) {
            Node pkgNode = pkgNodeList.item(j);
            elem = (Element) ((Element) pkgNode).getElementsByTagName("package").item(0);
            if (elem.getAttribute("isBindable").equalsIgnoreCase("true")) {
                String consistencyTokenString = elem.getAttribute("consistencyToken");
                // The consistency token is read as a hexadecimal long. A non-hex value throws
                // NumberFormatException.
                long consistancyToken = new BigInteger(consistencyTokenString.trim(), 16).longValue();
                // The package version is derived from the version option and
                // the consistency token.
                pkgVersion = BindMetaDataInfo.getPackageVersion(artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.PACKAGE_VERSION), consistancyToken);
                if (null != pkgVersion) {
                    xmlFileHelper.setAttributeValueForNode(elem, "version", pkgVersion);
                }
                // set collection to value of -collection option
                xmlFileHelper.setAttributeValueForNode(elem, "collection", collectionName);
                // Set the package level bind options to the option value in the profiler
                xmlFileHelper.setAttributeValueForNode(elem, "bindOptions", bindOptionsStr);
                // Set forceSingleBindIsolation to true if command line /forcesinglebindisolation option is
                // specified
                if (forceSingleBindIsolation != null && forceSingleBindIsolation.equalsIgnoreCase("true")) {
                    xmlFileHelper.setAttributeValueForNode(elem, "forceSingleBindIsolation", forceSingleBindIsolation);
                }
                NodeList nodeList = ((Element) pkgNodeList.item(j)).getElementsByTagName("statement");
                // Bindable statements are numbered from 1, and each one also skips the sections it
                // reserves. Non-bindable statements get 0. For A with 2 reserved sections, then B,
                // then non-bindable C, then D, the numbers are A=1, B=4, C=0, D=5.
                int sectionNumber = 1;
                Element secElem = null;

                nodeListlen = nodeList.getLength();
                for (int i = 0; i < nodeListlen; i++) {
                    secElem = (Element) nodeList.item(i);
                    // If the statement is marked as not bindable, then
                    // it gets assigned and updated with a section number
                    // of 0.
                    // See checkAndSetIfNonBindable method
                    bindableStmt = ((Element) secElem.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
                    if (bindableStmt.equalsIgnoreCase("true")) {
                        // This counts bindable statements across all packages. When it stays 0,
                        // the user is told there is nothing to bind.
                        validPkg++;
                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(sectionNumber++));
                        int reservedSectionCount = xmlFileHelper.countReservedSectionsReqd(secElem);
                        if (reservedSectionCount > 0) {
                            secElem.setAttribute("numReservedSections", "" + reservedSectionCount);
                        }
                        sectionNumber += reservedSectionCount;
                    }
                    else {
                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(0));
                    }

                }
            }
            else {
                // Packages that are not bindable get an empty version and
                // collection and are marked as not bindable.
                xmlFileHelper.setAttributeValueForNode(elem, "version", "");
                xmlFileHelper.setAttributeValueForNode(elem, "collection", "");
                xmlFileHelper.setAttributeValueForNode(elem, "isBindable", "false");

            }
        }
        if (validPkg == 0) {
            printWriter.println(Messages.getText("MSG_PROFILER_NO_BINDABLE_PKG", capFile.getAbsolutePath()));
        }

        // pkgVersion holds the version of the last bindable package handled in the loop. A
        // non-empty value also writes a copy of the document to a file whose name has that version
        // appended.
        if (null != pkgVersion && pkgVersion.length() > 0) {
            File newfile = capFile;
            newfile = renameCaptureFileWithVersionAppended(capFile, pkgVersion);
            xmlFileHelper.printToFile(xmlFileHelper.getXmlDocument(), newfile);
        }

        xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), capFile);
    }

    /**
     * Returns the xmlFileName + "_" + the version appended to the end of the file name. This is used to print out the new file after a package has been versioned.
     * 
     * @param xmlFileName
     * @param pkgVersion
     * @return capture file name with package version appended
     * @throws IOException
     */
    private File renameCaptureFileWithVersionAppended(File xmlFileName, String pkgVersion) throws IOException {
        String fileName = xmlFileName.getCanonicalPath() + "_";
        // For "/x/cap.pdqxml" and version "V1" the file is "/x/cap.pdqxml_V1". A version that is
        // literally two double quotes gives "/x/cap.pdqxml_". Only the File object is built;
        // nothing is renamed on disk.
        if (!pkgVersion.equals("\"\"")) {
            fileName += pkgVersion;
        }
        File file = new File(fileName);
        return file;

    }

    /**
     * This method will create the packages for the statements, ddl, un-analyzable statements, etc. It will then assign the section numbers and update the static profile.
     * 
     * @param xmlFileHelper
     * @param capFile
     * @param artifactOptionsSet
     * @param printWriter
     * @throws SQLException
     * @throws IOException
     * @throws SAXException
     */
    public void configurePackages(XmlFileHelper xmlFileHelper, File capFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws IOException, SAXException, SQLException,
            PrivilegedActionException {
        // Create bindable packages, ddl script, un-anaylizable statements and
        // non-bindable statements (if anyavailable).
        xmlFileHelper = createPackages(capFile, artifactOptionsSet, xmlFileHelper, printWriter);

        if (xmlFileHelper != null) {
            createSectionNumber(xmlFileHelper, artifactOptionsSet, capFile, printWriter);
        }

    }

    /**
     * A set is out of order when its first bindable statement is not section 1, or when a bindable
     * statement does not follow the previous bindable one at previous + reserved + 1. Non-bindable
     * statements are skipped. After A=1 with 2 reserved sections, the next bindable statement must
     * be 4. A missing or non-numeric sectionNumber on a bindable statement throws
     * NumberFormatException.
     */
    private boolean checkIfSectionNumbersNotInOrder(XmlFileHelper xmlFileHelper, int position) {
        Element pkgNode;
        NodeList pkgNodeList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        Node pkgNode2 = pkgNodeList.item(position);
        pkgNode = (Element) ((Element) pkgNode2).getElementsByTagName("package").item(0);
        Element secElem = null;

        if (pkgNode.getAttribute("isBindable").equalsIgnoreCase("true")) {
            NodeList nodeList = ((Element) pkgNodeList.item(position)).getElementsByTagName("statement");
            int secNumber = 0;
            int secNumberNext = 0;
            int pos = 0;
            String secElemBindable;

            Element secElemNext = null;
            String secElemNextBindable = null;
            boolean firstPass = true;
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                pos = i;
                secElem = (Element) nodeList.item(pos);
                if (secElem != null) {
                    secElemBindable = ((Element) secElem.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
                    if (secElemBindable.equalsIgnoreCase("false"))
                        continue;
                }
                else {
                    continue;
                }
                // The statement is bindable, so get the value of its
                // sectionNumber attribute.
                secNumber = Integer.parseInt(secElem.getAttribute("sectionNumber"));

                // The first bindable statement of every statementSet must
                // start at sectionNumber=1.
                if (firstPass && secNumber != 1) {
                    return true;
                }

                // Remember subsequent iterations of the for loop will not be the
                // first try.
                firstPass = false;

                // Skip the following statements that are not bindable,
                // eventually reaching a bindable statement or the
                // end of the statement set.
                secElemNext = null;
                secElemNextBindable = null;
                pos = pos + 1;
                secElemNext = (Element) nodeList.item(pos);
                if (secElemNext != null)
                    secElemNextBindable = ((Element) secElemNext.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");

                // Non-bindable statements between two bindable ones do not take part in the
                // sequence check.
                while ((secElemNext != null) && (secElemNextBindable.equalsIgnoreCase("false"))) {
                    pos = pos + 1;
                    secElemNext = (Element) nodeList.item(pos);
                    if (secElemNext != null) {
                        secElemNextBindable = ((Element) secElemNext.getElementsByTagName("statementAttributes").item(0))
                        .getAttribute("isBindable");
                    }
                }

                if (secElemNext != null) {
                    secElemNext = (Element) nodeList.item(pos);
                    // There is a bindable statement afterwards, so check that
                    // its section number follows the current one.
                    secNumberNext = Integer.parseInt(secElemNext.getAttribute("sectionNumber"));
                    int reservedSectionCount = xmlFileHelper.countReservedSectionsReqd(secElem);
                    if (reservedSectionCount > 0) {
                        // For example, 1 with 2 reserved sections requires the next bindable
                        // statement to be 4.
                        if (secNumberNext != (secNumber + reservedSectionCount + 1)) {
                            return true;
                        }
                    }
                    else if (secNumberNext != (secNumber + 1)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Renumbers one set with the same rule as createSectionNumber: 1, 2, ... plus reserved gaps
     * for bindable statements, and 0 for the rest. A set whose package is not bindable is left
     * untouched.
     */
    private void fixSectionNumberOrdering(XmlFileHelper xmlFileHelper, int position) {
        Element pkgNode;
        NodeList pkgNodeList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        Node pkgNode2 = pkgNodeList.item(position);
        pkgNode = (Element) ((Element) pkgNode2).getElementsByTagName("package").item(0);
        if (pkgNode.getAttribute("isBindable").equalsIgnoreCase("true")) {
            Element secElem;
            int sectionNumber = 1;
            String bindableStmt;

            NodeList nodeList = ((Element) pkgNodeList.item(position)).getElementsByTagName("statement");
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                secElem = null;
                bindableStmt = null;
                secElem = (Element) nodeList.item(i);
                bindableStmt = ((Element) secElem.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");

                if (secElem != null) {
                    if (bindableStmt.equalsIgnoreCase("true")) {
                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(sectionNumber++));
                        int reservedSectionCount = xmlFileHelper.countReservedSectionsReqd(secElem);
                        if (reservedSectionCount > 0) {
                            secElem.setAttribute("numReservedSections", "" + reservedSectionCount);
                            sectionNumber += reservedSectionCount;
                        }

                    }
                    else {
                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(0));
                    }
                }
            } // End for loop for statements
        } // End if statement about bindable packages.

    }

    /**
     * Only sets after position are compared. Each duplicate name is therefore reported from its
     * earlier occurrences, not its later ones.
     */
    private boolean checkPackageNameDuplication(XmlFileHelper xmlFileHelper, String pkgName, int position) {
        Element pkgNode;
        String pkgNodeName;

        NodeList stmtNodeList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        Element currStmtSet;
        int len = stmtNodeList.getLength();
        for (int j = position + 1; j < len; j++) {
            currStmtSet = (Element) stmtNodeList.item(j);
            pkgNode = (Element) currStmtSet.getElementsByTagName("package").item(0);
            pkgNodeName = pkgNode.getAttribute("name");
            if (pkgNodeName.equals(pkgName)) {
                return true;
            }
        }

        return false;
    }

    private void checkForPackageNameDuplicationAndLogMessage(XmlFileHelper xmlFileHelper, String pkgName, int position, PrintWriter printWriter) {
        boolean dupPkg = checkPackageNameDuplication(xmlFileHelper, pkgName, position);
        if (dupPkg) {
            // log warning
            printWriter.println(Messages.getText("MSG_DUPLICATE_PACKAGE_NAME", pkgName));
            // Duplicate package names only produce a warning; the run continues.
            WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("MSG_DUPLICATE_PACKAGE_NAME", pkgName), 10694,
                    getClass(), "checkForPackageNameDuplicationAndLogMessage");
            // end warning.
        }

    }

    /**
     * Returns the first cursorName declared twice within the one set, or null. Only statements
     * with a cursorName attribute take part.
     */
    private String checkForCursorDuplication(XmlFileHelper xmlFileHelper, int position) {
        String nextCursorName = null;
        String currCursorName = null;
        Element statementAttribute;
        Element nextstatementAttribute;
        NodeList nodeSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");

        NodeList stmtNodeList = ((Element) nodeSetList.item(position)).getElementsByTagName("statement");
        int len = stmtNodeList.getLength();
        for (int i = 0; i < len; i++) {
            Node stmtNode = stmtNodeList.item(i);
            statementAttribute = (Element) ((Element) stmtNode).getElementsByTagName("statementAttributes").item(0);
            if (statementAttribute.hasAttribute("cursorName")) {
                currCursorName = statementAttribute.getAttribute("cursorName");
                int stmtNodeListLen = stmtNodeList.getLength();
                for (int j = i + 1; j < stmtNodeListLen; j++) {
                    Node nextstmtNode = stmtNodeList.item(j);

                    nextstatementAttribute = (Element) ((Element) nextstmtNode).getElementsByTagName("statementAttributes").item(0);
                    if (nextstatementAttribute.hasAttribute("cursorName")) {
                        nextCursorName = nextstatementAttribute.getAttribute("cursorName");
                        if (nextCursorName.equals(currCursorName)) {
                            return currCursorName;
                        }
                    }
                }

            } // end if
        }
        return null;
    }

    /**
     * Returns true when some updatable cursor statement in this set is referenced, through
     * referencedQuery, by a statement in another set. If that cursor name is also declared in
     * another set, a warning is printed and false is returned for the whole set, even if other
     * cursors are referenced.
     */
    private boolean checkForCursorReferences(XmlFileHelper xmlFileHelper, int position, PrintWriter printWriter) {
        String cursorName = null;
        Element statementAttribute;
        String refQueryValue;
        boolean dupDeclareFound = false;
        boolean cursorRefFound = false;
        String dupCursorName = null;
        NodeList nodeSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        SqlStatementKey stmtKey;
        NodeList stmtNodeList = ((Element) nodeSetList.item(position)).getElementsByTagName("statement");
        int len = stmtNodeList.getLength();
        for (int i = 0; i < len; i++) {
            Node stmtNode = stmtNodeList.item(i);
            cursorName = xmlFileHelper.getUpdatableCursorName(stmtNode);

            if (cursorName != null) {
                stmtKey = MergeImpl.getStmtKey((Element) stmtNode);
                refQueryValue = stmtKey.toString();
                int nodeSetLen = nodeSetList.getLength();
                for (int j = 0; j < nodeSetLen; j++) {
                    if (j != position) {
                        NodeList otherStmtList = ((Element) nodeSetList.item(j)).getElementsByTagName("statement");
                        int otherStmtlen = otherStmtList.getLength();
                        for (int k = 0; k < otherStmtlen; k++) {
                            Node otherStmtNode = otherStmtList.item(k);
                            statementAttribute = (Element) ((Element) otherStmtNode).getElementsByTagName("statementAttributes").item(0);
                            if (statementAttribute.hasAttribute("cursorName")) {
                                if (statementAttribute.getAttribute("cursorName").equals(cursorName)) {
                                    dupDeclareFound = true;
                                    dupCursorName = cursorName;
                                }
                            }
                            if (checkForReferencedQueryAttribute(otherStmtList.item(k), refQueryValue)) {
                                cursorRefFound = true;
                            } // end if
                        } // end of stmtNode

                    } // end dup cursor if.
                }// end node list
            } // cursor name not null
        }

        if (!dupDeclareFound) {
            if (cursorRefFound) {
                return true;
            }
        }
        else {
            printWriter.println(Messages.getText("MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG", dupCursorName));
            WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG", dupCursorName),
                    10695, getClass(), "checkForCursorReferences");
        }

        return false;
    }

    /**
     * Moves statements from other sets that reference a cursor query of this set into this set.
     * appendChild within one document moves the node rather than copying it. Sets left empty are
     * removed later by removeEmptyNodes.
     */
    private void fixCursorReferences(XmlFileHelper xmlFileHelper, int position, PrintWriter printWriter) {
        String cursorName = null;
        Element statementAttribute;
        String refQueryValue;
        SqlStatementKey stmtKey;
        NodeList nodeSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        List<String> cursorList = new ArrayList<String>();

        NodeList stmtNodeList = ((Element) nodeSetList.item(position)).getElementsByTagName("statement");
        NodeList stmtsElem = ((Element) nodeSetList.item(position)).getElementsByTagName("statements");
        Node stmtsNode = stmtsElem.item(0);
        for (int i = 0; i < stmtNodeList.getLength(); i++) {

            Node stmtNode = stmtNodeList.item(i);
            cursorName = xmlFileHelper.getUpdatableCursorName(stmtNode);
            if (cursorName != null) {
                stmtKey = MergeImpl.getStmtKey((Element) stmtNode);
                refQueryValue = stmtKey.toString();
                for (int j = 0; j < nodeSetList.getLength(); j++) {

                    if (j != position) {
                        NodeList otherStmtList = ((Element) nodeSetList.item(j)).getElementsByTagName("statement");
                        for (int k = 0; k < otherStmtList.getLength(); k++) {
                            Node otherStmtNode = otherStmtList.item(k);
                            statementAttribute = (Element) ((Element) otherStmtNode).getElementsByTagName("statementAttributes").item(0);
                            if (statementAttribute.hasAttribute("cursorName")) {
                                if (statementAttribute.getAttribute("cursorName").equals(cursorName)) {
                                    cursorList.add(cursorName);
                                }
                            }
                        } // end of stmtNode

                    } // end dup cursor if.
                }// end node list

                for (int j = 0; j < nodeSetList.getLength(); j++) {

                    if (j != position) {
                        NodeList otherStmtList = ((Element) nodeSetList.item(j)).getElementsByTagName("statement");
                        for (int k = 0; k < otherStmtList.getLength(); k++) {
                            Element otherStmt = (Element) otherStmtList.item(k);
                            if (checkForReferencedQueryAttribute(otherStmt, refQueryValue)) {

                                // The statement is not moved when the cursor name is also declared
                                // in another set; only a warning is given.
                                if (!cursorList.contains(cursorName)) {
                                    stmtsNode.appendChild(otherStmt);
                                    k--;
                                }
                            } // end if
                            if (cursorList.contains(cursorName)) {
                                printWriter.println(Messages.getText("MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG", cursorName));
                                WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG", cursorName),
                                        10696, getClass(), "fixCursorReferences");
                            }

                        } // end of stmtNode
                    } // end dup cursor if.

                }// end node list

            } // cursor name not null
        }

    }

    private boolean fixCursorReferencesIfNeeded(XmlFileHelper xmlFileHelper, int position, PrintWriter printWriter) {
        boolean curRef = checkForCursorReferences(xmlFileHelper, position, printWriter);
        boolean changeMade = false;

        if (curRef) {
            fixCursorReferences(xmlFileHelper, position, printWriter);
            changeMade = true;
        }
        return changeMade;
    }

    private boolean fixSectionNumberOrderingIfNeeded(XmlFileHelper xmlFileHelper, int position) {
        boolean secNumNotInOrder = checkIfSectionNumbersNotInOrder(xmlFileHelper, position);
        boolean changeMade = false;
        if (secNumNotInOrder) {
            fixSectionNumberOrdering(xmlFileHelper, position);
            changeMade = true;

        }
        return changeMade;

    }

    private void assignNewConsistencyToken(XmlFileHelper xmlFileHelper, int position) {
        NodeList statementSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        Element statementSetElement = (Element) statementSetList.item(position);
        Element pkgNode;
        pkgNode = (Element) statementSetElement.getElementsByTagName("package").item(0);
        pkgNode.setAttribute("consistencyToken", StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis()));
    }

    private void validatePackagesWithConfigureStatusFinal(XmlFileHelper xmlFileHelper, File xmlCapFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws SQLException {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        boolean msgPrinted = false;
        int pkgCount = 1;
        ConfigureStatusValues configureStatus;
        Element elem;
        String pkgName;

        int len = stmtSetList.getLength();
        for (int i = 0; i < len; i++) {
            configureStatus = ConfigureStatusValues.getValueOf(((Element) stmtSetList.item(i)).getAttribute("configureStatus"));

            Node pkgNodeList = stmtSetList.item(i);
            elem = (Element) ((Element) pkgNodeList).getElementsByTagName("package").item(0);
            pkgName = elem.getAttribute("name");
            if (ConfigureStatusValues.FINAL == configureStatus && (pkgName != null && pkgName.length() != 0)) {
                // The list header is printed once, before the first FINAL named package. Packages
                // are numbered 1, 2, ... in document order.
                if (!msgPrinted) {
                    printWriter.println(Messages.getText("MSG_PKG_LIST"));
                }
                msgPrinted = true;
                printWriter.println(pkgCount + ") Package " + pkgName);
                pkgCount++;

                // FINAL packages are only checked, never changed. Any ordering gap, repeated
                // cursor name or outside cursor reference stops the run. Unnamed FINAL sets are
                // skipped here and handled in configureUnnamedPackages.
                if (checkIfSectionNumbersNotInOrder(xmlFileHelper, i)) {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_SECTION_NUMBERS_NOT_IN_ORDER", pkgName), null,
                            10697);
                }

                String cursorName = checkForCursorDuplication(xmlFileHelper, i);
                if (null != cursorName) {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_DUP_CURSOR_DEFINED_IN_PACKAGE", cursorName, pkgName), null,
                            10698);
                }
                if (checkForCursorReferences(xmlFileHelper, i, printWriter)) {
                    // error case
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_CURSOR_REFERENCE_IN_OTHER_PACKAGES", pkgName), null,
                            10699);
                }

            }
        }
    }

    private void validatePackagesWithConfigureStatusAuto(XmlFileHelper xmlFileHelper, File xmlCapFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws SQLException,
            IOException, PrivilegedActionException {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");

        boolean changeMade = false;
        ConfigureStatusValues configureStatus;
        String pkgName;
        Element elem;
        int len = stmtSetList.getLength();
        for (int i = 0; i < len; i++) {
            configureStatus = ConfigureStatusValues.getValueOf(((Element) stmtSetList.item(i)).getAttribute("configureStatus"));

            Node pkgNodeList = stmtSetList.item(i);
            elem = (Element) ((Element) pkgNodeList).getElementsByTagName("package").item(0);
            pkgName = elem.getAttribute("name");
            if (ConfigureStatusValues.AUTO == configureStatus && (pkgName != null && pkgName.length() != 0)) {
                String cursorName = checkForCursorDuplication(xmlFileHelper, i);
                if (null != cursorName) {
                    // error case
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_DUP_CURSOR_DEFINED_IN_PACKAGE", cursorName, pkgName), null,
                            10700);
                }

                // Cursor references are fixed before section numbers. Pulling dependent statements
                // into this set changes its contents, so it has to be renumbered afterwards.
                changeMade = fixCursorReferencesIfNeeded(xmlFileHelper, i, printWriter);
                changeMade |= fixSectionNumberOrderingIfNeeded(xmlFileHelper, i);
                // A package whose statements or section numbers were changed gets a new
                // consistency token.
                if (changeMade) {
                    assignNewConsistencyToken(xmlFileHelper, i);
                }

            }
        }
        xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), xmlCapFile);
    }

    private void validatePackagesWithConfigureStatusRequired(XmlFileHelper xmlFileHelper, File xmlCapFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws SQLException,
            IOException, PrivilegedActionException {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        ConfigureStatusValues configureStatus;
        String pkgName;
        Element elem;

        int len = stmtSetList.getLength();
        for (int i = 0; i < len; i++) {
            configureStatus = ConfigureStatusValues.getValueOf(((Element) stmtSetList.item(i)).getAttribute("configureStatus"));

            Node pkgNodeList = stmtSetList.item(i);
            elem = (Element) ((Element) pkgNodeList).getElementsByTagName("package").item(0);
            pkgName = elem.getAttribute("name");
            if (ConfigureStatusValues.REQUIRED == configureStatus && (pkgName != null && pkgName.length() != 0)) {
                String cursorName = checkForCursorDuplication(xmlFileHelper, i);
                if (null != cursorName) {
                    // error case
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_DUP_CURSOR_DEFINED_IN_PACKAGE", cursorName, pkgName), null,
                            10701);
                }
                // A REQUIRED package is always reworked: dependents are pulled in, the set is
                // renumbered, and it gets a new token. The duplicate-cursor check comes first so
                // that no renumbering happens on a set that will be rejected.
                fixCursorReferences(xmlFileHelper, i, printWriter);
                // There is no clash between cursor names within the package,
                // so the section numbers can be reassigned.
                fixSectionNumberOrdering(xmlFileHelper, i);

                assignNewConsistencyToken(xmlFileHelper, i);

                // Last thing... mark the package as AUTO.
                ((Element) stmtSetList.item(i)).setAttribute("configureStatus", "AUTO");
            }
        }
        xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), xmlCapFile);
    }

    /**
     * This works on the helper's own document instead of configuredDocument_. It starts at AUTO
     * because the REQUIRED pass has already run by the time unnamed packages are configured.
     */
    private Element initBindableStmtSet(XmlFileHelper xmlFileHelper) {

        String pkgName;
        if (isSinglePkgReq_) {
            pkgName = rootPkgName_;
        }
        else {
            pkgName = getNextPkgName();
        }

        Element statementSet = xmlFileHelper.getXmlDocument().createElement("statementSet");
        statementSet.setAttribute("configureStatus", "AUTO");
        Element packageElement = xmlFileHelper.getXmlDocument().createElement("package");
        Element stmtsElem = xmlFileHelper.getXmlDocument().createElement("statements");
        packageElement.setAttribute("name", pkgName);
        packageElement.setAttribute("consistencyToken", conToken_);
        packageElement.setAttribute("version", "");
        packageElement.setAttribute("collection", "NULLID");
        packageElement.setAttribute("isDDLPackage", "false");
        packageElement.setAttribute("isBindable", "true");
        statementSet.appendChild(packageElement);
        statementSet.appendChild(stmtsElem);
        xmlFileHelper.getXmlDocument().getDocumentElement().appendChild(statementSet);
        currentPkgSqlCount_ = 0;
        return statementSet;
    }

    private Element initDDLStmtSet(XmlFileHelper xmlFileHelper) {
        Element configuredDDLStmtSet = xmlFileHelper.getXmlDocument().createElement("statementSet");
        configuredDDLStmtSet.setAttribute("configureStatus", "AUTO");

        Element configuredDdlPkg = xmlFileHelper.getXmlDocument().createElement("package");

        configuredDdlPkg.setAttribute("consistencyToken", conToken_);
        configuredDdlPkg.setAttribute("version", "");
        configuredDdlPkg.setAttribute("collection", "NULLID");
        configuredDdlPkg.setAttribute("isBindable", markDDLForBind_);
        configuredDdlPkg.setAttribute("isDDLPackage", "true");

        Element configureDdlStmts = xmlFileHelper.getXmlDocument().createElement("statements");
        configuredDDLStmtSet.appendChild(configuredDdlPkg);
        configuredDDLStmtSet.appendChild(configureDdlStmts);
        xmlFileHelper.getXmlDocument().getDocumentElement().appendChild(configuredDDLStmtSet);

        return configuredDDLStmtSet;
    }

    /**
     * Only collects DDL into one set and names it. The script file is written by
     * checkConfigureStatusAndValidatePackages when isUnnamedPkgDDLFound_ is set.
     */
    private void filterDDLStmtsAndAddToFile(XmlFileHelper xmlFileHelper, boolean namedPkgSeen) throws FileNotFoundException, IOException {

        Element configuredDDLStmtSet = null;

        // find DDLs and put them into a single statement set
        for (int i = 0; i < statementList_.size(); i++) {
            Element currStmt = statementList_.get(i);
            String sqlType = ((Element) currStmt.getElementsByTagName("statementType").item(0)).getTextContent();

            if (StaticProfileCaptureHelper.isDDLStatementTag(sqlType)) {
                if (null == configuredDDLStmtSet) {
                    configuredDDLStmtSet = initDDLStmtSet(xmlFileHelper);
                }
                moveStatement(xmlFileHelper, configuredDDLStmtSet, currStmt, true);

                String sqlStr = ((Element) currStmt.getElementsByTagName("prepareSql").item(0)).getTextContent();
                if (!ddlList_.contains(sqlStr)) {
                    ddlList_.add(sqlStr);
                }
                isUnnamedPkgDDLFound_ = true;
            }
        }

        // The root name without a suffix goes to the DDL set only when every statement is a
        // distinct DDL statement and no named package exists. A named package may already be using
        // the root name.
        boolean noSuffixReq = (ddlList_.size() == statementList_.size()) && !namedPkgSeen;
        if (ddlList_.size() > 0)
            setDDLPackageName(configuredDDLStmtSet, noSuffixReq);
    }

    /**
     * The statement is imported as a copy even within the same document. The source node has
     * already been detached together with its unnamed set.
     */
    private void moveStatement(XmlFileHelper xmlFileHelper, Element targetStatementSet, Node statement, boolean isDDL) {
        Node statements = targetStatementSet.getElementsByTagName("statements").item(0);
        String isBindable = ((Element) ((Element) statement).getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
        if (isDDL && markDDLUnspecified_) {
            if (isBindable.equalsIgnoreCase("true")) { //$NON-NLS-1$
                setPackageLevelIsBindable(targetStatementSet);
            }
        }
        if (isDDL && !markDDLUnspecified_) {
            ((Element) ((Element) statement).getElementsByTagName("statementAttributes").item(0)).setAttribute("isBindable", markDDLForBind_);
            // With an explicit "true", the DDL set is queued for section numbering, once for each
            // DDL statement moved.
            if (markDDLForBind_.equalsIgnoreCase("true")) {
                newStatementSetList_.add(targetStatementSet);
            }
        }
        statements.appendChild(xmlFileHelper.getXmlDocument().importNode(statement, true));
        currentPkgSqlCount_++;
    }

    private void appendAllStmtsWithRefQueryForSelect(XmlFileHelper xmlFileHelper, Element targetStatementSet, String selRefQuery, int i) {
        for (int j = i + 1; j < statementList_.size(); j++) {
            if (checkForReferencedQueryAttribute(statementList_.get(j), selRefQuery)) {
                moveStatement(xmlFileHelper, targetStatementSet, statementList_.get(j), false);
            }
        }
    }

    private void getNextSuffix(XmlFileHelper xmlFileHelper) {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        String pkgName = null;
        String currSuffix = "";
        String nextSuffix = "";
        Node pkgNode;
        Element elem;

        int len = stmtSetList.getLength();
        for (int i = 0; i < len; i++) {

            pkgNode = stmtSetList.item(i);
            elem = (Element) ((Element) pkgNode).getElementsByTagName("package").item(0);
            if (elem.hasAttribute("name")) {
                pkgName = elem.getAttribute("name");
                // The highest suffix is chosen by String.compareTo. With existing "PA" and "PC",
                // the suffix becomes "C" and getNextPkgName advances it to "D". When no name
                // starts with the root, the suffix keeps its current value.
                if (pkgName.startsWith(rootPkgName_)) {
                    nextSuffix = pkgName.substring(rootPkgName_.length(), pkgName.length());
                    if (currSuffix == "") {
                        currSuffix = nextSuffix;
                    }
                    else if (nextSuffix.compareTo(currSuffix) > 0) {
                        currSuffix = nextSuffix;
                    }
                }
            }
        }
        if (0 != currSuffix.length()) {
            this.currentPkgSuffix_ = currSuffix;
            // Bump up the currentPackageSuffix
            getNextPkgName();
        }
    }

    private void checkForDuplicateCursorName(XmlFileHelper xmlFileHelper, int position) {
        String cursorName = checkForCursorDuplication(xmlFileHelper, position);
        if (null != cursorName) {
            // error case
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_DUP_CURSOR_DEFINED_IN_PACKAGE", cursorName, "unnamed"), null,
                    10741);
        }
    }

    /**
     * Warns, and only warns, for positioned update statements whose cursor is declared nowhere in
     * the document.
     */
    private void checkForDanglingCursorReferenceAndLogAWarning(XmlFileHelper xmlFileHelper, PrintWriter printWriter) {
        // Check for dangling cursor references -- that is a position update statement
        // referencing a cursor that was not declared.

        Element stmt;
        Element stmtAtt;
        String posUpdateCursor;
        NodeList stmtList = xmlFileHelper.getRootElement().getElementsByTagName("statement");
        int len = stmtList.getLength();
        for (int j = 0; j < len; j++) {
            stmt = (Element) stmtList.item(j);
            // The text is read before the inner loop because that loop reuses stmt.
            String stmtText = stmt.getElementsByTagName("prepareSql").item(0).getTextContent();
            posUpdateCursor = xmlFileHelper.checkIfStmtHasPosUpdateCursor(stmt);
            if (posUpdateCursor != null) {
                // check for if declared somewhere else
                boolean declareCursorFound = false;
                int stmtListLen = stmtList.getLength();
                for (int jj = 0; jj < stmtListLen && !declareCursorFound; jj++) {
                    stmt = (Element) stmtList.item(jj);
                    stmtAtt = (Element) stmt.getElementsByTagName("statementAttributes").item(0);

                    if (stmtAtt.hasAttribute("cursorName")) {
                        if (stmtAtt.getAttribute("cursorName").equals(posUpdateCursor)) {
                            declareCursorFound = true;
                            continue;
                        }
                    }
                }
                if (!declareCursorFound) {
                    printWriter.println(Messages.getText("MSG_IC_CURSOR_DECLARATION_NOT_FOUND", posUpdateCursor, stmtText));
                    // Print out warning here...
                    WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("MSG_IC_CURSOR_DECLARATION_NOT_FOUND", posUpdateCursor, stmtText),
                            10820, getClass(), "checkForDanglingCursorReferenceAndLogAWarning");
                    // Warning printed out.
                }
            }

        }
    }

    /**
     * @throws SQLException
     * @throws PrivilegedActionException
     */
    private void configureUnnamedPackages(XmlFileHelper xmlFileHelper, File xmlCapFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws FileNotFoundException, IOException,
            SQLException, PrivilegedActionException {

        List<Element> unnamedStatementSetList = new ArrayList<Element>();

        boolean namedPkgSeen = false;
        sqlLimit_ = getSqlLimit(artifactOptionsSet);
        rootPkgName_ = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME);
        // rootPkgName_ must be set before this call. It continues the suffix after the highest one
        // already in use, so new package names follow the existing ones.
        getNextSuffix(xmlFileHelper);
        // Set the markDDLForBind through command line
        setMarkDDLForBind(artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.MARKDDLFORBIND));

        conToken_ = StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis());
        // getting statementSet List
        String bindableString;
        String pkgName;
        Element currentPackage;
        Element currentStmtSet;
        NodeList stmtList;
        boolean msgLogged = false;

        if (!statementList_.isEmpty())
            statementList_.clear();
        if (!ddlList_.isEmpty())
            ddlList_.clear();
        if (!unnamedStatementSetList.isEmpty())
            unnamedStatementSetList.clear();

        // Check for dangling cursor references -- that is a position update statement
        // referencing a cursor that was not declared.

        checkForDanglingCursorReferenceAndLogAWarning(xmlFileHelper, printWriter);

        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        int stmtSetlen = stmtSetList.getLength();
        for (int i = 0; i < stmtSetlen; i++) {
            currentStmtSet = (Element) stmtSetList.item(i);
            currentPackage = (Element) currentStmtSet.getElementsByTagName("package").item(0);
            pkgName = currentPackage.getAttribute("name");
            if (null != pkgName && pkgName.length() != 0) {
                namedPkgSeen = true;
            }
            else {
                // Check for duplicate cursor names in the package.
                checkForDuplicateCursorName(xmlFileHelper, i);

                // finalUnnamedPkgFound_ is set only by resolveCursorNames. The message therefore
                // reflects a cursor pass made before this method, and it is printed at most once
                // per call.
                if (finalUnnamedPkgFound_ && !msgLogged) {
                    printWriter.println(Messages.getText("MSG_PROFILER_FINAL_PKG_CONFIGURED"));
                    ToolsLogger.getLogger().log(Level.INFO, Messages.getText("MSG_PROFILER_FINAL_PKG_CONFIGURED"));
                    msgLogged = true;
                }

                bindableString = currentPackage.getAttribute("isBindable");
                // Note bindable string should always have one of two values
                if ("false".equals(bindableString) || "true".equals(bindableString)) {
                    stmtList = currentStmtSet.getElementsByTagName("statement");
                    int stmtListLen = stmtList.getLength();
                    Element currStmt = null;
                    for (int j = 0; j < stmtListLen; j++) {
                        currStmt = (Element) stmtList.item(j);

                        // mark the statement as not bindable if needed
                        checkAndSetIfNonBindable(currStmt);
                        // add all originally unnamed statements into statementList
                        statementList_.add(currStmt);
                    }

                    unnamedStatementSetList.add(currentStmtSet);
                }
                else {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_ISBINDABLE", bindableString, "isBindable"), null,
                            10757);
                }
            }
        } // end for loop on handling packages

        // remove unnamed statements from original Xml file.
        if (!unnamedStatementSetList.isEmpty()) {
            // The sets are removed only after the scan. Removing them while walking the live
            // getElementsByTagName list would shift it and skip sets. Their statements stay in
            // statementList_ as detached nodes, and moveStatement imports copies of them.
            for (int i = 0; i < unnamedStatementSetList.size(); i++) {
                Node currentStmtSet2 = unnamedStatementSetList.get(i);
                xmlFileHelper.getRootElement().removeChild(currentStmtSet2);
            }
        }

        Element targetStmtSet = null;

        if (!statementList_.isEmpty()) {
            // first is a potential DDL check that populates a DDL part (statement
            // Set) if needed
            filterDDLStmtsAndAddToFile(xmlFileHelper, namedPkgSeen);

            // we are now dealing with only non-ddl statements.
            int nonDdlCount = statementList_.size() - ddlList_.size();

            // A single package is used only if no named package has been seen,
            // there are no DDL statements and the statements fit under the limit.

            if (nonDdlCount <= sqlLimit_ && !namedPkgSeen) {
                // This holds only when ddlList_ is empty. Any DDL therefore forces suffixed names,
                // because the DDL set needs a name of its own.
                if (statementList_.size() <= nonDdlCount) {
                    isSinglePkgReq_ = true;
                }
                else {
                    isSinglePkgReq_ = false;
                }

            }
            else {
                isSinglePkgReq_ = false;
            }

            targetStmtSet = null;
            if (nonDdlCount > 0) {
                // Only need to initialize if there are any statements there.
                targetStmtSet = initBindableStmtSet(xmlFileHelper);
            }

            for (int i = 0; i < statementList_.size(); i++) {
                String sqlType = statementList_.get(i).getElementsByTagName("statementType").item(0).getTextContent();

                if (StaticProfileCaptureHelper.isDDLStatementTag(sqlType))
                    continue;

                if (!isSinglePkgReq_) {
                    // If SELECT, INSERT, UPDATE, MERGE, DELETE statements containing
                    // the FOR UPDATE clause or the WITH RR USE AND KEEP UPDATE LOCKS
                    // clause and all statements with referencedQuery attribute set,
                    // they are moved as a unit. We need to move these statements
                    // along with all statements that have positioned update features
                    // and maintain the hierarchy of the movement of the statements
                    // based on the rule that all positioned update features reference
                    // FOR UPDATE or WITH RR statements which contain a pdq:ref_query
                    // Attribute in the captured query.

                    String cursorName = xmlFileHelper.getUpdatableCursorName(statementList_.get(i));

                    if (cursorName != null) {

                        if (checkForNewPackage()) {
                            targetStmtSet = initBindableStmtSet(xmlFileHelper);
                        }
                        // Moves a SELECT statement to the package
                        moveStatement(xmlFileHelper, targetStmtSet, statementList_.get(i), false);
                        SqlStatementKey stmtKey = MergeImpl.getStmtKey(statementList_.get(i));
                        String refQueryValue = stmtKey.toString();
                        appendAllStmtsWithRefQueryForSelect(xmlFileHelper, targetStmtSet, refQueryValue, i);
                    }
                    else if (!isStmtWithRefQueryAttr(statementList_.get(i))) {
                        if (checkForNewPackage()) {
                            targetStmtSet = initBindableStmtSet(xmlFileHelper);
                        }
                        moveStatement(xmlFileHelper, targetStmtSet, statementList_.get(i), false);
                    }
                }
                else {
                    moveStatement(xmlFileHelper, targetStmtSet, statementList_.get(i), false);
                }
                // The same set is added once for each statement placed in it.
                // createSectionNumberForNewStmts assigns the same numbers each time, so the
                // repeats change nothing.
                newStatementSetList_.add(targetStmtSet);
            }

            // The file is written before the new sets are numbered. createSectionNumberForNewStmts
            // writes it again after numbering.
            xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), xmlCapFile);

            if ((xmlFileHelper != null) && (!newStatementSetList_.isEmpty())) {
                createSectionNumberForNewStmts(newStatementSetList_, xmlFileHelper, artifactOptionsSet, xmlCapFile);
            }
        }

    }

    private void createSectionNumberForNewStmts(List<Element> newStatementSetList, XmlFileHelper xmlFileHelper, ArtifactOptionsSet artifactOptionsSet, File capFile) throws SQLException, IOException,
            PrivilegedActionException {

        String bindOptionsStr = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.BIND_OPTIONS, "");
        String collectionName = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.COLLECTION, "NULLID");
        String forceSingleBindIsolation = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.FORCE_SINGLE_BIND_ISOLATION);
        String pkgVersion = null;
        String conToken;
        long consistancyToken;
        Element pkgNode;
        String bindableStmt;

        for (int j = 0; j < newStatementSetList.size(); j++) {
            // Get the package nodes, in order go through these processing them.
            pkgNode = newStatementSetList.get(j);
            Element elem = (Element) pkgNode.getElementsByTagName("package").item(0);

            if (elem.getAttribute("isBindable").equalsIgnoreCase("true")) {
                conToken = elem.getAttribute("consistencyToken");
                consistancyToken = new BigInteger(conToken.trim(), 16).longValue();
                // The package version is derived from the version option and
                // the consistency token.
                pkgVersion = BindMetaDataInfo.getPackageVersion(artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.PACKAGE_VERSION), consistancyToken);
                if (null != pkgVersion) {
                    xmlFileHelper.setAttributeValueForNode(elem, "version", pkgVersion);
                }

                // set collection to value of -collection option
                xmlFileHelper.setAttributeValueForNode(elem, "collection", collectionName);
                // Set the package level bind options to the option value in the profiler
                xmlFileHelper.setAttributeValueForNode(elem, "bindOptions", bindOptionsStr);
                // Set forceSingleBindIsolation to true if command line /forcesinglebindisolation option is specified
                if (forceSingleBindIsolation != null && forceSingleBindIsolation.equalsIgnoreCase("true"))
                    xmlFileHelper.setAttributeValueForNode(elem, "forceSingleBindIsolation", forceSingleBindIsolation);

                NodeList nodeList = pkgNode.getElementsByTagName("statement");
                int sectionNumber = 1;
                Element secElem = null;

                int len = nodeList.getLength();
                for (int i = 0; i < len; i++) {
                    secElem = (Element) nodeList.item(i);
                    // If the statement is marked as not bindable, then
                    // it gets assigned and updated with a section number
                    // of 0.
                    // See checkAndSetIfNonBindable method
                    bindableStmt = ((Element) secElem.getElementsByTagName("statementAttributes").item(0)).getAttribute("isBindable");
                    if (bindableStmt.equalsIgnoreCase("true")) {

                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(sectionNumber++));
                        int reservedSectionCount = xmlFileHelper.countReservedSectionsReqd(secElem);
                        if (reservedSectionCount > 0) {
                            secElem.setAttribute("numReservedSections", "" + reservedSectionCount);
                            sectionNumber += reservedSectionCount;
                        }

                    }
                    else {
                        xmlFileHelper.setAttributeValueForNode(secElem, "sectionNumber", String.valueOf(0));
                    }

                }
            }
            else {
                // Packages that are not bindable get an empty version and
                // collection and are marked as not bindable.
                xmlFileHelper.setAttributeValueForNode(elem, "version", "");
                xmlFileHelper.setAttributeValueForNode(elem, "collection", "");
                xmlFileHelper.setAttributeValueForNode(elem, "isBindable", "false");

            }
        }

        if (null != pkgVersion && pkgVersion.length() > 0) {
            File newfile = capFile;
            newfile = renameCaptureFileWithVersionAppended(capFile, pkgVersion);
            xmlFileHelper.printToFile(xmlFileHelper.getXmlDocument(), newfile);
        }

        xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), capFile);
    }

    private void removeEmptyNodes(XmlFileHelper xmlFileHelper, File xmlCapFile) throws SQLException, IOException, PrivilegedActionException {
        NodeList stmtSetList;
        NodeList currStmtList;
        NodeList stmtsList;
        List<Element> emptyStmtSetList = new ArrayList<Element>();

        // Remove empty StmtSet or statement nodes
        stmtSetList = xmlFileHelper.getXmlDocument().getElementsByTagName("statementSet");
        Element currStmtSet;

        int len = stmtSetList.getLength();
        for (int i = 0; i < len; i++) {
            currStmtSet = (Element) stmtSetList.item(i);
            currStmtList = currStmtSet.getElementsByTagName("statement");
            stmtsList = currStmtSet.getElementsByTagName("statements");
            // A set counts as empty when it has no statement or no statements element. Each set
            // must be a direct child of the root element, or removeChild throws.
            if (currStmtList.getLength() == 0 || stmtsList.getLength() == 0 || null == currStmtList || null == stmtsList)
                emptyStmtSetList.add(currStmtSet);
        }
        // Sets are removed after the scan because the statementSet list is live.
        for (int i = 0; i < emptyStmtSetList.size(); i++) {
            xmlFileHelper.getRootElement().removeChild(emptyStmtSetList.get(i));
        }

        xmlFileHelper.printToFileIfChanged(xmlFileHelper.getXmlDocument(), xmlCapFile);

    }

    protected void resolveCursorNames(XmlFileHelper xmlFileHelper, Node stmtSet, boolean isCleanConfigure, boolean isFirstStmtSet, PrintWriter printWriter) {

        NodeList listOfStmts = ((Element) stmtSet).getElementsByTagName("statement");
        String configStatus = ((Element) stmtSet).getAttribute("configureStatus");
        boolean replaceCursorName = false;
        Element stmt = null;
        Element stmtAttribute = null;
        // For queries and INSERT statements using auto-generated keys, replace the cursor name with
        // DB_PDQ_SPC + currentCursorNdx_ if needed. For other statements, remember positioned update
        // statements whose cursor needs to be replaced. If anything changes, the configureStatus of
        // the statementSet is set to REQUIRED.
        String stmtType;
        Element captureRec = (Element) xmlFileHelper.getXmlDocument().getDocumentElement().getElementsByTagName("captureRecord").item(0);

        // Cursor numbering continues from the index saved by the previous run, but is read only
        // for the first set. The cleanConfigure branch below comes after it so that a clean run
        // restarts at 1. The document must contain a captureRecord element.
        if (captureRec.hasAttribute("lastCursorIndex") && isFirstStmtSet) {
            currentCursorNdx_ = Integer.parseInt(captureRec.getAttribute("lastCursorIndex")) + 1;
        }
        // If the cleanConfigure option is true, then we'll replace all the cursornames.
        // However, if this is not the first package that we have processed, then
        // we will remember a few things about where the cursorName_Index is, so that
        // the cursor names never get repeated.
        if (isCleanConfigure) {
            replaceCursorName = true;
            if (isFirstStmtSet)
                currentCursorNdx_ = 1;

        }
        else if (configStatus.equals("REQUIRED")) {
            replaceCursorName = true;
        }
        else if (configStatus.equals("FINAL")) {
            // Check and see if package name = unnamed
            String pkgName = null;
            Element pkgElem;
            pkgElem = (Element) ((Element) stmtSet).getElementsByTagName("package").item(0);
            pkgName = pkgElem.getAttribute("name");
            // An unnamed FINAL set cannot keep its cursor names. It is handled like REQUIRED, and
            // the flag later triggers the configured-FINAL message.
            if ((pkgName == null) || (pkgName.matches("\\s*"))) {
                finalUnnamedPkgFound_ = true;
                replaceCursorName = true;
            }
        }
        int len = listOfStmts.getLength();
        for (int i = 0; i < len; i++) {
            stmt = (Element) listOfStmts.item(i);
            stmtAttribute = (Element) stmt.getElementsByTagName("statementAttributes").item(0);

            // Use the statementType element to determine the stmtType
            stmtType = stmt.getElementsByTagName("statementType").item(0).getTextContent();

            if (stmtType.equals("QUERY")) {
                checkAndSetCursorName(configStatus, replaceCursorName, stmt, stmtAttribute, captureRec, isCleanConfigure, printWriter);
            }
            else if (stmtType.equals("INSERT") && isUsingAutoGenQuery(stmt)) {
                checkAndSetCursorName(configStatus, replaceCursorName, stmt, stmtAttribute, captureRec, isCleanConfigure, printWriter);
            }
            else {
                String posCursor = null;

                // Positioned update statements are only collected here. Their new cursor name is
                // known once every query of the pass has been renamed, so
                // resolvePositionUpdateCursors rewrites them later.
                if (stmtAttribute.hasAttribute("positionedUpdateCursor")) {
                    posCursor = stmtAttribute.getAttribute("positionedUpdateCursor");
                    if (isCursorCandidateForReplacement(configStatus, replaceCursorName, posCursor)) {
                        replaceablePosUpdateStmtList_.add(stmt);
                        // Also forces the enclosing set to REQUIRED, so its sections and token are
                        // redone.
                        isConfigStatusChangeReqd_ = true;
                    }
                }
            }
        }

        if (isConfigStatusChangeReqd_) {
            ((Element) stmtSet).setAttribute("configureStatus", "REQUIRED");
            isConfigStatusChangeReqd_ = false;
        }
    }

    private void checkAndSetCursorName(String configStatus, boolean replaceCursorName, Element stmt, Element stmtAttribute, Element captureRec, boolean isCleanConfigure, PrintWriter printWriter) {
        String cursorName = null;
        SqlStatementKey cursorStmtKey = null;

        if (stmtAttribute.hasAttribute("cursorName")) {
            cursorName = stmtAttribute.getAttribute("cursorName");
        }
        // Example: with lastCursorIndex=4 on the first set, the first replaced cursor becomes
        // DB_PDQ_SPC5 and lastCursorIndex becomes 5. The saved index lets a later run continue
        // without repeating names.
        if (isCursorCandidateForReplacement(configStatus, replaceCursorName, cursorName)) {
            cursorName = "DB_PDQ_SPC" + this.currentCursorNdx_; // $NON-NLS-1$
            stmtAttribute.setAttribute("cursorName", cursorName);
            captureRec.setAttribute("lastCursorIndex", "" + currentCursorNdx_);
            currentCursorNdx_++;
            isConfigStatusChangeReqd_ = true;
        }

        if (stmtAttribute.hasAttribute("cursorName")) {
            cursorStmtKey = MergeImpl.getStmtKey(stmt);
            cursorName = stmtAttribute.getAttribute("cursorName");

            // In a clean run every cursor is renamed. A name already mapped to another statement
            // key means two statements would share one cursor, so the run stops.
            if (isCleanConfigure && (stmtKeyToCursorMap_.containsValue(cursorName))) {
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_DUP_CURSOR_DEFINED_IN_PACKAGE", cursorName, "unnamed"), null,
                        10819);
            }
            // Statement key to cursor name, read back through the referencedQuery of positioned
            // updates.
            stmtKeyToCursorMap_.put(cursorStmtKey.toString(), cursorName);

        }
    }

    /**
     * When replacement is on, only generated-looking names are replaced: none, SQL_CUR..., or
     * DB_PDQ_SPC.... AUTO replaces only a missing or SQL_CUR... name, so a DB_PDQ_SPC name stays
     * stable across runs. Other names given in the file are never replaced.
     */
    private boolean isCursorCandidateForReplacement(String configStatus, boolean replaceCursorName, String cursorName) {
        return (replaceCursorName && isValidCursorPrefix(cursorName)) || (configStatus.equals("AUTO") && (cursorName == null || cursorName.startsWith("SQL_CUR")));
    }

    private boolean isValidCursorPrefix(String cursorName) {
        if (cursorName == null)
            return true;

        return cursorName.startsWith("SQL_CUR") || cursorName.startsWith("DB_PDQ_SPC");
    }

    private boolean isUsingAutoGenQuery(Element stmtElement) {

        boolean isAutoGenStmt = false;
        // Retrieve the autoGeneratedColumnName or autoGeneratedColumnIndex
        NodeList autoGenColName = stmtElement.getElementsByTagName("autoGeneratedColumnNames");
        NodeList autoGenColIndex = stmtElement.getElementsByTagName("autoGeneratedColumnIndexes");

        if (((null != autoGenColName && autoGenColName.getLength() > 0) || (null != autoGenColIndex && autoGenColIndex.getLength() > 0))) {
            isAutoGenStmt = true;
        }
        return isAutoGenStmt;
    }

    protected void resolvePositionUpdateCursors(XmlFileHelper xmlFileHelper, PrintWriter printWriter, boolean isCleanConfigure) {
        // Replace positioned update cursor name if necessary using refquery attribute to lookup statement
        // key to get cursor map.
        // Clear list so it is empty for next xmlFile
        String refQuery = null;
        String replacementCursor = null;
        String prepareSql = null;
        String processedSql = null;
        Element stmtAttribute;
        StringBuffer tempSB = new StringBuffer();
        Matcher m;
        for (int i = 0; i < replaceablePosUpdateStmtList_.size(); i++) {
            Element stmt = replaceablePosUpdateStmtList_.get(i);
            stmtAttribute = (Element) stmt.getElementsByTagName("statementAttributes").item(0);
            // appendReplacement and appendTail append to the buffer, so it must be emptied before
            // each SQL text is rewritten.
            tempSB.delete(0, tempSB.length());

            refQuery = stmtAttribute.getAttribute("referencedQuery");
            replacementCursor = stmtKeyToCursorMap_.get(refQuery);

            if (null != replacementCursor) {
                stmtAttribute.setAttribute("positionedUpdateCursor", replacementCursor);
            }

            prepareSql = stmt.getElementsByTagName("prepareSql").item(0).getTextContent();
            m = StaticProfileConstants.WCOPat_.matcher(prepareSql);

            // Only the first WCOPat_ match is rewritten. Group 1 is kept in front of the new
            // cursor name, and the result is padded with a space on each side.
            if (null != replacementCursor && m.find()) {
                m.appendReplacement(tempSB, " " + m.group(1) + replacementCursor + " ");
                m.appendTail(tempSB);
                stmt.getElementsByTagName("prepareSql").item(0).setTextContent(tempSB.toString());
            }

            tempSB.delete(0, tempSB.length());

            // Every statement in the list must have a processedSql element. An empty text is left
            // as it is.
            processedSql = stmt.getElementsByTagName("processedSql").item(0).getTextContent();

            if (null == processedSql || processedSql.length() <= 0) {
                // do nothing
            }
            else {
                m = StaticProfileConstants.WCOPat_.matcher(processedSql);
                if (null != replacementCursor && m.find()) {
                    m.appendReplacement(tempSB, " " + m.group(1) + replacementCursor + " ");
                    m.appendTail(tempSB);
                    stmt.getElementsByTagName("processedSql").item(0).setTextContent(tempSB.toString());
                }

            }

            // Warnings are only generated for cleanConfigure.
            if (isCleanConfigure) {
                if (replacementCursor == null) {
                    String posUpdateCursor = stmtAttribute.getAttribute("positionedUpdateCursor");
                    String sqlStr = (null != processedSql) ? processedSql : prepareSql;
                    printWriter.println(Messages.getText("MSG_IC_CURSOR_DECLARATION_NOT_FOUND", posUpdateCursor, sqlStr));
                    // Print out warning here...
                    WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("MSG_IC_CURSOR_DECLARATION_NOT_FOUND", posUpdateCursor, sqlStr),
                            10740, getClass(), "checkForDanglingCursorReferenceAndLogAWarning");
                }
            }
        }

        // Per-file state is cleared so the next capture file starts with no pending statements or
        // cursor map.
        isConfigStatusChangeReqd_ = false;
        replaceablePosUpdateStmtList_.clear();
        stmtKeyToCursorMap_.clear();
        // The root element is reloaded from the document; the cursor renames above changed that
        // document's contents in place.
        xmlFileHelper.setRootElement();
    }

    public void checkConfigureStatusAndValidatePackages(XmlFileHelper xmlFileHelper, File xmlCapFile, ArtifactOptionsSet artifactOptionsSet, PrintWriter printWriter) throws FileNotFoundException,
            IOException, SQLException, PrivilegedActionException {
        NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
        int stmtSetListLen = stmtSetList.getLength();
        for (int i = 0; i < stmtSetListLen; i++) {
            // The missing status is written out explicitly, matching how getValueOf already reads
            // a missing value.
            if (!((Element) stmtSetList.item(i)).hasAttribute("configureStatus"))
                ((Element) stmtSetList.item(i)).setAttribute("configureStatus", "REQUIRED");

            // check for duplicate package names among the named packages and
            // warn about them.

            String pkgName;
            Node pkgNodeList = stmtSetList.item(i);
            Element elem = (Element) ((Element) pkgNodeList).getElementsByTagName("package").item(0);
            pkgName = elem.getAttribute("name");

            // Only care about statements sets that have the packages set.
            // others get handled in other code blocks.
            if (pkgName == null || (pkgName.length() == 0))
                continue;

            checkForPackageNameDuplicationAndLogMessage(xmlFileHelper, pkgName, i, printWriter);
        }

        // Check and fix the allowStaticRowsetCursors attributes of the statements.
        checkAndPossiblyFixPackages(xmlFileHelper, artifactOptionsSet, printWriter);
        // Check and validate FINAL packages
        validatePackagesWithConfigureStatusFinal(xmlFileHelper, xmlCapFile, artifactOptionsSet, printWriter);
        // Check and validate AUTO packages-- making minor updates if need be.
        validatePackagesWithConfigureStatusAuto(xmlFileHelper, xmlCapFile, artifactOptionsSet, printWriter);
        // Check and validate REQUIRED packages-- making minor updates if need be.
        // Changing the input file as necessary.
        // Also taking care of marking packages with REQUIRED as AUTO.
        validatePackagesWithConfigureStatusRequired(xmlFileHelper, xmlCapFile, artifactOptionsSet, printWriter);

        // Move the statements of unnamed packages into new packages.
        configureUnnamedPackages(xmlFileHelper, xmlCapFile, artifactOptionsSet, printWriter);
        // Remove statement sets that have no statements.
        removeEmptyNodes(xmlFileHelper, xmlCapFile);

        // Write the DDL script file if unnamed packages contained DDL statements.
        if (isUnnamedPkgDDLFound_) {
            String ddlFileName = getDDLFileNameFromCaptureFile(xmlCapFile.getCanonicalPath());
            // ddlList_ already holds the distinct DDL texts of the unnamed packages. This loop
            // adds the text of the first statement of each set whose first statement is DDL,
            // unless that text is already present.
            int stmtSetLen = stmtSetList.getLength();
            for (int i = 0; i < stmtSetLen; i++) {
                Element currStmt = (Element) stmtSetList.item(i);
                String sqlType = ((Element) currStmt.getElementsByTagName("statementType").item(0)).getTextContent();

                if (StaticProfileCaptureHelper.isDDLStatementTag(sqlType)) {
                    String sqlStr = ((Element) currStmt.getElementsByTagName("prepareSql").item(0)).getTextContent();

                    // This will remove duplicated ddl statements
                    if (!ddlList_.contains(sqlStr))
                        ddlList_.add(sqlStr);
                }
            }
            if (null != ddlList_ && !ddlList_.isEmpty())
                createDLLScriptFile(ddlFileName);
        }
    }
}
