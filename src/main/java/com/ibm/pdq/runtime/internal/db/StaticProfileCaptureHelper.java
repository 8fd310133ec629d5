/*
 * Classifies statementType tags. The tag is mapped with SqlStatementType.getSqlStatementType and
 * looked up in a fixed EnumSet of DDL types.
 */
package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.util.EnumSet;

/**
 * Helps the runtime capture statements into a capture file.
 */
public class StaticProfileCaptureHelper {

    private static final EnumSet<SqlStatementType> DDL_TYPES = EnumSet.of(SqlStatementType.CREATE, SqlStatementType.ALTER, SqlStatementType.DROP,
                    SqlStatementType.COMMENT, SqlStatementType.GRANT, SqlStatementType.REVOKE, SqlStatementType.RENAME);

    /**
     * Whether a statementType tag names a DDL statement (CREATE, ALTER, DROP, COMMENT, GRANT,
     * REVOKE or RENAME).
     */
    public static boolean isDDLStatementTag(String statementTypeTag) {
        // EnumSet.contains is false for null, so a tag that maps to null counts as not DDL.
        return DDL_TYPES.contains(SqlStatementType.getSqlStatementType(statementTypeTag));
    }
}
