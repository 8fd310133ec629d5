// Stand-in for the database driver's package description (com.ibm.db2.jcc.SQLJPackage): a
// package the binder binds, with its sections, as the stand-in database records it.
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class SQLJPackage {

    private final String collection_;
    private final String name_;
    private final String version_;
    private final byte[] consistencyToken_;
    private final TreeMap<Integer, String> sections_ = new TreeMap<Integer, String>();
    private final TreeMap<Integer, SQLJColumnMetaData> hostVariables_ = new TreeMap<Integer, SQLJColumnMetaData>();
    private int isolation_;
    private String bindOptions_;

    public SQLJPackage(String collection, String name, String version, byte[] consistencyToken) {
        collection_ = collection;
        name_ = name;
        version_ = null == version ? "" : version;
        consistencyToken_ = null == consistencyToken ? new byte[0] : consistencyToken.clone();
    }

    /**
     * The digit a package name ends in for a JDBC isolation level: 1 for UR, 2 for CS, 3 for RS,
     * 4 for RR; 0 for a level that has none.
     */
    public static int getPackageIsolationNumber(int jdbcIsolation) {
        switch (jdbcIsolation) {
            case Connection.TRANSACTION_READ_UNCOMMITTED: return 1;
            case Connection.TRANSACTION_READ_COMMITTED: return 2;
            case Connection.TRANSACTION_REPEATABLE_READ: return 3;
            case Connection.TRANSACTION_SERIALIZABLE: return 4;
            default: return 0;
        }
    }

    /**
     * Adds the statement of a section; false when the section number is already taken.
     */
    public boolean addSection(int sectionNumber, String sql, SQLJColumnMetaData hostVariables) {
        if (sections_.containsKey(sectionNumber)) {
            return false;
        }
        sections_.put(sectionNumber, sql);
        hostVariables_.put(sectionNumber, hostVariables);
        return true;
    }

    void setBound(int isolation, String bindOptions) {
        isolation_ = isolation;
        bindOptions_ = bindOptions;
    }

    public String getCollection() {
        return collection_;
    }

    public String getName() {
        return name_;
    }

    public String getVersion() {
        return version_;
    }

    public byte[] getConsistencyToken() {
        return consistencyToken_.clone();
    }

    public int getIsolation() {
        return isolation_;
    }

    public String getBindOptions() {
        return bindOptions_;
    }

    /** Section number to statement text, in section order. */
    public Map<Integer, String> getSections() {
        return Collections.unmodifiableMap(sections_);
    }

    SQLJColumnMetaData getHostVariables(int sectionNumber) {
        return hostVariables_.get(sectionNumber);
    }

    @Override
    public String toString() {
        return collection_ + "." + name_ + "(" + version_ + ") token " + Arrays.toString(consistencyToken_) + " sections " + sections_;
    }
}
