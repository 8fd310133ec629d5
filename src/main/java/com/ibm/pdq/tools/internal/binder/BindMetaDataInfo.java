/*
 * Carries one package's bind settings and section arrays from the code that fills it to the code
 * that binds, and gathers messages along the way. Names and flags are set one by one. The arrays
 * are stored and returned as the same references, so callers see each other's changes. Within this
 * class, the database metadata is read only by isSupportsZosMRIFormat.
 */
package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the binder binds for one package of a capture file, filled in by ProfilerBinderHelper, and
 * the errors and warnings found while binding the file. The arrays run in parallel: index k of
 * each describes one section.
 */
public class BindMetaDataInfo {

    /**
     * Longest collection name that validateCollectionAndPackageNameLength accepts.
     */
    private static final int MAX_COLLECTION_NAME_LENGTH = 128;
    /** One character is left for the isolation digit that the binder appends. */
    private static final int MAX_ROOT_PACKAGE_NAME_LENGTH = 127;

    private final DatabaseMetaData databaseMetaData_;
    /**
     * Returned as live lists, so messages added through the getters count too; nothing here clears
     * them.
     */
    private final List<String> errors_ = new ArrayList<String>();
    private final List<String> warnings_ = new ArrayList<String>();

    private String collectionName_;
    private String rootPkgName_;
    private String pkgVersion_;
    private boolean forceSingleBindIsolation_;
    private boolean isDDLPackage_;
    private String bindOptionsFromPureQueryXml_;
    private byte[] consistencyToken_;
    private String[] bindStatements_;
    private int[] sectionNumber_;
    private SQLJColumnMetaData[] hostVariableInfo_;
    private String[] originalSQLStmtArray_;
    private String[] sqlIdArray_;

    public BindMetaDataInfo(DatabaseMetaData databaseMetaData) {
        // Kept for isSupportsZosMRIFormat and for callers through getDatabaseMetaData; it must not
        // be null for the former.
        databaseMetaData_ = databaseMetaData;
    }

    /**
     * The version a package gets from the pkgVersion option: none without the option, the
     * consistency token for AUTO, else the option's value.
     */
    public static String getPackageVersion(String packageVersionOption, long consistencyToken) {
        // Without the option the package gets no version. "auto" in any case uses the consistency
        // token as converted by StatementDescriptorImpl.getTimestampAsString, and any other value
        // is used verbatim.
        if (null == packageVersionOption) {
            return null;
        }
        if ("AUTO".equalsIgnoreCase(packageVersionOption)) {
            return StatementDescriptorImpl.getTimestampAsString(consistencyToken);
        }
        return packageVersionOption;
    }

    public DatabaseMetaData getDatabaseMetaData() {
        return databaseMetaData_;
    }

    /**
     * Whether the database takes the multi-row insert and merge forms, which a database whose product
     * version starts with DSN does.
     */
    public boolean isSupportsZosMRIFormat() throws SQLException {
        String version = databaseMetaData_.getDatabaseProductVersion();
        // A null product version counts as no support; an SQLException from
        // getDatabaseProductVersion is passed on.
        return null != version && version.startsWith("DSN");
    }

    public void validateCollectionAndPackageNameLength(String collectionName, String rootPkgName) {
        // A null collection name passes, but the root package name is required. A null or empty
        // name fails, and so does one past 127 characters: 127 passes, 128 throws.
        if ((null != collectionName && collectionName.length() > MAX_COLLECTION_NAME_LENGTH)
                        || null == rootPkgName || 0 == rootPkgName.length() || rootPkgName.length() > MAX_ROOT_PACKAGE_NAME_LENGTH) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ROOTPKG_NAME_TOO_LARGE", collectionName, rootPkgName), null, 10830);
        }
    }

    public void addError(String message) {
        errors_.add(message);
    }

    public void addWarning(String message) {
        warnings_.add(message);
    }

    public List<String> getErrors() {
        return errors_;
    }

    public List<String> getWarnings() {
        return warnings_;
    }

    public String getCollectionName() {
        return collectionName_;
    }

    /**
     * No length check happens here; validateCollectionAndPackageNameLength is a separate call.
     */
    public void setCollectionNameFromPdqxmlOrImpl(String collectionName) {
        collectionName_ = collectionName;
    }

    public String getRootPkgName() {
        return rootPkgName_;
    }

    public void setRootPkgName(String rootPkgName) {
        rootPkgName_ = rootPkgName;
    }

    public String getPkgVersion() {
        return pkgVersion_;
    }

    public void setPkgVersion(String pkgVersion) {
        pkgVersion_ = pkgVersion;
    }

    public boolean isForceSingleBindIsolation() {
        return forceSingleBindIsolation_;
    }

    public void setForceSingleBindIsolation(boolean forceSingleBindIsolation) {
        forceSingleBindIsolation_ = forceSingleBindIsolation;
    }

    public boolean isDDLPackage() {
        return isDDLPackage_;
    }

    public void setIsDDLPackage(boolean isDDLPackage) {
        isDDLPackage_ = isDDLPackage;
    }

    public String getBindOptionsStringFromPureQueryXml() {
        return bindOptionsFromPureQueryXml_;
    }

    public void setBindOptionsStringFromPureQueryXml(String bindOptions) {
        bindOptionsFromPureQueryXml_ = bindOptions;
    }

    public byte[] getConsistencyToken() {
        return consistencyToken_;
    }

    public void setConsistencyToken(byte[] consistencyToken) {
        // The array is kept by reference, not copied.
        consistencyToken_ = consistencyToken;
    }

    public String[] getBindStatements() {
        return bindStatements_;
    }

    public void setBindStatements(String[] bindStatements) {
        bindStatements_ = bindStatements;
    }

    public int[] getSectionNumber() {
        return sectionNumber_;
    }

    public void setSectionNumber(int[] sectionNumber) {
        sectionNumber_ = sectionNumber;
    }

    public SQLJColumnMetaData[] getHostVariableInfo() {
        return hostVariableInfo_;
    }

    public void setHostVariableInfo(SQLJColumnMetaData[] hostVariableInfo) {
        hostVariableInfo_ = hostVariableInfo;
    }

    public String[] getOriginalSQLStmtArray() {
        return originalSQLStmtArray_;
    }

    public void setOriginalSQLStmtArray_(String[] originalSQLStmtArray) {
        originalSQLStmtArray_ = originalSQLStmtArray;
    }

    public String[] getSqlIdArray() {
        return sqlIdArray_;
    }

    public void setSqlIdArray(String[] sqlIdArray) {
        sqlIdArray_ = sqlIdArray;
    }
}
